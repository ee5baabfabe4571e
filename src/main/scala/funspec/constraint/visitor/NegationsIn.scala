/*
 * The first CNF pass pushes each negation down towards atoms using De Morgan's laws and
 * double-negation removal.
 */
package funspec.constraint.visitor

import funspec.constraint._
import funspec.implicits.ConstraintImplicits._

class NegationsIn extends AbstractConstraintVisitor {
  override def visit(e: Constraint, a: Unit = ()): Constraint = e match {
    // The operand is normalised before matching; each rewrite is visited again so the new
    // negations keep moving inward.
    case ConstraintNot(f) => visit(f) match {
      case BoolConstraint(b) => BoolConstraint(!b)
      case ConstraintAnd(l, r) => visit(ConstraintOr(ConstraintNot(l), ConstraintNot(r)))
      case ConstraintAndSet(conj) => visit(ConstraintOrSet(conj.map(ConstraintNot(_))))
      case ConstraintOr(l, r) => visit(ConstraintAnd(ConstraintNot(l), ConstraintNot(r)))
      case ConstraintOrSet(disj) => visit(ConstraintAndSet(disj.map(ConstraintNot(_))))
      case ConstraintNot(nf) => visit(nf)
      // Eqs and distinct constraints are expanded into a conjunction of their parts, which is then
      // negated as an and.
      case eqs: ConstraintEqs => visit(ConstraintNot(ConstraintAndSet(eqs.expand)))
      case dis: ConstraintDistinct => visit(ConstraintNot(ConstraintAndSet(dis.expand)))
      // Only an atom is left here, so the negation stays directly above it.
      case f => ConstraintNot(f)
    }
    case _ => super.visit(e, a)
  }
}
