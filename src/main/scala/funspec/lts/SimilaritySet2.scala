package funspec.lts

import scala.collection.immutable.{HashMap, HashSet}

/**
 * @param comparator SimilarityComparator object that provides the similarity relation
 * @tparam V type of values
 * @tparam T type of transformers
 * @note equality (including similarityHashCode) must be able to be decided before transformation
 *       that is, up to different transformers, isSimilar must be commutative and transitive
 */
class SimilaritySet2[V, T](implicit comparator: SimilarityComparator[V, T]) {
  /**
   * Values are bucketed by similarityHashCode, so only values sharing a code are ever compared;
   * put leaves this map unchanged and returns a new set.
   */
  var assocs: Map[Int, Set[V]] = HashMap[Int, Set[V]]()

  def this(assocs: Map[Int, Set[V]])(implicit simComparator: SimilarityComparator[V, T]) {
    this()
    this.assocs = assocs
  }

  /** puts a new value into the set
   *
   * @param t value to be inserted
   * @return a new set with the contents of this one and t inserted */
  def put(t: V): SimilaritySet2[V, T] = {
    val id = comparator.similarityHashCode(t)
    val cache = assocs.get(id) match {
      case None => HashSet.empty[V]
      case Some(c) => c
    }
    // Putting an equal value again leaves its bucket the same, as buckets are sets.
    new SimilaritySet2[V, T](assocs + ((id, cache + t)))
  }

  /** @param t value to look for
   * @return true iff some value similar to t is in this set */
  def contains(t: V): Boolean = this.get(t) isDefined

  /** @param t value to look for
   * @return Some(tau) if there is a t' similar to t in this set
   *         None otherwise
   */
  def get(t: V): Option[Transformation[V, T]] = {
    val cachedSetOpt = assocs.get(comparator.similarityHashCode(t))
    cachedSetOpt match {
      case None => None
      // An exact member short-cuts the isSimilar scan and yields an identity transformation with
      // no transformer.
      case Some(cache) if cache.contains(t) => Some(new AbstractTransformation[V, T](t, None) {
        override def apply: V = from
      })
      case Some(cache) => {
        // The first match wins, in the bucket's iteration order, so which similar value is
        // returned is unspecified when several match.
        for (e <- cache) {
          val similar = comparator.isSimilar(e, t)
          if (similar isDefined) return similar
        }
        None
      }
    }
  }

  /**
   * Unlike get, there is no exact-match shortcut; every transformation isSimilar yields in the
   * bucket is kept, and the result is empty when no bucket exists.
   */
  def getAll(t: V): Set[Transformation[V, T]] = {
    val cachedSetOpt = assocs.get(comparator.similarityHashCode(t))
    cachedSetOpt match {
      case None => Set.empty[Transformation[V, T]]
      case Some(cache) => {
        var res = Set.empty[Transformation[V, T]]
        for (e <- cache) {
          comparator.isSimilar(e,t) match {
            case None => Unit
            case Some(trans) => res = res + trans
          }
        }
        res
      }
    }
  }

  override def toString(): String = {
    assocs.toString()
  }
}

object SimilaritySet2 {
  /*  DEFAULT HASH CODE AND EQUALITY FUNCTIONS   */
  def similarityHashCode[V](k: V): Int = k.hashCode()
  def isSimilar[V](k1: V, k2: V): Boolean = k1 == k2
}
