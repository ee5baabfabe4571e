/*
 * Base visitor that rebuilds a constraint tree: and, or and not nodes are rebuilt from visited
 * children, while atomic constraints pass through unchanged. Subclasses override visit for the
 * shapes they rewrite.
 */
package funspec.constraint.visitor

import funspec.constraint._

import scalax.visitor._

abstract class AbstractConstraintVisitor extends Visitor[Constraint, Constraint, Unit] {
  def visit(e: Constraint, a: Unit = ()): Constraint = e match {
    case b: BoolConstraint => b
    // Children go through the dynamically dispatched visit, so a subclass override applies at
    // every depth.
    case x: ConstraintAnd => ConstraintAnd(visit(x.l), visit(x.r))
    case x: ConstraintAndSet => ConstraintAndSet(x.set.map(visit))
    case x: ConstraintOr => ConstraintOr(visit(x.l), visit(x.r))
    case x: ConstraintOrSet => ConstraintOrSet(x.set.map(visit))
    case x: ConstraintNot => ConstraintNot(visit(x.f))
    case d: ConstraintDistinct => d
    case d: ConstraintDistinctTerm => d
    case e: ConstraintEqs => e
    case r: ConstraintRelational => r
    // Any other constraint kind is rejected rather than passed through.
    case a: AbstractConstraint => throw new VisitorException(s"Constraint $a not supported")
  }
}
