/*
 * Runs the wrapped term simplifier over a transition's term components only and keeps identifiers
 * as they are, so PointsTo and MatchTrans, which hold only identifiers, come back unchanged.
 */
package funspec.transition.visitor

import funspec.assertion.Term
import funspec.transition._
import scalax.visitor._

/**
 * Simplifier for transition system representations
 *
 * @param tv assertion term simplifier
 */
class TransitionSimplifier(tv: Simplifier[Term]) extends Simplifier[Transition] {

  override def visit(e: Transition, a: Unit = ()): Transition = {
    e match {
      case pt: PointsTo => pt
      case pt: PointsToTerm => PointsToTerm(tv.visit(pt.t), pt.y)
      case et: ExprTrans => ExprTrans(tv.visit(et.e))
      case lt: LetTrans => LetTrans(lt.x, tv.visit(lt.e))
      case mt: MatchTrans => mt
    }
  }
}
