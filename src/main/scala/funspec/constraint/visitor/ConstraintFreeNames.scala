/*
 * Collects the names occurring free in a constraint by recursing through its logical nodes and
 * passing every term leaf to the given term visitor, so that visitor alone decides what counts as
 * a name.
 */
package funspec.constraint.visitor

import funspec.assertion.Term
import funspec.constraint._
import scalax.visitor.{FreeNamesVisitor, VisitorException}

class ConstraintFreeNames(tv: FreeNamesVisitor[Term]) extends FreeNamesVisitor[Constraint] {
  override def visit(e: Constraint, a: Unit): Set[String] = e match {
    case BoolConstraint(_) => Set()
    case ConstraintAnd(l, r) => visit(l) ++ visit(r)
    case ConstraintAndSet(s) => s.flatMap(visit)
    case ConstraintOr(l, r) => visit(l) ++ visit(r)
    case ConstraintOrSet(s) => s.flatMap(visit)
    case ConstraintNot(f) => visit(f)
    case ConstraintDistinct(l) => l.flatMap(tv.visit).toSet
    case ConstraintDistinctTerm(terms) => terms.flatMap(tv.visit).toSet
    case ConstraintEqs(s) => s.flatMap(tv.visit)
    case ConstraintRelational(_, left, right) => tv.visit(left) ++ tv.visit(right) 
    // Any other constraint kind raises an error instead of yielding an empty set, which would
    // silently drop its names.
    case c: AbstractConstraint =>
      throw new VisitorException(s"Constraint $c not supported")
  }
}
