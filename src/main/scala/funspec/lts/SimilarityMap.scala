/*
 * Maps keys to values so that a lookup can match a key that is only similar to the stored one.
 * Keys are grouped into buckets by the similarity hash and compared only within one bucket, so
 * similar keys must share that hash to be found.
 */
package funspec.lts

import scala.collection.immutable.HashMap

class SimilarityMap[K,V](implicit similarityHashCode: K => Int, isSimilar: (K,K) => Boolean) {
  var assocs : Map[Int, Map[K, V]] = HashMap()

  protected def this(assocs: Map[Int, Map[K, V]])(implicit similarityHashCode: K => Int, isSimilar: (K,K) => Boolean) {
    this()
    this.assocs = assocs
  }

  def put(k: K, v: V): SimilarityMap[K,V] = {
    val id = similarityHashCode(k)
    val opt = assocs.get(id)
    val cache = opt match {
      case None => HashMap.empty[K,V]
      case Some(c) => c
    }
    // Builds a new map, and the receiver keeps its old buckets.
    new SimilarityMap[K, V](assocs + (id -> (cache + (k -> v))))
  }

  def contains(k: K): Boolean = {
    get(k) != None
  }

  def get(k: K): Option[V] = {
    val cacheOpt = assocs.get(similarityHashCode(k))
    cacheOpt match {
      case None => None
      case Some(cache) =>
        cache.get(k) match {
          case None =>
            // Similarity Linear search...
            val filtered = cache.filter( e => isSimilar(e._1, k) )
            // Takes the first similar key in the bucket's iteration order, not in insertion order.
            if (filtered.isEmpty) None else Some( filtered.head._2 )
          case Some(v) => Some( v )
        }
    }
  }

  override def toString(): String = assocs.toString()
}

object SimilarityMap {
  implicit def similarityHashCode[V](k: V): Int = k.hashCode()
  implicit def isSimilar[V](k1: V, k2: V): Boolean = k1 == k2
}
