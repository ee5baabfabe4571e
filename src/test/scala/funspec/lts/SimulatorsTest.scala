package funspec.lts

import java.io.{PrintWriter, StringWriter}

import funspec.assertion._
import funspec.implicits.AssertionImplicits.{afnv, amsv, Or}
import funspec.implicits.TypeImplicits.atysv
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test
import scala.smt.SMTSolver
import scalax.util.Level

class SimulatorsTest {
  val solver = new SMTSolver()
  val x = Id("x", Some(IntType))
  val listT = RecursiveType("X", RefType(RecordType(List(("elem", IntType), ("next", TypeVariable("X"))))))
  val cellT = RecordType(List(("elem", IntType), ("next", listT)))
  val y = Id("y", Some(RefType(IntType)))
  val a = Id("a", Some(IntType))
  val b = Id("b", Some(IntType))

  def gt(t: Term, n: Int): Assertion = Relational(">", t, NumLit(n))
  def cond(t: Term, n: Int): Term = BinaryTerm(">", t, NumLit(n), Some(BoolType))

  /** Every simulator, each on its own solver-backed union find */
  def all(): List[AssertionSimulator] = List(new SimulationPINonRec(solver), new SimulationPINew(solver),
    new SimulationPINewSep(solver), new SimulationPIOpt(solver), new SimulationPIOptLR(solver),
    new SimulationPIOptVar(solver), new SimulationPILeftRecCached(solver))

  /** x > 1 implies x > 0, the converse does not hold, and x > 1 is equivalent to itself */
  def entailsPure(sim: AssertionSimulator): Unit = {
    assertTrue(sim.implies(gt(x, 1), gt(x, 0)))
    assertFalse(sim.implies(gt(x, 0), gt(x, 1)))
    assertTrue(sim.equivalent(gt(x, 1), gt(x, 1)))
    assertFalse(sim.equivalent(gt(x, 1), gt(x, 0)))
  }

  @Test def nonRecImplies(): Unit = entailsPure(new SimulationPINonRec(solver))

  @Test def newImplies(): Unit = entailsPure(new SimulationPINew(solver))

  @Test def newSepImplies(): Unit = entailsPure(new SimulationPINewSep(solver))

  @Test def optImplies(): Unit = entailsPure(new SimulationPIOpt(solver))

  @Test def optLRImplies(): Unit = entailsPure(new SimulationPIOptLR(solver))

  @Test def optVarImplies(): Unit = entailsPure(new SimulationPIOptVar(solver))

  @Test def leftRecCachedImplies(): Unit = entailsPure(new SimulationPILeftRecCached(solver))

  @Test def ifLetAndHeapReads(): Unit = {
    val ite = If(cond(x, 5), gt(x, 3), gt(x, -1))
    val let = Let("z", BinaryTerm("+", x, NumLit(1), Some(IntType)), gt(Id("z", Some(IntType)), 1))
    for (sim <- all()) {
      val name = sim.getClass.getSimpleName
      // Both branches of the left if must entail the right side, under their condition
      assertTrue(name, sim.implies(ite, If(cond(x, 5), gt(x, 2), gt(x, -2))))
      assertFalse(name, sim.implies(ite, gt(x, 0)))
      // The let binding is an equation on a fresh name
      assertTrue(name, sim.implies(let, gt(x, 0)))
      assertFalse(name, sim.implies(let, gt(x, 1)))
      // A read on the right is matched against the cell read on the left
      assertTrue(name, sim.implies(LetDeref("a", y, gt(a, 1)), LetDeref("b", y, gt(b, 0))))
      assertFalse(name, sim.implies(LetDeref("a", y, gt(a, 0)), LetDeref("b", y, gt(b, 1))))
    }
  }

  @Test def readPointersAreNotNullAndOfTheirOwnType(): Unit = {
    // No identifier of y's type on the other side leaves nothing to pair y with
    assertTrue(new SimulationPINew(solver).implies(LetDeref("a", y, BoolAssertion(true)), Not(Relational("=", y, NullLit(y.ty)))))
    // Pointers of two types are never compared
    val wb = Id("wb", Some(RefType(BoolType)))
    assertTrue(new SimulationPINonRec(solver).implies(LetDeref("a", y, LetDeref("c", wb, gt(a, 1))), LetDeref("b", y, gt(b, 0))))
  }

