/*
 * Exercises the conversions between constraints, terms, assertions and SMT formulas, and the two
 * deciders built on them: the z3-backed SMTSolver and the UnionFindSMT wrapped around it. The
 * fields solver and uf are shared by the tests, and the helpers gt, eq and not build the
 * constraints. Answers are Options, so Some(false) is a decided negative and None means no answer.
 * The later tests cover equality chains, null of one reference type, disequalities carried through
 * equal classes, and disjunctions the decider leaves open.
 */
package funspec.smt

import funspec.assertion._
import funspec.constraint._
import funspec.implicits.AssertionImplicits.{Assertion2Constraint, Term2Constraint}
import funspec.implicits.ConstraintImplicits.{Constraint2Assertion, Constraint2SMTFormula, Constraint2Term}
import funspec.implicits.TypeImplicits.{atysv, Type2SMTType}
import funspec.lts.UnionFindSMT
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test

import scala.{smt => s}

class SolverTest {
  val x = Id("x", Some(IntType))
  val y = Id("y", Some(IntType))
  val z = Id("z", Some(IntType))
  def gt(t: Term, n: Int): Constraint = ConstraintRelational(">", t, NumLit(n))
  def eq(l: Term, r: Term): Constraint = ConstraintRelational("=", l, r)
  def not(c: Constraint): Constraint = ConstraintNot(c)
  /**
   * Built with no arguments, the solver uses its default timeout of 10 and starts one z3 process
   * per query.
   */
  val solver = new s.SMTSolver()
  val uf = new UnionFindSMT(solver)

  @Test def termsAssertionsAndConstraintsConvert(): Unit = {
    val c = ConstraintAnd(gt(x, 1), ConstraintOr(not(eq(x, y)), BoolConstraint(true)))
    val term = Constraint2Term(c)
    // Every connective and comparison becomes a BinaryTerm or UnaryTerm typed bool, for example x
    // > 1 becomes BinaryTerm(">", x, 1, bool).
    assertEquals(BinaryTerm("and", BinaryTerm(">", x, NumLit(1), Some(BoolType)),
      BinaryTerm("or", UnaryTerm("not", BinaryTerm("=", x, y, Some(BoolType)), Some(BoolType)), BoolLit(true), Some(BoolType)), Some(BoolType)), term)
    // Converting the term back yields exactly the original constraint.
    assertEquals(c, Term2Constraint(term))
    val a = Constraint2Assertion(c)
    val (r1, r2) = (Relational(">", x, NumLit(1)), Relational("=", x, y))
    // The disjunction a or b reaches the assertion as not(not a and not b), so its left side not(x
    // = y) appears as Not(Not(r2)).
    assertEquals(And(r1, Not(And(Not(Not(r2)), Not(BoolAssertion(true))))), a)
    assertEquals(ConstraintAnd(gt(x, 1), not(ConstraintAnd(not(not(eq(x, y))), not(BoolConstraint(true))))), Assertion2Constraint(a))
    // distinct(x, y) converts to the same term as not(x = y), the left operand of the or.
    assertEquals(term.asInstanceOf[BinaryTerm].r.asInstanceOf[BinaryTerm].l, Constraint2Term(ConstraintDistinct(List(x, y))))
    // A separating conjunction has no constraint form, so conversion throws with a message
    // starting "Spatial".
    try { Assertion2Constraint(Sep(r1, Emp)); fail() } catch { case e: Exception => assertTrue(e.getMessage.startsWith("Spatial")) }
  }

