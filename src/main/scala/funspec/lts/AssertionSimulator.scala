/*
 * Decides whether one assertion implies another, and caches the result for each ordered pair in
 * simCache, so that impliesImpl (supplied by implementors) runs once per pair. Equivalence is
 * implication in both directions.
 */
package funspec.lts

import funspec.assertion.{Assertion, If, Let, RecApp, Recursor}
import scalax.util.{Debuggable, Level}

import scala.collection.mutable

trait AssertionSimulator extends Debuggable {
  def implies(p: Assertion, q: Assertion): Boolean = {
    println(s"Started Verifying $p ~> $q", Level.DEBUG)
    // The cache key is ordered, so (p, q) and (q, p) get separate entries.
    val r = simCache.get((p, q)) match {
      case None => {
        val ret = impliesImpl(p, q)
        simCache.put((p, q), ret)
        ret
      }
      case Some(ret) => ret
    }
    println(s"Finished Verifying $p ~> $q", Level.DEBUG)
    return r
  }

  def impliesImpl(p: Assertion, q: Assertion): Boolean

  def equivalent(p: Assertion, q: Assertion): Boolean =
    implies(p, q) && implies(q, p)

  def isExpression(p: Assertion): Boolean = {
    if (p isSpatial) false
    else p match {
      case _: If => false
      case _: Let => false
      case _: RecApp => false
      case _: Recursor => false
      case _ => true
    }
  }

  /**
   * Entries persist for the object's lifetime, because nothing here removes them.
   */
  val simCache: mutable.Map[(Assertion, Assertion), Boolean] = mutable.HashMap()
}
