/*
 * Gathers a constraint's free identifiers the same way: logical nodes are walked recursively and
 * their results unioned, while term leaves go to the supplied term visitor.
 */
package funspec.constraint.visitor

import funspec.assertion.{Identifier, Term}
import funspec.constraint._
import scalax.visitor.{FreeVariablesVisitor, VisitorException}

class ConstraintFreeVariables(tv: FreeVariablesVisitor[Term,Identifier]) extends FreeVariablesVisitor[Constraint,Identifier] {
  override def visit(e: Constraint, a: Unit): Set[Identifier] = e match {
    case BoolConstraint(_) => Set()
    case ConstraintAnd(l, r) => visit(l) ++ visit(r)
    case ConstraintAndSet(s) => s.flatMap(visit)
    case ConstraintOr(l, r) => visit(l) ++ visit(r)
    case ConstraintOrSet(s) => s.flatMap(visit)
    case ConstraintNot(f) => visit(f)
    // Both distinct forms end in toSet, so a term repeated in the collection contributes its
    // identifiers only once.
    case ConstraintDistinct(l) => l.flatMap(tv.visit).toSet
    case ConstraintDistinctTerm(terms) => terms.flatMap(tv.visit).toSet
    case ConstraintEqs(s) => s.flatMap(tv.visit)
    case ConstraintRelational(_, left, right) => tv.visit(left) ++ tv.visit(right) 
    case c: AbstractConstraint =>
      throw new VisitorException(s"Constraint $c not supported")
  }
}
