/*
 * Maps keys to values across nested scopes. put writes into the current scope, beginScope opens a
 * child whose get and contains fall back to its parent, and endScope returns that parent. Each
 * scope buckets its entries by the keyHashCode of the key. Within a bucket, keyEquals decides a
 * match when the inner map's own lookup fails.
 */
package funspec.lts

import scala.collection.mutable

class StateCacheMap[K, V](
  implicit
  keyHashCode: K => Int, keyEquals: (K, K) => Boolean
)
{
  /**
   * Public and mutable, so callers can change a scope's entries without going through put.
   */
  val assocs: mutable.Map[Int, mutable.Map[K, V]] = mutable.HashMap[Int, mutable.Map[K, V]]()
  var prev: Option[StateCacheMap[K, V]] = None

  protected def this(prev: Option[StateCacheMap[K, V]])(
    implicit
    keyHashCode: K => Int, keyEquals: (K, K) => Boolean
  ) = {
    this()(keyHashCode, keyEquals)
    this.prev = prev
  }

  /**
   * Returns the value replaced in this scope's bucket only; a key set only in an enclosing scope
   * yields None and is then shadowed, not overwritten.
   */
  def put(k: K, v: V): Option[V] = {
    val id = keyHashCode(k)

    val cache = assocs.get(id) match {
      case None =>
        val c = mutable.Map.empty[K, V]
        assocs.put(id, c)
        c
      case Some(c) =>
        c
    }

    val oldValue = cache.get(k)

    cache.put(k, v)

    oldValue
  }

  def beginScope(): StateCacheMap[K, V] =
    new StateCacheMap(Some(this))

  def endScope(): Option[StateCacheMap[K, V]] =
    prev

  def contains(k: K): Boolean =
    get(k).isDefined

  /**
   * Order is an exact lookup in the bucket, then the first keyEquals match in it, then the
   * enclosing scope, so a key bound in an inner scope hides the outer value.
   */
  def get(k: K): Option[V] = {
    assocs.get(keyHashCode(k)) match {
      case None =>
        prev match {
          case None => None
          case Some(p) => p.get(k)
        }

      case Some(cache) =>
        cache.get(k) orElse {
          val filtered = cache.filter(e => keyEquals(e._1, k))

          if (filtered.isEmpty)
            prev match {
              case None => None
              case Some(p) => p.get(k)
            }
          else
            Some(filtered.head._2)
        }
    }
  }

  /**
   * Snapshot of this scope's buckets for toString, which prints the root scope first and each
   * nested scope indented two more spaces.
   */
  protected def getCurrent() = assocs.toSet

  override def toString(): String = {

    // Split in scopes
    val stack = mutable.Stack[Set[(Int, mutable.Map[K, V])]]()

    var option: Option[StateCacheMap[K, V]] = Some(this)

    while (option.isDefined) {
      stack.push(option.get.getCurrent())
      option = option.get.endScope()
    }

    val sb = StringBuilder.newBuilder

    var spaces = 0

    while (stack.nonEmpty) {
      val assocs = stack.pop()

      val str = assocs.map(x => (" " * spaces) + s"- ${x._1} -> ${x._2}").mkString("\n")

      sb.append(str)

      if (assocs.isEmpty)
        sb.append((" " * spaces) + "- empty")

      if (stack.nonEmpty)
        sb.append("\n")

      spaces += 2
    }

    sb.toString
  }
}

object StateCacheMap {
  /**
   * Default implicits use the key's own hashCode and ==.
   */
  implicit def keyHashCode[V](k: V): Int =
    k.hashCode()

  implicit def keyEquals[V](k1: V, k2: V): Boolean =
    k1 == k2
}
