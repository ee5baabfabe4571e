/*
 * Applies the substitution theta to every component of an implementation configuration, giving a
 * new six-part tuple of the same shape with no transformer. Each component is rewritten on its own
 * by the visitor for its kind.
 */
package funspec.lts

import funspec.assertion.{Assertion, Term}
import funspec.constraint.Constraint
import funspec.implicits.AssertionImplicits._
import funspec.implicits.ConstraintImplicits._
import funspec.implicits.TransitionImplicits._
import funspec.transition.PointsToTerm

/*
 *    Transformation corresponding to a program transformation (q f -> q' f')
 *      by applying the given theta to the impl configuration
 *
 * */
class ImplConfigTransformation(config: (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint]),
                               theta: Map[String, Term]) extends Transformation[(List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint]), Nothing] {
  override def from: (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint]) = config

  override def apply: (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint]) = {
    // The cast assumes the transition visitor returns a PointsToTerm for PointsToTerm input;
    // otherwise it throws ClassCastException.
    val far = for (p <- config._1) yield transmsv.visit(p, theta).asInstanceOf[PointsToTerm]
    val fap = amsv.visit(config._2, theta)
    // Mapping over a Set merges constraints that become equal after substitution, so the result
    // can have fewer elements.
    val fadelta = for (p <- config._3) yield cmsv.visit(p, theta)
    val fasigma = for (p <- config._4) yield tmsv.visit(p, theta)
    val faq = amsv.visit(config._5, theta)
    val faphi = for (p <- config._6) yield cmsv.visit(p, theta)
    (far, fap, fadelta, fasigma, faq, faphi)
  }

  override def transformer: Option[Nothing] = None
}
