/*
 * Tests name collection and substitution across every constraint connective, including
 * distinctness and equality groups, whose members are expanded into pairwise relations before
 * substitution.
 */
package funspec.constraint

import funspec.assertion.{BinaryTerm, Id, NumLit, Term}
import funspec.constraint.visitor.ConstraintBoundNames
import funspec.implicits.AssertionImplicits.tbnv
import funspec.implicits.ConstraintImplicits.{cfnv, cfvv, cmsv}
import funspec.ttype.IntType
import org.junit.Assert._
import org.junit.Test

class ConstraintVisitorsTest {
  def id(s: String) = Id(s, Some(IntType))
  val (x, y, z, w, v) = (id("x"), id("y"), id("z"), id("w"), id("v"))
  def eq(l: Term, r: Term): Constraint = ConstraintRelational("=", l, r)
  def ne(l: Term, r: Term): Constraint = ConstraintNot(eq(l, r))
  val two = NumLit(2)

  @Test def namesAndSubstitutionReachEveryConnective(): Unit = {
    // Nests every connective once so that the traversal of each one is exercised.
    val c = ConstraintOr(ConstraintAnd(ConstraintRelational(">", BinaryTerm("+", x, NumLit(1), Some(IntType)), y), BoolConstraint(true)),
      ConstraintNot(ConstraintAndSet(Set(ConstraintEqs(Set(y, z)),
        ConstraintOrSet(Set(ConstraintDistinct(List(z, w)), ConstraintDistinctTerm(List(NumLit(1), v))))))))
    assertEquals(Set("x", "y", "z", "w", "v"), cfnv.visit(c))
    assertEquals(Set(x, y, z, w, v), cfvv.visit(c))
    assertEquals(Set(), new ConstraintBoundNames(tbnv).visit(c))
    val m = Map[String, Term]("x" -> two, "y" -> x, "z" -> x, "w" -> x, "v" -> x)
    // Every name maps to x or to the literal two, so x is the only name left.
    assertEquals(Set("x"), cfnv.visit(cmsv.visit(c, m)))
  }

  @Test def substitutionExpandsDistinctAndEqualityGroupsFirst(): Unit = {
    val m = Map[String, Term]("x" -> y, "y" -> two)
    assertEquals(ConstraintOr(ne(y, two), BoolConstraint(false)), cmsv.visit(ConstraintOr(ne(x, y), BoolConstraint(false)), m))
    // The pairs of x, y, z are formed first and then rewritten with x to y and y to two, giving
    // not y = 2, not y = z and not 2 = z.
    assertEquals(ConstraintAndSet(Set(ne(y, two), ne(y, z), ne(two, z))), cmsv.visit(ConstraintDistinct(List(x, y, z)), m))
    assertEquals(ConstraintAndSet(Set(ne(NumLit(1), y))), cmsv.visit(ConstraintDistinctTerm(List(NumLit(1), x)), m))
    // The one pair of x and y becomes y = 2.
    assertEquals(ConstraintAndSet(Set(eq(y, two))), cmsv.visit(ConstraintEqs(Set(x, y)), m))
  }

  @Test def distinctTermsExpandPairwise(): Unit = {
    assertEquals(Set(ne(x, y), ne(x, two), ne(y, two)), ConstraintDistinctTerm(List(x, y, two)).expand)
    // A single term has no pair, so nothing is produced.
    assertEquals(Set(), ConstraintDistinctTerm(List(x)).expand)
  }
}
