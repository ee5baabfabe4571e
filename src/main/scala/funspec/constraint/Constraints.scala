package funspec.constraint

import funspec.assertion.{Identifier, Term}
import funspec.printer.PrettyPrinter
import funspec.ttype.{AssertionType, BoolType}

/* CONSTRAINTS ------------------------------------------------------------------------------------- */

trait Constraint {
  /** Return the type of the constraint, if known */
  def getType () : Option[AssertionType]

  /** Whether the constraint carries its own type */
  def isTyped : Boolean
}

abstract class AbstractConstraint (constraintType : Option[AssertionType]) extends Constraint {
  def getType () : Option[AssertionType] = constraintType

  def isTyped : Boolean = constraintType.isDefined

  /**
   * Case subclasses inherit this rather than generating their own toString.
   */
  override def toString () : String = PrettyPrinter.asString(this)
}

case class BoolConstraint (b : Boolean) extends AbstractConstraint(Some(BoolType))

case class ConstraintAnd (l : Constraint, r : Constraint) extends AbstractConstraint(Some(BoolType))

case class ConstraintOr (l : Constraint, r : Constraint) extends AbstractConstraint(Some(BoolType))

case class ConstraintAndSet (set : Set[Constraint]) extends AbstractConstraint(Some(BoolType))

case class ConstraintOrSet (set : Set[Constraint]) extends AbstractConstraint(Some(BoolType))

case class ConstraintNot (f : Constraint) extends AbstractConstraint(Some(BoolType))

case class ConstraintRelational (op : String, left : Term, right : Term) extends AbstractConstraint(Some(BoolType))

/** The identifiers are pairwise different */
case class ConstraintDistinct (l : List[Identifier]) extends AbstractConstraint(Some(BoolType)) {
  /** Pairwise inequalities not (x = y) between identifiers of the same type */
  def expand () : Set[Constraint] = ConstraintDistinctTerm(l).expand
}

/** The identifiers are all equal */
case class ConstraintEqs (s : Set[Identifier]) extends AbstractConstraint(Some(BoolType)) {
  /** Pairwise equalities x = y */
  def expand () : Set[Constraint] =
    s.toList.combinations(2).map(p => ConstraintRelational("=", p.head, p(1)) : Constraint).toSet
}

object Constraint {
  /** a implies b, written as not a or b */
  def ConstraintImp (a : Constraint, b : Constraint) : Constraint = ConstraintOr(ConstraintNot(a), b)

  implicit class ConstraintBuilder (val a : Constraint) extends AnyVal {
    /** a ==> b builds the implication of b by a */
    def ==> (b : Constraint) : Constraint = ConstraintImp(a, b)
  }
}
