// Small stand-in for an outside collections library (scalax.collection): a union-find.
package scalax.collection

import scala.collection.mutable

/** Disjoint sets with path compression and union by rank. */
class UnionFind[T] {
  private val parent = mutable.HashMap[T, T]()
  private val rank = mutable.HashMap[T, Int]()

  def addElement(x: T): Unit = if (!parent.contains(x)) { parent(x) = x; rank(x) = 0 }

  /** The canonical representative of x, or None if x was never added (nothing is inserted). */
  def find(x: T): Option[T] = parent.get(x).map { p =>
    if (p == x) x else { val r = find(p).get; parent(x) = r; r }
  }

  def union(x: T, y: T): Unit = {
    addElement(x); addElement(y)
    val (rx, ry) = (find(x).get, find(y).get)
    if (rx != ry) {
      val (hi, lo) = if (rank(rx) >= rank(ry)) (rx, ry) else (ry, rx)
      parent(lo) = hi
      if (rank(hi) == rank(lo)) rank(hi) += 1
    }
  }
}
