/*
 * Tests the constraint normal forms and simplifier on relations over x and y, with T and F
 * standing for the boolean constants.
 */
package funspec.constraint

import funspec.assertion.{Id, NumLit}
import funspec.constraint.visitor.{DistributeOrOverAnd, NegationsIn}
import funspec.implicits.ConstraintImplicits.{cnfConverter, csimplifier}
import funspec.ttype.{BoolType, IntType}
import org.junit.Assert._
import org.junit.Test

class ConstraintFormsTest {
  val x = Id("x", Some(IntType))
  val y = Id("y", Some(IntType))
  val a = ConstraintRelational(">", x, NumLit(1))
  val b = ConstraintRelational("<", x, y)
  val c = ConstraintRelational("=", x, y)
  val T = BoolConstraint(true)
  val F = BoolConstraint(false)
  def not(k: Constraint) = ConstraintNot(k)

  @Test def cnfOfANegatedConjunctionIsASetOfClauses(): Unit = {
    // Pushing the negation in gives not a or (not b and c), and distributing yields the two
    // clauses that toSet returns.
    val cnf = cnfConverter.visit(not(ConstraintAnd(a, ConstraintOr(b, not(c)))))
    assertEquals(Set(ConstraintOr(not(a), not(b)), ConstraintOr(not(a), c)), cnfConverter.toSet(cnf))
  }

  @Test def negationsAreDrivenToAtoms(): Unit = {
    val ni = new NegationsIn
    // A negated group of equalities or distinctness is first expanded into pairs, then each pair
    // is negated. So the not over distinct x and y leaves x = y.
    assertEquals(ConstraintOrSet(Set(not(c))), ni.visit(not(ConstraintEqs(Set(x, y)))))
    assertEquals(ConstraintOrSet(Set(c)), ni.visit(not(ConstraintDistinct(List(x, y)))))
    assertEquals(ConstraintAndSet(Set(not(a), b)), ni.visit(not(ConstraintOrSet(Set(a, not(b))))))
    assertEquals(ConstraintOr(T, a), ni.visit(ConstraintOr(not(F), not(not(a)))))
  }

  @Test def disjunctionsAreDistributedOverConjunctions(): Unit = {
    val d = new DistributeOrOverAnd
    assertEquals(ConstraintAnd(ConstraintOr(a, c), ConstraintOr(b, c)), d.visit(ConstraintOr(ConstraintAnd(a, b), c)))
    // The OrSet holding one AndSet is read as an Or ending in F, and c is distributed over each
    // conjunct.
    assertEquals(ConstraintAndSet(Set(ConstraintOr(c, ConstraintOr(a, F)), ConstraintOr(c, ConstraintOr(b, F)))),
      d.visit(ConstraintOr(c, ConstraintOrSet(Set(ConstraintAndSet(Set(a, b)))))))
  }

  @Test def simplifierRemovesUnitsAndRepeats(): Unit = {
    assertEquals(a, csimplifier.visit(ConstraintAnd(T, ConstraintOr(a, F))))
    assertEquals(F, csimplifier.visit(ConstraintAnd(a, ConstraintNot(T))))
    assertEquals(T, csimplifier.visit(ConstraintOr(a, not(F))))
    // The repeated a is removed; in the next case the order b, a of the first operand is kept.
    assertEquals(ConstraintAnd(a, b), csimplifier.visit(ConstraintAnd(a, ConstraintAnd(a, b))))
    assertEquals(ConstraintOr(b, a), csimplifier.visit(ConstraintOr(ConstraintOr(b, a), a)))
    assertEquals(ConstraintAndSet(Set(a, b)), csimplifier.visit(ConstraintAndSet(Set(a, T, b))))
    assertEquals(F, csimplifier.visit(ConstraintAndSet(Set(a, F))))
    assertEquals(a, csimplifier.visit(ConstraintOrSet(Set(F, a))))
    assertEquals(T, csimplifier.visit(ConstraintOrSet(Set(T, a))))
  }

  @Test def simplifierFlipsNegatedOrderingsAndDropsDoubleNegation(): Unit = {
    // Negated orderings flip to the complementary operator, so x > 1 becomes x <= 1. A negated
    // equality has no such form and stays.
    assertEquals(ConstraintRelational("<=", x, NumLit(1)), csimplifier.visit(not(a)))
    assertEquals(ConstraintRelational(">=", x, y), csimplifier.visit(not(b)))
    assertEquals(not(c), csimplifier.visit(not(c)))
    assertEquals(c, csimplifier.visit(not(not(c))))
  }

  @Test def simplifierDecidesDistinctAndEqualityByIdentifiersAndTypes(): Unit = {
    val z = Id("z", Some(IntType))
    // The identifiers come back reordered as x, y, z. A repeat makes distinctness false, and a
    // single identifier makes it true.
    assertEquals(ConstraintDistinct(List(x, y, z)), csimplifier.visit(ConstraintDistinct(List(z, x, y))))
    assertEquals(F, csimplifier.visit(ConstraintDistinct(List(x, y, x))))
    assertEquals(T, csimplifier.visit(ConstraintDistinct(List(x))))
    assertEquals(c, csimplifier.visit(ConstraintEqs(Set(x, y))))
    assertEquals(F, csimplifier.visit(ConstraintEqs(Set(x, Id("q", Some(BoolType))))))
    assertEquals(T, csimplifier.visit(ConstraintRelational("=", x, x)))
    // An Int identifier against an untyped one, or a Bool against an Int, is decided false, while
    // two untyped sides are left as they are.
    assertEquals(F, csimplifier.visit(ConstraintRelational("=", x, Id("u", None))))
    assertEquals(F, csimplifier.visit(ConstraintRelational(">", Id("q", Some(BoolType)), x)))
    assertEquals(ConstraintRelational("=", Id("u", None), Id("v", None)),
      csimplifier.visit(ConstraintRelational("=", Id("u", None), Id("v", None))))
  }
}