  @Test def typesAndConstraintsBecomeSMT(): Unit = {
    val rec = RecordType(List(("a", IntType), ("b", BoolType)))
    // A record type becomes a one-constructor datatype whose name spells out its fields, with one
    // selector per field.
    assertEquals(s.DataType("Record<a^Int.b^Bool>", Seq(("mkRecord", Seq(("a", s.IntType), ("b", s.BoolType))))), Type2SMTType(rec))
    // A reference type gets two constructors, null and mkRef with a content field, so null is an
    // ordinary value of the datatype.
    assertEquals(s.DataType("Ref<Int>", Seq(("null", Seq()), ("mkRef", Seq(("content", s.IntType))))), Type2SMTType(RefType(IntType)))
    assertEquals("Fun<Ref<Record<a^Int.b^Bool>>.Int>", Type2SMTType(FunType(List(RefType(rec)), IntType)).asInstanceOf[s.DataType].name)
    val (sx, sy) = (s.Variable("x", Some(s.IntType)), s.Variable("y", Some(s.IntType)))
    assertEquals(s.Or(s.Not(s.Equality(sx, sy)), s.Predicate(">", Seq(sx, s.NumLit(1)))), Constraint2SMTFormula(ConstraintOr(not(eq(x, y)), gt(x, 1))))
    // A one-member ConstraintAndSet still becomes an And with true. distinct over two terms
    // becomes not(x = y) conjoined with true.
    assertEquals(s.And(s.And(s.Not(s.Equality(sx, sy)), s.BoolFormula(true)), s.BoolFormula(true)), Constraint2SMTFormula(ConstraintAndSet(Set(ConstraintDistinct(List(x, y))))))
    // Naturals as a recursive sum: each variant is its own constructor, so zero ends the recursion
    val n = Id("n", Some(RecursiveType("N", SumType(List(("zero", RecordType(Nil)), ("succ", TypeVariable("N")))))))
    // Validity of n = n requires the recursive sum type to be declared as a datatype for the
    // solver.
    assertEquals(Some(true), solver.checkValidTemp(eq(n, n)))
  }

  @Test def solverDecidesConvertedConstraints(): Unit = {
    // x > 1 implies x > 0. The converse fails at x = 1, so the second check is Some(false).
    assertEquals(Some(true), solver.checkValidTemp(Constraint.ConstraintImp(gt(x, 1), gt(x, 0))))
    assertEquals(Some(false), solver.checkValidTemp(Constraint.ConstraintImp(gt(x, 0), gt(x, 1))))
    val rt = RefType(RecordType(List(("a", IntType))))
    val (p, q, nul) = (Id("p", Some(rt)), Id("q", Some(rt)), NullLit(Some(rt)))
    // The set is satisfiable with p non-null and q null.
    assertEquals(Some(s.SMTResult.SAT), solver.checkSatTemp(Set(not(eq(p, nul)), eq(q, nul))))
    // Two values both equal to null are equal, so p ≠ q makes the set unsatisfiable.
    assertEquals(Some(s.SMTResult.UNSAT), solver.checkSatTemp(Set(eq(p, nul), eq(q, nul), not(eq(p, q)))))
    val rec = RecordType(List(("a", IntType), ("b", IntType)))
    val r = Id("r", Some(rec))
    val lit = Record(List(("a", NumLit(2)), ("b", y)), Some(rec))
    // Since r equals the literal, r.b is y, and y > 0 gives r.b > 0. The field r.a is 2, so r.a >
    // 2 is not valid.
    assertEquals(Some(true), solver.checkValidTemp(ConstraintAnd(eq(r, lit), gt(y, 0)) ==> gt(Projection(r, "b", Some(IntType)), 0)))
    assertEquals(Some(false), solver.checkValidTemp(eq(r, lit) ==> gt(Projection(r, "a", Some(IntType)), 2)))
  }

