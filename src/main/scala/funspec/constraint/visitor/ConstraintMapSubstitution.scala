/*
 * Substitutes terms for string-keyed names throughout a constraint tree, rebuilding each
 * connective and handing the two terms of each relational constraint to the supplied term visitor
 * with the same map. ConstraintDistinct, ConstraintDistinctTerm and ConstraintEqs are first
 * expanded into a ConstraintAndSet, so their results lose the compact form. Any other
 * AbstractConstraint raises a VisitorException.
 */
package funspec.constraint.visitor
import funspec.assertion.Term
import funspec.constraint._
import scalax.visitor.{SubstMapVisitor, VisitorException}

class ConstraintMapSubstitution(termVisitor : SubstMapVisitor[Term,Term,String,Term]) extends SubstMapVisitor[Constraint,Constraint,String,Term]{
  override def visit(e : Constraint, a : Map[String,Term]) : Constraint = subst(a, e)

  def subst(theta : Map[String,Term], a : Constraint) : Constraint = { a match {
    // Boolean constants hold no terms, so the same instance is returned.
    case bl : BoolConstraint => bl
    case ConstraintAnd(l, r) => ConstraintAnd(subst(theta,l),subst(theta,r))
    case ConstraintAndSet(set) => ConstraintAndSet(set.map(subst(theta,_)))
    case ConstraintOr(l, r) => ConstraintOr(subst(theta,l),subst(theta,r))
    case ConstraintOrSet(set) => ConstraintOrSet(set.map(subst(theta,_)))
    case ConstraintNot(b) => ConstraintNot(subst(theta,b))
    case cdist @ ConstraintDistinct(_) => subst(theta,ConstraintAndSet(cdist.expand()))
    case cdistt @ ConstraintDistinctTerm(_) => subst(theta,ConstraintAndSet(cdistt.expand))
    case ceqs @ ConstraintEqs(_) => subst(theta,ConstraintAndSet(ceqs.expand()))
    case ConstraintRelational(op,l,r) => ConstraintRelational(op,termVisitor.visit(l,theta), termVisitor.visit(r,theta))
    // This catch-all must stay last, or it would swallow the concrete cases above.
    case ac : AbstractConstraint => throw new VisitorException(s"Constraint ${ac} not supported")
  }}
}
