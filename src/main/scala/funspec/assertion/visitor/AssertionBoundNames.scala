package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.BoundNamesVisitor

/**
 * Names bound in an assertion: the variables of Let, LetDeref and LetDerefTerm, and the recursion
 * variables and parameters of Recursors.
 */
class AssertionBoundNames extends BoundNamesVisitor[Assertion] {
  private val lv = new AssertionBoundNamesList

  override def visit(e: Assertion, a: Unit = ()): Set[String] = lv.visit(e, ()).toSet
}
