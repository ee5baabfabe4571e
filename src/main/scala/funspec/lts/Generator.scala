/*
 * Produces names made of the prefix and counter, skipping any name already in set. Reserved names
 * come from the constructor or put; next itself does not record the names it returns.
 */
package funspec.lts

import scala.collection.{immutable, mutable}

class Generator
{
  val prefix = "x"
  def this(s : immutable.Set[String]) = {
    this()
    set ++= s
  }
  def next() : String = set.synchronized {
    var nid = s"$prefix$counter"
    counter += 1
    while (set.contains(nid)) {
      nid = s"$prefix$counter"
      counter += 1
    }
    nid
  }
  def put(s : String) : mutable.Set[String] = set.synchronized {
     set += s
  }
  var counter = 0
  var set : mutable.Set[String] = mutable.HashSet[String]()
}
