/*
 * Checks the printed form of assertions, terms, constraints, types and transitions. Every case is
 * built from shared fixtures: integer ids x and y, a reference p, the comparison x > 1 and the sum
 * x + 1. Each test compares toString, or PrettyPrinter.asString, against an exact string. The
 * expected strings therefore fix where parentheses appear and how sets, bags, records, recursors
 * and recursion variables are written.
 */
package funspec.printer

import funspec.assertion._
import funspec.constraint._
import funspec.implicits.AssertionImplicits.{afnv, amsv, assertionBagConf}
import funspec.implicits.TypeImplicits.atysv
import funspec.transition._
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test

import scala.collection.immutable.Bag

class PrettyPrinterTest {
  val x = Id("x", Some(IntType))
  val y = Id("y", Some(IntType))
  val p = Id("p", Some(RefType(IntType)))
  val gt = Relational(">", x, NumLit(1))
  val sum = BinaryTerm("+", x, NumLit(1), Some(IntType))

  @Test def assertionsPrint(): Unit = {
    // The bare relational in the then branch is printed unwrapped, while the negation in the else
    // branch is parenthesized.
    assertEquals("if b then x > 1 else (not true)", If(Id("b", Some(BoolType)), gt, Not(BoolAssertion(true))).toString)
    // Binary terms such as the let's value are always wrapped, as in (x + 1).
    assertEquals("let z = (x + 1) in (read p as v in emp)", Let("z", sum, LetDeref("v", p, Emp)).toString)
    assertEquals("read p as v in (x > 1 * emp)", PrettyPrinter.asString(LetDerefTerm("v", p, Sep(gt, Emp))))
    assertEquals("(not (x > 1)) and false", And(Not(gt), BoolAssertion(false)).toString)
    // A one-element AndSet prints as its only member, with no connective.
    assertEquals("x > 1", AndSet(Set(gt)).toString)
    assertEquals("emp * emp", SepBag[Assertion](Bag(Emp, Emp)).toString)
    // The body refers back to R by name through a RecursionVariable.
    val rec = Recursor("R", List(("a", IntType), ("b", BoolType)), Sep(Emp, RecApp(RecursionVariable("R", true, None), List(x))),
      Some(BoolType), amsv, afnv)
    // The recursor lists its parameters with their types and is applied to the printed arguments
    // in brackets.
    assertEquals("(rec R(a:int, b:bool). (emp * (R[x])))[x + 1, y]", RecApp(rec, List(sum, y)).toString)
    // An indexed recursion variable prints as its index, so the empty application becomes 0[].
    assertEquals("rec S. (0[])", Recursor("S", Nil, RecApp(IndexedRecursionVariable(0), Nil), None, amsv, afnv).toString)
  }

  @Test def termsPrint(): Unit = {
    val r = Record(List(("a", sum), ("b", NullLit(None))), None)
    assertEquals("[a = (x + 1), b = null].a", Projection(r, "a", None).toString)
    assertEquals("[]", Record(Nil, None).toString)
    assertEquals("- ((x + 1) * 2)", UnaryTerm("-", BinaryTerm("*", sum, NumLit(2), None), None).toString)
    // Location 3 carries a type and prints it after a colon. Location 4 has no type and prints as
    // plain l4.
    assertEquals("l3:int = l4", Relational("=", Location(3, Some(IntType)), Location(4, None)).toString)
    val ty = RecursiveType("X", RefType(TypeVariable("X")))
    assertEquals("unfold[rec X. ref(X)] (fold[rec X. ref(X)] p)", Unfold(ty, Fold(ty, p, None), None).toString)
  }

  @Test def constraintsPrint(): Unit = {
    val c = ConstraintRelational(">", x, NumLit(1))
    assertEquals("(x > 1 or (not true)) and (not (distinct(x, y)))",
      ConstraintAnd(ConstraintOr(c, ConstraintNot(BoolConstraint(true))), ConstraintNot(ConstraintDistinct(List(x, y)))).toString)
    // An empty ConstraintEqs prints as eq(). A two-element immutable Set iterates in insertion
    // order, which is what fixes the order in the expected string.
    assertEquals("eq() or x > 1", ConstraintOrSet(Set(ConstraintEqs(Set()), c)).toString)
    assertEquals("(distinct(x, (x + 1))) and eq(y)", ConstraintAndSet(Set(ConstraintDistinctTerm(List(x, sum)), ConstraintEqs(Set(y)))).toString)
  }

  @Test def typesPrint(): Unit = {
    assertEquals("rec X. ref([a : int, b : <l : bool, r : X>])",
      RecursiveType("X", RefType(RecordType(List(("a", IntType), ("b", SumType(List(("l", BoolType), ("r", TypeVariable("X"))))))))).toString)
    // The arrow nests to the right. The result type is itself a function with no parameters,
    // printed as ().
    assertEquals("(int, bool) -> () -> []", FunType(List(IntType, BoolType), FunType(Nil, RecordType(Nil))).toString)
    assertEquals("<>", PrettyPrinter.asString(SumType(Nil)))
  }

  @Test def transitionsPrint(): Unit = {
    // MatchTrans prints its terms comma-separated after a leading <-, while the other four kinds
    // print in infix form.
    assertEquals(List("x -> y", "(x + 1) -> y", "(x + 1)", "x = (x + 1)", "<- x, y"),
      List(PointsTo(x, y), PointsToTerm(sum, y), ExprTrans(sum), LetTrans(x, sum), MatchTrans(x, y)).map(_.toString))
  }
}
