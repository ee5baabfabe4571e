/*
 * Makes transition visitors and a compact Bag setting for transitions implicitly available; each
 * visitor wraps a value taken from scope through the AssertionImplicits import.
 */
package funspec.implicits

import funspec.transition.visitor.{TransitionSimplifier, TransitionFreeNames, TransitionFreeVariables}

import scala.collection.immutable.{Bag}

object TransitionImplicits {
  import AssertionImplicits._

  /**
   * Compact configuration stores equal transitions as one entry with a count rather than as
   * separate copies.
   */
  implicit val transitionBagConf = Bag.configuration.compact[funspec.transition.Transition]

  implicit val transfnv = new TransitionFreeNames(tfnv)
  implicit val transfvv = new TransitionFreeVariables(tfvv)
  implicit val transsimplifier = new TransitionSimplifier(tsimplifier)
  implicit val transmsv = new funspec.transition.visitor.TransitionMapSubstitution(tmsv)
}
