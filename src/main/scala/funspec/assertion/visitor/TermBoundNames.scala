package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.BoundNamesVisitor

/**
 * Terms have no binders, so no name is bound.
 */
class TermBoundNames extends BoundNamesVisitor[Term] {
  override def visit(e: Term, a: Unit = ()): Set[String] = Set()
}
