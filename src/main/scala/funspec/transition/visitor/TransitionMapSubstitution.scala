/*
 * Applies a name-to-term substitution to each kind of transition by passing every component
 * through the wrapped term substitution visitor and rebuilding a transition of the same kind.
 * visit just forwards to subst with its arguments swapped.
 */
package funspec.transition.visitor

import funspec.assertion.Term
import funspec.transition._
import scalax.visitor._

/**
 * Map substitution for transition system representations
 * @param tv AssertionTerm Map Substitution visitor that this class builds on
 */
class TransitionMapSubstitution(tv: SubstMapVisitor[Term, Term, String, Term])
  extends SubstMapVisitor[Transition, Transition, String, Term] {

  override def visit(e: Transition, a: Map[String, Term]): Transition = subst(a, e)

  def subst(theta: Map[String, Term], a: Transition): Transition = {
    a match {
      // Identifier slots are cast back after substitution, so a map that sends such a name to a
      // non-identifier term makes the cast throw ClassCastException.
      case pt: PointsTo => PointsTo(tv.visit(pt.x, theta).asInstanceOf[funspec.assertion.Identifier], tv.visit(pt.y, theta).asInstanceOf[funspec.assertion.Identifier])
      case pt: PointsToTerm => PointsToTerm(tv.visit(pt.t, theta), tv.visit(pt.y, theta).asInstanceOf[funspec.assertion.Identifier])
      case et: ExprTrans => ExprTrans(tv.visit(et.e, theta))
      case lt: LetTrans => LetTrans(tv.visit(lt.x, theta).asInstanceOf[funspec.assertion.Identifier], tv.visit(lt.e, theta))
      case mt: MatchTrans => MatchTrans(tv.visit(mt.x, theta).asInstanceOf[funspec.assertion.Identifier], tv.visit(mt.y, theta).asInstanceOf[funspec.assertion.Identifier])
    }
  }

}
