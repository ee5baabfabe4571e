package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.FreeNamesVisitor

/**
 * Names of the identifiers of a term. Terms have no binders, so every name is free; de Bruijn
 * indices stand for bound identifiers and add no name.
 */
class TermFreeNames extends FreeNamesVisitor[Term] {
  private val tfvv = new TermFreeVariables

  override def visit(e: Term, a: Unit = ()): Set[String] = tfvv.visit(e).map(_.getName)
}
