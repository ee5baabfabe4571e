/*
 * Implicit conversions that turn Constraint trees into SMT formulas, assertion-language Terms and
 * Assertions, and that collapse sets of constraints into one conjunction or disjunction. Each
 * converter recurses on the constraint's structure. Set nodes fold from a true or false seed, and
 * distinct or equality-set nodes are expanded into conjunctions before conversion. The object also
 * builds shared constraint visitors from the term-level visitors imported from AssertionImplicits.
 * A constraint subclass not matched by a converter raises an Exception.
 */
package funspec.implicits

import scala.smt.BoolFormula
import scala.smt.Distinct
import scala.smt.Eqs
import scala.smt.Equality
import scala.smt.Formula
import scala.smt.Not
import scala.smt.Or
import scala.smt.Predicate
import scala.smt.And
import funspec.assertion
import funspec.assertion.Assertion
import funspec.assertion.BinaryTerm
import funspec.assertion.BoolAssertion
import funspec.assertion.BoolLit
import funspec.assertion.Relational
import funspec.assertion.Term
import funspec.assertion.UnaryTerm
import funspec.constraint.BoolConstraint
import funspec.constraint.Constraint
import funspec.constraint.ConstraintAnd
import funspec.constraint.ConstraintAndSet
import funspec.constraint.ConstraintDistinct
import funspec.constraint.ConstraintDistinctTerm
import funspec.constraint.ConstraintEqs
import funspec.constraint.ConstraintNot
import funspec.constraint.ConstraintOr
import funspec.constraint.ConstraintOrSet
import funspec.constraint.ConstraintRelational
import funspec.constraint.visitor.CNFConverter
import funspec.constraint.visitor.ConstraintFreeNames
import funspec.constraint.visitor.ConstraintFreeVariables
import funspec.constraint.visitor.ConstraintMapSubstitution
import funspec.constraint.visitor.ConstraintSimplifier
import funspec.ttype.BoolType

object ConstraintImplicits {
  import funspec.implicits.AssertionImplicits._

  /**
   * Each set element wraps the accumulator on its right, so an empty ConstraintAndSet gives
   * BoolFormula(true) and an empty ConstraintOrSet gives BoolFormula(false); for {a, b} iterated a
   * then b, the AndSet case yields And(b, And(a, true)).
   */
  implicit def Constraint2SMTFormula(value: Constraint): Formula = value match {
    case f: BoolConstraint     => BoolFormula(f.b)
    case f: ConstraintAnd      => And(Constraint2SMTFormula(f.l), Constraint2SMTFormula(f.r))
    case f: ConstraintAndSet   => f.set.foldLeft[Formula](BoolFormula(true))(
      (r, e) => And(Constraint2SMTFormula(e), r)
    )
    case f: ConstraintOr       => new Or(Constraint2SMTFormula(f.l), Constraint2SMTFormula(f.r))
    case f: ConstraintOrSet    => f.set.foldLeft[Formula](BoolFormula(false))(
      (r, e) => new Or(Constraint2SMTFormula(e), r)
    )
    case f: ConstraintNot      => Not(Constraint2SMTFormula(f.f))
    // Both forms are first expanded into a set of same-typed inequalities and then converted as
    // their conjunction.
    case f: ConstraintDistinct => Constraint2SMTFormula(ConstraintAndSet(f.expand()))
    case f: ConstraintDistinctTerm => Constraint2SMTFormula(ConstraintAndSet(f.expand))
    // The equality set is handed to Eqs whole here, whereas the Term and Assertion converters
    // expand it into a conjunction first.
    case f: ConstraintEqs      => Eqs(f.s)
    case f: ConstraintRelational    => {
      f.op match {
        // Only "=" maps to SMT Equality; every other operator string becomes a Predicate named by
        // that string, applied to the two converted terms.
        case "=" => Equality(Term2SMTTerm(f.left), Term2SMTTerm(f.right))
        case _ => Predicate(f.op, List(Term2SMTTerm(f.left), Term2SMTTerm(f.right)))
      }
    }
    case _ => throw new Exception(s"Cannot convert Constraint $value to Formula")
  }

  implicit def ConstraintSet2SMTFormulaSet(value: Set[Constraint]): Set[Formula] = value.map(Constraint2SMTFormula(_))

  /**
   * Object vals initialise in textual order, so cfnv must stay above csimplifier, which reads it;
   * moving it below would pass null.
   */
  val cfnv: ConstraintFreeNames = new ConstraintFreeNames(tfnv)
  val cfvv: ConstraintFreeVariables = new ConstraintFreeVariables(tfvv)
  val csimplifier: ConstraintSimplifier = new ConstraintSimplifier(tsimplifier, cfnv)
  val cmsv: ConstraintMapSubstitution = new ConstraintMapSubstitution(tmsv)
  val cnfConverter: CNFConverter = new CNFConverter

