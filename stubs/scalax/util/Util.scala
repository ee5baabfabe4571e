// Small stand-in for an outside utility library (scalax.util): only the members funspec uses.
package scalax.util

trait TypeVariable { def getName(): String }

trait Environment[K, V] { def find(k: K): Option[V] }

/** Importance order: DEBUG < INFO < WARN < ERROR. */
object Level extends Enumeration { val DEBUG, INFO, WARN, ERROR = Value }

/** Writes messages at least as important as the current level (default DEBUG), once a writer is set. */
trait Debuggable {
  private var dbgOut: Option[java.io.PrintWriter] = None
  private var dbgLevel: Level.Value = Level.DEBUG

  def setDebugger(out: java.io.PrintWriter): Unit = dbgOut = Option(out)

  def changeLevel(level: Level.Value): Unit = dbgLevel = level

  def println(msg: String, level: Level.Value): Unit =
    if (level >= dbgLevel) dbgOut.foreach { w => w.println(msg); w.flush() }
}
