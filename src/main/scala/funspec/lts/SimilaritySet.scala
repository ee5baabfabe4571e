/*
 * Holds values in buckets keyed by a similarity hash, so that a query can find a stored element
 * that is only similar to it. put returns a new set, get gives one match and getAll gives every
 * match, and each of them searches only the query's bucket.
 */
package funspec.lts

import scala.collection.immutable.{HashMap, HashSet}

class SimilaritySet[V](implicit similarityHashCode: V => Int, isSimilar: (V,V) => Boolean) {
  protected var assocs : Map[Int, Set[V]] = HashMap()

  protected def this(assocs: Map[Int, Set[V]])(implicit similarityHashCode: V => Int, isSimilar: (V,V) => Boolean) {
    this()
    this.assocs = assocs
  }

  def put(t: V): SimilaritySet[V] = {
    val id = similarityHashCode(t)
    val opt = assocs.get(id)
    val cache = opt match {
      case None => HashSet.empty[V]
      case Some(c) => c
    }
    new SimilaritySet[V](assocs + (id -> (cache + t)))
  }

  def contains(t: V): Boolean = {
    get(t) != None
  }

  def get(t: V): Option[V] = {
    val cacheOpt = assocs.get(similarityHashCode(t))
    cacheOpt match {
      case None => None
      case Some(cache) =>
        // An exact member returns the query itself; otherwise the loop below returns the first
        // similar element it finds.
        if (cache contains t) //TODO check whether it is better to search linearly always...
          Some(t)
        else {
          // Similarity Linear search...
          cache.foreach(e => if (isSimilar(e, t)) return Some(e))
          None
        }
    }
  }

  def getAll(t: V): Set[V] = {
    val cacheOpt = assocs.get(similarityHashCode(t))
    cacheOpt match {
      case None => Set.empty
      // Collects every element of the bucket that is similar to t, an exact match included.
      case Some(cache) =>
          // Similarity Linear search...
          for (e <- cache if isSimilar(e, t)) yield e
    }
  }
  override def toString(): String = assocs.toString()
}

object SimilaritySet {
  implicit def similarityHashCode[V](k: V): Int = k.hashCode()
  implicit def isSimilar[V](k1: V, k2: V): Boolean = k1 == k2
}