  @Test def unionFindDecidesEqualitiesAndFallsBackToTheSolver(): Unit = {
    // Transitivity gives x = z from x = y and y = z. Knowing only x = y says nothing about z.
    assertEquals(Some(true), uf.checkValidImplication(ConstraintAnd(eq(x, y), eq(y, z)), eq(x, z)))
    assertEquals(Some(false), uf.checkValidImplication(eq(x, y), eq(x, z)))
    assertEquals(Some(true), uf.checkValidImplication(gt(x, 1), gt(x, 0)))
    assertEquals(Some(false), uf.checkValidImplication(gt(x, 0), gt(x, 1)))
    // ConstraintEqs places x, y and z in one class, so z = x holds regardless of the order of the
    // sides.
    assertEquals(Some(true), uf.checkValidImplication(Set[Constraint](ConstraintEqs(Set(x, y, z))), Set(eq(z, x))))
    assertEquals(Some(true), uf.checkValidImplication(Set[Constraint](ConstraintDistinct(List(x, y))), Set(not(eq(y, x)))))
    // Contradictory premises imply any goal, even the unrelated z > 7.
    assertEquals(Some(true), uf.checkValidImplication(Set(eq(x, y), not(eq(x, y))), Set(gt(z, 7))))
    assertEquals(Some(false), uf.checkSatisfiable(Set(eq(x, y), not(eq(y, x)))))
    assertEquals(Some(true), uf.checkSatisfiable(Set(eq(x, y), not(eq(y, z)))))
    // x ≠ x is unsatisfiable on its own, and as a premise it implies y = z.
    assertEquals(Some(false), uf.checkSatisfiable(Set(not(eq(x, x)))))
    assertEquals(Some(true), uf.checkValidImplication(Set(not(eq(x, x))), Set(eq(y, z))))
    // x > 1 and x < 0 involve no equalities, so deciding them needs arithmetic, and they cannot
    // hold together.
    assertEquals(Some(false), uf.checkSatisfiable(Set(gt(x, 1), ConstraintRelational("<", x, NumLit(0)))))
  }

  @Test def unionFindTreatsNullAsOneIdentifierPerType(): Unit = {
    val rt = RefType(IntType)
    val (p, q, nul) = (Id("p", Some(rt)), Id("q", Some(rt)), NullLit(Some(rt)))
    // p = null and null = q yield q = p only if null of type ref int is a single identifier.
    assertEquals(Some(true), uf.checkValidImplication(Set(eq(p, nul), eq(nul, q)), Set(eq(q, p))))
    // p is null and p = q, so q ≠ null contradicts.
    assertEquals(Some(false), uf.checkSatisfiable(Set(eq(p, nul), eq(p, q), not(eq(q, nul)))))
  }

  @Test def unionFindProvesDisequalitiesThroughEqualClasses(): Unit = {
    // x shares y's class and y differs from z, so x differs from z.
    assertEquals(Some(true), uf.checkValidImplication(ConstraintAnd(eq(x, y), not(eq(y, z))), not(eq(x, z))))
    // z = z holds whatever the premise says.
    assertEquals(Some(true), uf.checkValidImplication(Set(eq(x, y)), Set(eq(z, z))))
  }

  @Test def unionFindKeepsUndecidedDisjunctions(): Unit = {
    // Each disjunct on its own implies x > 0.
    assertEquals(Some(true), uf.checkValidImplication(ConstraintOr(gt(x, 1), gt(x, 2)), gt(x, 0)))
    // Neither disjunct follows alone, yet one of them always holds
    assertEquals(Some(true), uf.checkValidImplication(eq(x, y), ConstraintOr(eq(y, z), not(eq(x, z)))))
    // With x ≠ y the first disjunct is false, which leaves x > 5 and so x > 0.
    assertEquals(Some(true), uf.checkValidImplication(ConstraintAnd(ConstraintOr(eq(x, y), gt(x, 5)), not(eq(x, y))), gt(x, 0)))
    // The solver times out on the cubes, so that disjunct stays undecided
    def cube(t: Term) = BinaryTerm("*", t, BinaryTerm("*", t, t, Some(IntType)), Some(IntType))
    val cubes = ConstraintRelational("=", BinaryTerm("+", cube(x), cube(y), Some(IntType)), NumLit(33))
    // This solver has a timeout of 1. The goal z = y follows from the premise y = z alone, so the
    // undecided disjunct does not affect the answer true.
    assertEquals(Some(true), new UnionFindSMT(new s.SMTSolver(1)).checkValidImplication(Set(ConstraintOr(cubes, gt(x, 1)), eq(y, z)), Set(eq(z, y))))
  }
}
