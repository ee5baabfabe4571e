package funspec.transition.visitor

import funspec.assertion.{Identifier, Term}
import funspec.transition._
import scalax.visitor._

/**
 * Free variables for transition system representations
 * @param tv assertion term free variables finder
 */
class TransitionFreeVariables(tv: FreeVariablesVisitor[Term, Identifier]) extends FreeVariablesVisitor[Transition, Identifier] {

  /**
   * Identifiers held directly by a transition are returned as they are, and term parts go through
   * tv. An unlisted Transition subclass throws MatchError.
   */
  override def visit(e: Transition, a: Unit = ()): Set[Identifier] = {
    e match {
      case pt: PointsTo => Set(pt.x, pt.y)
      case pt: PointsToTerm => tv.visit(pt.t) + pt.y
      case et: ExprTrans => tv.visit(et.e)
      case lt: LetTrans => tv.visit(lt.e) + lt.x
      case mt: MatchTrans => Set(mt.x, mt.y)
    }
  }
}
