package funspec.constraint

import funspec.ttype.BoolType
import funspec.assertion.Term

case class ConstraintDistinctTerm(l: List[Term]) extends AbstractConstraint(Some(BoolType)) {

  // Pairwise inequalities: the head differs from every later term of its type, then recurse on
  // the tail; terms of different types never alias, so they are not paired.
  lazy val expand: Set[Constraint] = l match {
    // Three terms give three inequalities (h≠b, h≠c, b≠c); zero or one term gives none.
    case Nil => Set()
    case h::t => {
      t filter (_.getType == h.getType) map { y =>
        ConstraintNot(ConstraintRelational("=", h, y))
      } toSet
    } ++ ConstraintDistinctTerm(t).expand
  }

  override def isTyped = super.isTyped && l.forall(t => t.isTyped)

}
