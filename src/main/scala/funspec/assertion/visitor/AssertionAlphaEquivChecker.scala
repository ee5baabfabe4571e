package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.Visitor

/**
 * Equality of assertions up to the names of bound identifiers and recursion variables: both sides
 * are equal once converted to de Bruijn form.
 */
class AssertionAlphaEquivChecker extends Visitor[Assertion, Boolean, Assertion] {
  private val bc = new AssertionBruijnConverter

  override def visit(e: Assertion, a: Assertion): Boolean = bc.visit(e, Nil) == bc.visit(a, Nil)
}
