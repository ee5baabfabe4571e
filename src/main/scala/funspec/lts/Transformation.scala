package funspec.lts

/*
 *   Transformation is an abstract concept, which can be returned by the similarity relation, and is
 *     used to convert between two similar elements
 *
 *
 * */

trait Transformation[A, T] {
  def apply: A

  def from: A

  /**
   * None when conversion needs no transformer value, as for identity.
   */
  def transformer: Option[T]
}
