/*
 * Tests the implicit conversions between assertions, terms and SMT formulas. Pure results are
 * checked with the solver's validity check, and spatial ones both by the solver and by exact
 * formula shape.
 */
package funspec.implicits

import funspec.assertion._
import funspec.implicits.AssertionImplicits.{afnv, amsv, Assertion2SMTFormula, Assertion2Term, Id2SMTVariable, SpatAssertion2SMTFormula, Term2Assertion}
import funspec.implicits.TypeImplicits.{atysv, Type2SMTType}
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test

import scala.{smt => s}

class ConversionsTest {
  val I = Some(IntType)
  val B = Some(BoolType)
  val (x, y, a) = (Id("x", I), Id("y", I), Id("a", I))
  val p = Id("p", Some(RefType(IntType)))
  val L = RecursiveType("L", RefType(IntType))
  val gt = Relational(">", x, NumLit(1))
  val solver = new s.SMTSolver()
  /**
   * Runs f and returns the first word of its exception message, or an empty string if nothing is
   * thrown.
   */
  def error(f: => Any): String = try { f; "" } catch { case e: Exception => e.getMessage.split(' ').head }

  @Test def assertionsAndTermsConvertBothWays(): Unit = {
    // And and a Sep of pure parts both become and, Not becomes not, and each relation becomes a
    // boolean BinaryTerm.
    assertEquals(BinaryTerm("and", BinaryTerm(">", x, NumLit(1), B),
      UnaryTerm("not", BinaryTerm("and", BinaryTerm("!=", x, y, B), BoolLit(true), B), B), B),
      Assertion2Term(And(gt, Not(Sep(Relational("!=", x, y), BoolAssertion(true))))))
    // Or comes back as a negated conjunction of the negated sides.
    assertEquals(Not(And(Not(gt), Not(Not(BoolAssertion(false))))),
      Term2Assertion(BinaryTerm("or", BinaryTerm(">", x, NumLit(1), B), UnaryTerm("not", BoolLit(false), B), B)))
    // An unknown operator, Let and a bare identifier are refused with Cannot, while LetDeref is
    // refused as Spatial.
    assertEquals(List("Cannot", "Cannot", "Spatial", "Cannot"), List(error(Assertion2Term(Relational("<>", x, y))),
      error(Assertion2Term(Let("a", x, gt))), error(Assertion2Term(LetDeref("a", p, gt))), error(Term2Assertion(x))))
  }

  @Test def pureAssertionsBecomeFormulasTheSolverDecides(): Unit = {
    // a1 holds for every x: when x is above zero, x + 1 > 1; otherwise the else branch restates x
    // <= 0.
    val a1 = If(BinaryTerm(">", x, NumLit(0), B), Let("a", BinaryTerm("+", x, NumLit(1), I), Relational(">", a, NumLit(1))),
      AndSet(Set(Relational("<=", x, NumLit(0)), BoolAssertion(true))))
    assertEquals(Some(true), solver.checkValidTemp(Assertion2SMTFormula(a1)))
    // Adding x > 0 fails whenever x <= 0, so the conjunction is not valid.
    assertEquals(Some(false), solver.checkValidTemp(Assertion2SMTFormula(Sep(a1, Relational(">", x, NumLit(0))))))
    val folded = Unfold(L, Fold(L, p, Some(L)), p.ty)
    assertEquals(Some(true), solver.checkValidTemp(Assertion2SMTFormula(And(Relational("=", folded, p),
      Relational("=", Unfold(L, NullLit(Some(L)), p.ty), NullLit(p.ty))))))
    assertEquals("Spatial", error(Assertion2SMTFormula(Sep(Emp, a1))))
  }

  @Test def spatialAssertionsReadReferencesThroughContent(): Unit = {
    val (sp, ref) = (Id2SMTVariable(p), Type2SMTType(RefType(IntType)))
    assertEquals(s.Variable("p", Some(ref)), sp)
    // Two reads of p see the same content, so a > 0 and b < 1 cannot both hold and the negation is
    // valid.
    val reads = Not(And(LetDeref("a", p, Relational(">", a, NumLit(0))), LetDeref("b", p, Relational("<", Id("b", I), NumLit(1)))))
    assertEquals(Some(true), solver.checkValidTemp(SpatAssertion2SMTFormula(reads)))
    val l = Id("l", Some(L))
    assertEquals(s.Let("a", s.Function("content", Seq(s.Function("inner", Seq(Id2SMTVariable(l)), Some(ref))), Some(s.IntType)), s.BoolFormula(true)),
      SpatAssertion2SMTFormula(LetDeref("a", l, BoolAssertion(true))))
    val r = Recursor("R", List(("n", IntType)), Emp, B, amsv, afnv)
    assertEquals(s.And(s.Predicate("R", Seq(s.Variable("x", Some(s.IntType)))), s.BoolFormula(true)), SpatAssertion2SMTFormula(Sep(RecApp(r, List(x)), Emp)))
  }
}
