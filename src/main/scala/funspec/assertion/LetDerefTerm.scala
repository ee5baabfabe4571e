package funspec.assertion

import funspec.ttype.BoolType

/**
  * Dereference and bind operator, * y = z in a
  */
case class LetDerefTerm(x: String, e: Term, a: Assertion) extends AbstractAssertion(Some(BoolType)) {
  /**
   * Typed only when the bound term and the body are typed too.
   */
  override def isTyped: Boolean = super.isTyped && e.isTyped && a.isTyped
  override def isSpatial = true
}
