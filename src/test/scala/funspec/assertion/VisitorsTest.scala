/*
 * Tests the assertion and term visitors from AssertionImplicits on small hand-built assertions.
 * The fixtures below, above all the recursor r1, serve both as inputs and as expected results.
 */
package funspec.assertion

import funspec.Conversion
import funspec.assertion.Assertion.{hashIgnoreFN, hashIgnoreFNNT}
import funspec.implicits.AssertionImplicits._
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test

import scala.collection.immutable.Bag

class VisitorsTest {
  val I = Some(IntType)
  val B = Some(BoolType)
  def id(s: String) = Id(s, I)
  /**
   * k is named n, the default parameter name of rec, so inside r1 it is bound rather than free.
   */
  val (x, y, z, w, a, k) = (id("x"), id("y"), id("z"), id("w"), id("a"), id("n"))
  val p = Id("p", Some(RefType(IntType)))
  def n(i: Int) = NumLit(i)
  def gt(l: Term, r: Term) = Relational(">", l, r)
  def plus(l: Term, r: Term) = BinaryTerm("+", l, r, I)
  def bag(as: Assertion*) = SepBag[Assertion](Bag(as: _*))
  val rv = RecursionVariable("R", false, B)
  /**
   * Builds a boolean recursor over one Int parameter, handed amsv and afnv.
   */
  def rec(body: Assertion, r: String = "R", m: String = "n") = Recursor(r, List((m, IntType)), body, B, amsv, afnv)
  /**
   * r1 reads rec R(n). n > x and R[n], so x is its only free identifier.
   */
  val r1 = rec(And(gt(k, x), RecApp(rv, List(k))))

  @Test def namesSeparateFreeFromBound(): Unit = {
    val e = Sep(Let("a", plus(y, n(1)), gt(a, z)), LetDeref("b", p, RecApp(r1, List(id("b")))))
    // a, b, R and n occur only bound, so they appear among the bound names but not the free ones.
    assertEquals(Set("y", "z", "p", "x"), afnv.visit(e))
    assertEquals(Set(y, z, p, x), afvv.visit(e))
    assertEquals(Set("a", "b", "R", "n"), abnv.visit(e))
    assertEquals(Set("y", "z", "p", "x", "a", "b", "R", "n"), anv.visit(e))
    assertEquals((Set("R"), Set()), (afnv.visit(RecApp(rv, Nil)), afvv.visit(RecApp(rv, Nil))))
    assertEquals((Set("x", "p"), Set(x, p)), (tfnv.visit(UnaryTerm("-", Projection(Record(List(("f", x), ("g", p)), None), "f", I), I)),
      tfvv.visit(UnaryTerm("-", Projection(Record(List(("f", x), ("g", p)), None), "f", I), I))))
  }

  @Test def substitutionIsSimultaneousAndStopsAtBinders(): Unit = {
    val m = Map[String, Term]("x" -> y, "y" -> x, "a" -> n(9), "n" -> n(1))
    // The swap is applied at once, so gt(x, y) becomes gt(y, x). The bound a is not replaced by 9,
    // though its defining term x is rewritten.
    assertEquals(And(gt(y, x), Let("a", y, gt(a, y))), amsv.visit(And(gt(x, y), Let("a", x, gt(a, x))), m))
    assertEquals(LetDerefTerm("a", p, gt(a, y)), amsv.visit(LetDeref("a", p, gt(a, x)), m))
    // Inside r1 the bound R and n stay, and only the free x becomes y. A bare R, as further on, is
    // free and becomes Q.
    assertEquals(rec(And(gt(k, y), RecApp(rv, List(k)))), amsv.visit(r1, m + ("R" -> id("Q"))))
    // A binder that a substituted term mentions is renamed instead of capturing it
    assertEquals(Let("a0", n(1), gt(id("a0"), a)), rec(Let("a", n(1), gt(a, k)))(List(a)))
    assertEquals(RecApp(RecursionVariable("Q", false, B), List(y)), amsv.visit(RecApp(rv, List(x)), m + ("R" -> id("Q"))))
    assertEquals(plus(y, x), tmsv.visit(plus(x, y), m))
    assertEquals(plus(n(1), y), tsv.visit(plus(x, y), ("x", n(1))))
  }

