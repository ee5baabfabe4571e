package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.SubstitutionVisitor

/**
 * Replaces the identifiers named a._1 by the term a._2. Terms have no binders, so nothing is
 * captured.
 */
class TermSubstitution extends SubstitutionVisitor[Term, Term] {
  private val tmsv = new TermMapSubstitution

  override def visit(e: Term, a: (String, Term)): Term = tmsv.visit(e, Map(a))
}
