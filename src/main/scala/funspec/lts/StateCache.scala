/*
 * Records values in nested scopes so they can be tested for membership. put adds a value to the
 * current scope only. beginScope creates a child scope whose lookups fall back to its parent, and
 * endScope returns that parent. Each scope groups its values into bags keyed by the valueHashCode
 * of the value.
 */
package funspec.lts

import scala.collection.mutable

class StateCache[V](
  implicit
  valueHashCode: V => Int, valueEquals: (V, V) => Boolean,
  bagConfiguration: mutable.HashedBagConfiguration[V]
)
{
  /**
   * A value is only searched in the bucket its own valueHashCode selects, so valueEquals is never
   * consulted across buckets.
   */
  protected val assocs: mutable.Map[Int, mutable.Bag[V]] = mutable.HashMap[Int, mutable.Bag[V]]()
  protected var prev: Option[StateCache[V]] = None

  protected def this(prev: Option[StateCache[V]])(
    implicit
    valueHashCode: V => Int, valueEquals: (V, V) => Boolean,
    bagConfiguration: mutable.HashedBagConfiguration[V]
  ) = {
    this()(valueHashCode, valueEquals, bagConfiguration)
    this.prev = prev
  }

  /**
   * Creates the bucket on first use; enclosing scopes are never modified by a put.
   */
  def put(t: V): Unit = {
    val id = valueHashCode(t)

    val cache = assocs.get(id) match {
      case None =>
        val c = mutable.Bag.empty[V]
        assocs.put(id, c)
        c
      case Some(c) =>
        c
    }

    cache += t
  }

  def beginScope(): StateCache[V] =
    new StateCache(Some(this))

  def endScope(): Option[StateCache[V]] =
    prev

  /**
   * Tries bag membership, then a valueEquals scan of the same bucket, then the enclosing scope,
   * recursing outward until prev is None.
   */
  def contains(t: V): Boolean = {
    assocs.get(valueHashCode(t)) match {
      case None =>
        prev match {
          case None => false
          case Some(p) => p.contains(t)
        }

      case Some(cache) =>
        cache.contains(t) || (cache.exists(e => valueEquals(e, t))) || (prev match {
          case None => false
          case Some(p) => p.contains(t)
        })
    }
  }

  protected def getCurrent() = assocs.toSet

  /**
   * Prints the outermost scope first: a scope opened inside a root prints the root's entries at
   * indent 0 and its own at indent 2, and "- empty" marks a scope without buckets.
   */
  override def toString(): String = {

    // Split in scopes
    val stack = mutable.Stack[Set[(Int, mutable.Bag[V])]]()

    var option: Option[StateCache[V]] = Some(this)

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

object StateCache {
  /**
   * Default implicits: hashing and equality fall back to the value's own hashCode and ==.
   */
  implicit def valueHashCode[V](v: V): Int =
    v.hashCode()

  implicit def valueEquals[V](v1: V, v2: V): Boolean =
    v1 == v2
}