  @Test def simplifierFoldsLiteralsAndDropsUnits(): Unit = {
    val t = gt(x, n(0))
    val (tt, ff) = (BoolAssertion(true), BoolAssertion(false))
    // The true condition picks 2 > 1, which folds to true and drops out of the And. Emp leaves the
    // Sep, the double Not goes and 1 + 2 becomes 3.
    assertEquals(gt(x, n(3)), asimplifier.visit(And(If(BoolLit(true), gt(n(2), n(1)), Emp), Sep(Emp, Not(Not(gt(x, plus(n(1), n(2)))))))))
    assertEquals(t, asimplifier.visit(If(BinaryTerm(">", y, n(0), B), t, And(t, t))))
    assertEquals(ff, asimplifier.visit(Sep(t, And(t, Relational("!=", n(1), n(1))))))
    assertEquals((Emp, t, ff), (asimplifier.visit(bag(Emp, Emp)), asimplifier.visit(AndSet(Set(t, tt))), asimplifier.visit(AndSet(Set(t, Not(tt))))))
    val b = Id("b", B)
    assertEquals(b, tsimplifier.visit(UnaryTerm("not", UnaryTerm("not", BinaryTerm("or", BoolLit(false), b, B), B), B)))
    assertEquals(BinaryTerm("*", x, n(-6), I), tsimplifier.visit(BinaryTerm("*", x, UnaryTerm("-", BinaryTerm("*", n(2), n(3), I), I), I)))
  }

  @Test def unifierMapsFreeIdentifiersConsistently(): Unit = {
    // Two identifiers may map to one, but one identifier may not map to two, as the next case
    // shows.
    assertEquals(Some(Map(x -> z, y -> z)), unifier.unify(gt(x, y), gt(z, z)))
    assertEquals(None, unifier.unify(gt(x, x), gt(y, z)))
    assertEquals(None, unifier.unify(gt(x, n(0)), Relational("<", x, n(0))))
    assertEquals(None, unifier.unify(gt(x, n(0)), gt(n(0), x)))
    assertEquals(None, unifier.unify(gt(x, n(0)), gt(Id("b", B), n(0))))
    // The bound a and b are matched with each other and stay out of the map, while x maps to the
    // whole term y + 1.
    assertEquals(Some(Map(x -> plus(y, n(1)))), unifier.unify(Let("a", x, gt(a, n(0))), Let("b", plus(y, n(1)), gt(id("b"), n(0)))))
    assertEquals(None, unifier.unify(Let("a", n(1), gt(x, a)), Let("b", n(1), gt(id("b"), id("b")))))
    assertEquals(Some(Map(x -> w, y -> z)), unifier.unify(bag(gt(x, y), gt(y, n(0))), bag(gt(z, n(0)), gt(w, z))))
    // The first pairing of the bag fails later on, the second succeeds
    val b = id("b")
    assertEquals(Some(Map(x -> a, y -> b)), unifier.unify(And(bag(gt(x, n(0)), gt(y, n(0))), gt(y, n(5))), And(bag(gt(b, n(0)), gt(a, n(0))), gt(b, n(5)))))
    val t = Projection(Record(List(("f", p)), None), "f", p.ty)
    assertEquals(Some(Map(p -> t, x -> x)), unifier.unify(LetDeref("a", p, gt(a, x)), LetDerefTerm("b", t, gt(id("b"), x))))
    val r2 = rec(And(gt(id("m"), y), RecApp(RecursionVariable("S", false, B), List(id("m")))), "S", "m")
    // Recursors unify up to the names of their recursion variable and parameter.
    assertEquals(Some(Map(x -> y)), unifier.unify(RecApp(r1, List(x)), RecApp(r2, List(y))))
  }

