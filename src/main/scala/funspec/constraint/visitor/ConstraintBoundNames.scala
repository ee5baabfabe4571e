/*
 * Gathers every String that the term visitor tv reports for the terms inside a constraint tree,
 * recursing through and, or and not nodes and merging results as sets, so repeated names appear
 * once. Boolean constants contribute nothing.
 */
package funspec.constraint.visitor

import funspec.assertion.Term
import funspec.constraint._
import scalax.visitor._

class ConstraintBoundNames(tv: BoundNamesVisitor[Term]) extends BoundNamesVisitor[Constraint] {

  override def visit(e: Constraint, a: Unit = ()): Set[String] = e match {
    case _: BoolConstraint              => Set.empty[String]
    case ConstraintAnd(l, r)            => visit(l) ++ visit(r)
    case ConstraintAndSet(set)          => set.flatMap(visit(_))
    case ConstraintOr(l, r)             => visit(l) ++ visit(r)
    case ConstraintOrSet(set)           => set.flatMap(visit(_))
    case ConstraintNot(f)               => visit(f)
    // The distinct list may repeat terms, so results are collected per term and then collapsed
    // with toSet.
    case ConstraintDistinct(l)          => l.flatMap(tv.visit(_)).toSet
    case c: ConstraintDistinctTerm      => c.l.flatMap(tv.visit(_)).toSet
    case ConstraintEqs(s)               => s.flatMap(tv.visit(_))
    case ConstraintRelational(_, l, r) =>
      tv.visit(l) ++ tv.visit(r)
    // This catch-all must stay after the specific cases; any other constraint kind raises
    // VisitorException rather than returning an empty set.
    case c: AbstractConstraint          => throw new VisitorException(s"Constraint $c not supported")
  }

}
