package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.Visitor

/**
 * Equality of terms up to the names of bound identifiers: both sides are equal once converted to
 * de Bruijn form.
 */
class TermAlphaEquivChecker extends Visitor[Term, Boolean, Term] {
  private val bc = new TermBruijnConverter

  override def visit(e: Term, a: Term): Boolean = bc.visit(e, Nil) == bc.visit(a, Nil)
}
