package funspec.lts

/*
 *   AbstractTransformation is a quick way of creating Transformations,
 *     but you should implement your own, because the abstract class does not preserve type information
 *
 *
 * */

abstract class AbstractTransformation[A, T](source: A, transformerOption: Option[T]) extends Transformation[A, T] {
  /**
   * Subclasses supply only apply; from and transformer return the constructor arguments.
   */
  override def from: A = source
  override def transformer: Option[T] = transformerOption
}
