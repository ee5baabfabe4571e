package funspec.example

import funspec.assertion.{Id, NumLit, Relational}
import funspec.lts.SimulationPINew
import funspec.ttype.IntType

import scala.smt.SMTSolver

/**
 * The one short example: does x > 1 imply x > 0, and the converse?
 */
object Example {
  def main(args: Array[String]): Unit = {
    val x = Id("x", Some(IntType))
    val p = Relational(">", x, NumLit(1))
    val q = Relational(">", x, NumLit(0))
    val simulator = new SimulationPINew(new SMTSolver())
    println(s"$p implies $q: ${simulator.implies(p, q)}")
    println(s"$q implies $p: ${simulator.implies(q, p)}")
  }
}
