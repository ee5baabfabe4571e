package funspec.transition.visitor

import funspec.assertion.Term
import funspec.transition._
import scalax.visitor._

/**
 * Free names for transition system representations
 * @param tv assertion term free names finder
 */
class TransitionFreeNames(tv: FreeNamesVisitor[Term]) extends FreeNamesVisitor[Transition] {

  /**
   * Identifiers held directly by a transition add their names, and term parts go through tv. An
   * unlisted Transition subclass throws MatchError.
   */
  override def visit(e: Transition, a: Unit = ()): Set[String] = {
    e match {
      case pt: PointsTo => Set(pt.x.getName, pt.y.getName)
      case pt: PointsToTerm => tv.visit(pt.t) + pt.y.getName
      case et: ExprTrans => tv.visit(et.e)
      case lt: LetTrans => tv.visit(lt.e) + lt.x.getName
      case mt: MatchTrans => Set(mt.x.getName, mt.y.getName)
    }
  }
}