  @Test def disjunctionFollowsWhenNeitherDisjunctDoesAlone(): Unit = {
    val (y, z) = (Id("y", Some(IntType)), Id("z", Some(IntType)))
    assertTrue(new SimulationPINew(solver).implies(Relational("=", x, y), Or(Relational("=", y, z), Not(Relational("=", x, z)))))
  }

  @Test def separatingConjunction(): Unit = {
    val sim = new SimulationPINewSep(solver)
    sim.changeLevel(Level.INFO)
    val p = Sep(LetDeref("a", y, gt(a, 1)), gt(x, 1))
    assertTrue(sim.implies(p, Sep(gt(x, 0), LetDeref("b", y, gt(b, 0)))))
    assertFalse(sim.implies(p, Sep(gt(x, 2), LetDeref("b", y, gt(b, 0)))))
    assertFalse(sim.implies(p, Sep(gt(x, 0), LetDeref("b", y, gt(b, 2)))))
  }

  /** rec R(l). if l = null then true else read l as c in (if c.elem > n then R[c.next] else false) */
  def positiveList(n: Int): Recursor = {
    val l = Id("l", Some(listT))
    val c = Id("c", Some(cellT))
    val next = RecApp(RecursionVariable("R", true, Some(BoolType)), List(Projection(c, "next", Some(listT))))
    Recursor("R", List(("l", listT)), If(BinaryTerm("=", l, NullLit(Some(listT)), Some(BoolType)), BoolAssertion(true),
      LetDeref("c", l, If(cond(Projection(c, "elem", Some(IntType)), n), next, BoolAssertion(false)))), Some(BoolType), amsv, afnv)
  }

  @Test def recursivePredicate(): Unit = {
    val list = Id("list", Some(listT))
    val recursive = List(new SimulationPINew(solver), new SimulationPINewSep(solver), new SimulationPIOpt(solver),
      new SimulationPIOptLR(solver), new SimulationPIOptVar(solver))
    for (sim <- recursive) {
      val name = sim.getClass.getSimpleName
      assertTrue(name, sim.implies(RecApp(positiveList(1), List(list)), RecApp(positiveList(0), List(list))))
      assertFalse(name, sim.implies(RecApp(positiveList(0), List(list)), RecApp(positiveList(1), List(list))))
    }
    // rec S(h, t). if h = t then true else read h as c in S[c.next, t]: one cell from lst to c is a
    // segment, though the cell's bound name is the end's name
    val (h, e, lst, c) = (Id("h", Some(listT)), Id("t", Some(listT)), Id("lst", Some(listT)), Id("c", Some(listT)))
    val segment = Recursor("S", List(("h", listT), ("t", listT)), If(BinaryTerm("=", h, e, Some(BoolType)), BoolAssertion(true),
      LetDeref("c", h, RecApp(RecursionVariable("S", true, Some(BoolType)), List(Projection(Id("c", Some(cellT)), "next", Some(listT)), e)))),
      Some(BoolType), amsv, afnv)
    val k = Id("k", Some(cellT))
    assertTrue(new SimulationPINew(solver).implies(LetDeref("k", lst, Relational("=", Projection(k, "next", Some(listT)), c)), RecApp(segment, List(lst, c))))
    // rec R(n). if n > 0 then R[n] else true: the repeated application closes through the cache
    val n = Id("n", Some(IntType))
    val loop = Recursor("R", List(("n", IntType)), If(cond(n, 0), RecApp(RecursionVariable("R", false, Some(BoolType)), List(n)),
      BoolAssertion(true)), Some(BoolType), amsv, afnv)
    val sim = new SimulationPILeftRecCached(solver)
    assertTrue(sim.implies(RecApp(loop, List(x)), BoolAssertion(true)))
    assertFalse(sim.implies(RecApp(loop, List(x)), gt(x, 0)))
  }

  @Test def debugTrace(): Unit = {
    for (sim <- all()) {
      val out = new StringWriter()
      sim.setDebugger(new PrintWriter(out))
      sim.implies(gt(x, 1), gt(x, 0))
      assertTrue(sim.getClass.getSimpleName, out.toString.contains("Started Verifying x > 1 ~> x > 0"))
      // Messages below the chosen level are dropped
      val quiet = new StringWriter()
      sim.setDebugger(new PrintWriter(quiet))
      sim.changeLevel(Level.INFO)
      sim.implies(gt(x, 2), gt(x, 0))
      assertEquals("", quiet.toString)
    }
  }
}