  /**
   * Non-empty sets get no trailing true: {a, b, c} in iteration order becomes ConstraintAnd(c,
   * ConstraintAnd(b, a)); an empty set becomes BoolConstraint(true).
   */
  implicit def ConstraintSet2ConstraintAnd(value: Set[Constraint]): Constraint =
    if (value.isEmpty) BoolConstraint(true)
    else value.tail.foldLeft(value.head)((r, e) => ConstraintAnd(e, r))

  implicit def ConstraintSet2ConstraintAndSet(value: Set[Constraint]): ConstraintAndSet = ConstraintAndSet(value)

  /**
   * Mirrors the conjunction fold: an empty set becomes BoolConstraint(false), and {a, b} becomes
   * ConstraintOr(b, a).
   */
  implicit def ConstraintSet2ConstraintOr(value: Set[Constraint]): Constraint =
    if (value.isEmpty) BoolConstraint(false)
    else value.tail.foldLeft(value.head)((r, e) => ConstraintOr(e, r))

  /**
   * The set is wrapped without folding, so an empty set stays an empty ConstraintOrSet and
   * converts to false later.
   */
  implicit def ConstraintSet2ConstraintOrSet(value: Set[Constraint]): Constraint = ConstraintOrSet(value)

  implicit def Constraint2Term(value: Constraint): Term = {
    // The constraint's own type is read once and becomes the type of the and, or and not nodes;
    // the set folds use Some(BoolType) instead.
    val valueType = value.getType
    value match {
      case c: BoolConstraint => BoolLit(c.b)
      case c: ConstraintAnd =>
        BinaryTerm("and", Constraint2Term(c.l), Constraint2Term(c.r), valueType)
      case c: ConstraintAndSet => c.set.foldLeft[Term](BoolLit(true))(
        (r, e) => BinaryTerm("and", Constraint2Term(e), r, Some(BoolType))
      )
      case c: ConstraintOr =>
        BinaryTerm("or", Constraint2Term(c.l), Constraint2Term(c.r), valueType)
      case c: ConstraintOrSet => c.set.foldLeft[Term](BoolLit(false))(
        (r, e) => BinaryTerm("or", Constraint2Term(e), r, Some(BoolType))
      )
      case c: ConstraintNot => UnaryTerm("not", Constraint2Term(c.f), valueType)
      // Distinct forms and equality sets expand to a set of constraints, which is folded into
      // nested ConstraintAnd and then converted again.
      case c: ConstraintDistinct => Constraint2Term(ConstraintSet2ConstraintAnd(c.expand))
      case c: ConstraintDistinctTerm => Constraint2Term(ConstraintSet2ConstraintAnd(c.expand))
      case c: ConstraintEqs => Constraint2Term(ConstraintSet2ConstraintAnd(c.expand))
      // Relational operands are already Terms, so they pass through unchanged, with the operator
      // string as the node name.
      case c: ConstraintRelational => BinaryTerm(c.op, c.left, c.right, c.getType)
      case _ => throw new Exception(s"Cannot convert Constraint $value to Term")
    }
  }

  implicit def Constraint2Assertion(value: Constraint): Assertion =
    value match {
      case c: BoolConstraint => BoolAssertion(c.b)
      case c: ConstraintAnd => assertion.And(c.l, c.r)
      // the accumulated assertion is passed through its constraint form before being combined
      case c: ConstraintAndSet => c.set.foldLeft[Assertion](BoolAssertion(true))(
        (r, e) => assertion.And(e, Assertion2Constraint(r))
      )
      // The disjunction is built with the Or helper from AssertionImplicits rather than a
      // constructor in the assertion package.
      case c: ConstraintOr => AssertionImplicits.Or(c.l, c.r)
      case c: ConstraintOrSet => c.set.foldLeft[Assertion](BoolAssertion(false))(
        (r, e) => AssertionImplicits.Or(e, Assertion2Constraint(r))
      )
      case c: ConstraintNot => assertion.Not(c.f)
      case c: ConstraintDistinct => Constraint2Assertion(ConstraintSet2ConstraintAnd(c.expand))
      case c: ConstraintDistinctTerm => Constraint2Assertion(ConstraintSet2ConstraintAnd(c.expand))
      case c: ConstraintEqs => Constraint2Assertion(ConstraintSet2ConstraintAnd(c.expand))
      case c: ConstraintRelational => Relational(c.op, c.left, c.right)
      case _ => throw new Exception(s"Cannot convert Constraint $value to Assertion")
    }

}
