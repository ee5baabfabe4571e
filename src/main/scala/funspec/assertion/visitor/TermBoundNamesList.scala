package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.Visitor

/**
 * List form of [[TermBoundNames]]; deliberately not a BoundNamesVisitor, so that it is not a
 * second implicit candidate. Terms have no binders, so the list is empty.
 */
class TermBoundNamesList extends Visitor[Term, List[String], Unit] {
  override def visit(e: Term, a: Unit = ()): List[String] = Nil
}
