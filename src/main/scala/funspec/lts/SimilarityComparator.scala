/*
 * Declares a similarity test that returns a Transformation when values match, plus a bucketing
 * hash.
 */
package funspec.lts

trait SimilarityComparator[A, T] {
  def isSimilar(first: A, second: A): Option[Transformation[A, T]]

  def similarityHashCode(a: A): Int
}
