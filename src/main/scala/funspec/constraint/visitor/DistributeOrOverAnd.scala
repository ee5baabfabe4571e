/*
 * The second CNF pass rewrites an or over an and into an and of ors, and expands or-sets into
 * nested binary ors.
 */
package funspec.constraint.visitor

import funspec.constraint._
import funspec.implicits.ConstraintImplicits._

class DistributeOrOverAnd() extends AbstractConstraintVisitor {
  override def visit(e: Constraint, a: Unit = ()): Constraint = e match {
    // Both sides are normalised first, so a conjunction produced deep inside either side is
    // caught; for example a or (b and c) becomes (a or b) and (a or c), and each half is visited
    // again.
    case ConstraintOr(cl, cr) =>
      (visit(cl), visit(cr)) match {
        // Distribute disjunction over conjunction
        case (l, ConstraintAnd(rl, rr)) => visit(ConstraintAnd(ConstraintOr(l, rl), ConstraintOr(l, rr)))
        case (ConstraintAnd(ll, lr), r) => visit(ConstraintAnd(ConstraintOr(ll, r), ConstraintOr(lr, r)))

        // Distribute disjunction over conjunction (set version)
        case (l, ConstraintAndSet(rs)) => visit(ConstraintAndSet(rs.map(r => ConstraintOr(l, r))))
        case (ConstraintAndSet(ls), r) => visit(ConstraintAndSet(ls.map(l => ConstraintOr(l, r))))

        // Neither side is a conjunction, so this disjunction is already a clause.
        case (l, r) => ConstraintOr(l, r)
      }
    case ConstraintOrSet(s) =>
      // An empty disjunction is false; a non-empty one is peeled into head or rest, so {a, b} ends
      // as a or (b or false).
      if (s.isEmpty) BoolConstraint(false)
      else visit(ConstraintOr(s.head, ConstraintOrSet(s.tail)))
    case _ => super.visit(e, a)
  }
}
