/*
 * Defines a sealed set of transition cases over terms and identifiers, all printed through the
 * shared pretty printer.
 */
package funspec.transition

import funspec.assertion._
import funspec.printer.PrettyPrinter

sealed trait Transition {
  /**
   * Inherited concrete toString stops case classes generating their own default rendering.
   */
  override def toString() = PrettyPrinter.asString(this)
}
case class ExprTrans(e: Term) extends Transition
case class LetTrans(x: Identifier, e: Term) extends Transition
case class MatchTrans(x: Identifier, y: Identifier) extends Transition
case class PointsTo(x: Identifier, y: Identifier) extends Transition
case class PointsToTerm(t: Term, y: Identifier) extends Transition
