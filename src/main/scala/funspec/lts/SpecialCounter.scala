package funspec.lts

import scala.collection.mutable.ArrayBuffer

class SpecialCounter {
  val array : ArrayBuffer[Int] = ArrayBuffer[Int]()
  val limit : ArrayBuffer[Int] = ArrayBuffer[Int]() //TODO Int should actually be something like (p.q.r)
  var toReturn : Seq[Int] = null

  /**
   * Each position counts from 0 to its limit inclusive, like an odometer. For example, limits
   * (1,2) give (0,0),(0,1),(0,2),(1,0),(1,1),(1,2). A limit below 0 leaves nothing to count.
   */
  def this(limit: Seq[Int]) {
    this()
    this.array ++= scala.collection.mutable.Seq.fill(limit.length)(0)
    this.limit ++= limit
    this.toReturn = if (limit.forall(_ >= 0)) array.toArray else null
  }

  def next(): Seq[Int] = {
    val thisRet = toReturn
    updateNext()
    thisRet
  }

  protected def updateNext(): Unit = {
    var idx = array.length - 1
    var done = false
    while (!done && (idx >= 0)) {
      val c = array(idx)
      val l = limit(idx)
      if (c < l) {
        array(idx) = c + 1
        (idx + 1 until array.length).foreach(y => array(y) = 0) //reset after position
        done = true
      }
      idx -= 1
    }
    if (done) {
      toReturn = array.toArray
    } else {
      // Null marks the counter as exhausted. After that, next returns null.
      toReturn = null
    }
  }

  def hasNext: Boolean = toReturn != null
}
