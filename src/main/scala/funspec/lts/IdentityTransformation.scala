package funspec.lts

/*
 *   IdentityTransformation represents that the element is unchanged
 * */

class IdentityTransformation[A](source: A) extends Transformation[A, Nothing] {
  /**
   * The element is returned unchanged and transformer is always None, so Nothing fits any
   * transformer type.
   */
  override def from: A = source
  override def apply: A = from
  override def transformer: Option[Nothing] = None
}