  @Test def alphaConversionRenamesOnlyBoundNames(): Unit = {
    val f = id("_b0")
    val Seq(c1, c2) = Conversion.alpha(Let("a", x, gt(a, f)), Let("c", x, gt(id("c"), f)))
    // Both bound names become one fresh name, which skips the free _b0 and so is __b0.
    assertEquals((Let("__b0", x, gt(id("__b0"), f)), c1), (c1, c2))
    val r2 = rec(And(gt(id("m"), x), RecApp(RecursionVariable("S", false, B), List(id("m")))), "S", "m")
    val Seq(d1, d2) = Conversion.alpha(Seq(r1, r2))
    assertEquals(d1, d2)
    assertNotEquals(r1, d1)
    val Seq(e1, e2) = Conversion.alpha(bag(Let("a", x, gt(a, n(0))), Let("b", y, gt(id("b"), n(0)))),
      bag(Let("c", y, gt(id("c"), n(0))), Let("d", x, gt(id("d"), n(0)))))
    assertEquals(e1, e2)
    // r1 and r2 differ only in bound names, while swapping the free x for y breaks alpha equality.
    assertTrue(alphaEqChecker.visit(r1, r2))
    assertFalse(alphaEqChecker.visit(r1, rec(And(gt(k, y), RecApp(rv, List(k))))))
  }

  @Test def similarityHashesIgnoreNamesAndTerms(): Unit = {
    val e = Sep(Let("a", x, gt(a, y)), LetDeref("b", p, bag(Emp, gt(x, n(1)))))
    val e2 = Sep(Let("c", z, gt(id("c"), n(4))), LetDeref("d", w, bag(gt(w, y), Emp)))
    assertEquals(hashIgnoreFNNT(e), hashIgnoreFNNT(amsv.visit(e, Map("x" -> plus(y, n(1)), "p" -> w))))
    // e and e2 differ in names, in which operands are literals and in the order inside the bag,
    // yet their hashes are expected to match.
    assertEquals(hashIgnoreFN(e), hashIgnoreFN(e2))
    assertEquals(hashIgnoreFNNT(e, gt(x, y)), hashIgnoreFNNT(e2, gt(z, n(0))))
    // The two-argument hash depends on argument order, and the hashes tell apart the connective,
    // the operator and the number of recursor arguments.
    assertNotEquals(hashIgnoreFNNT(e, gt(x, y)), hashIgnoreFNNT(gt(x, y), e))
    assertNotEquals(hashIgnoreFNNT(e), hashIgnoreFNNT(And(Let("a", x, gt(a, y)), LetDeref("b", p, bag(Emp, gt(x, n(1)))))))
    assertNotEquals(hashIgnoreFNNT(gt(x, y)), hashIgnoreFNNT(Relational("<", x, y)))
    assertNotEquals(hashIgnoreFNNT(RecApp(r1, List(x))), hashIgnoreFNNT(RecApp(r1, List(x, y))))
  }

  @Test def recursorUnfoldsIntoItself(): Unit = {
    val r = rec(If(BinaryTerm(">", k, n(0), B), Let("a", plus(k, n(-1)), RecApp(rv, List(a))), gt(x, k)))
    val v = plus(y, n(1))
    val u = r(List(v))
    // Unfolding puts y + 1 for n in the body and turns the inner R into an application of r
    // itself, the very same instance.
    assertEquals(If(BinaryTerm(">", v, n(0), B), Let("a", plus(v, n(-1)), RecApp(r, List(a))), gt(x, v)), u)
    assertSame(r, u.asInstanceOf[If].t.asInstanceOf[Let].a.asInstanceOf[RecApp].a)
  }
}
