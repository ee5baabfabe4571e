/*
 * Collects the Identifier values that tv finds in each term of a constraint, walking and, or and
 * not nodes recursively and unioning the sets. It mirrors the String-based name collector but
 * keeps full identifiers. Boolean constants yield an empty set.
 */
package funspec.constraint.visitor

import funspec.assertion.Identifier
import funspec.assertion.Term
import funspec.constraint._
import scalax.visitor._

class ConstraintBoundVariables(tv: BoundVariablesVisitor[Term, Identifier]) extends BoundVariablesVisitor[Constraint, Identifier] {

  override def visit(e: Constraint, a: Unit = ()): Set[Identifier] = e match {
    case _: BoolConstraint                => Set.empty[Identifier]
    case ConstraintAnd(l, r)              => visit(l) ++ visit(r)
    case ConstraintAndSet(set)            => set.flatMap(visit(_))
    case ConstraintOr(l, r)               => visit(l) ++ visit(r)
    case ConstraintOrSet(set)             => set.flatMap(visit(_))
    case ConstraintNot(f)                 => visit(f)
    case ConstraintDistinct(l)            => l.flatMap(tv.visit(_)).toSet
    case c: ConstraintDistinctTerm        => c.l.flatMap(tv.visit(_)).toSet
    // s must already be a set here, since flatMap returns the declared Set result without a toSet
    // conversion.
    case ConstraintEqs(s)                 => s.flatMap(tv.visit(_))
    case ConstraintRelational(_, l, r) => tv.visit(l) ++ tv.visit(r)
    // Other constraint kinds are not silently skipped; they fail with VisitorException.
    case c: AbstractConstraint            => throw new VisitorException(s"Constraint $c not supported")
  }
}
