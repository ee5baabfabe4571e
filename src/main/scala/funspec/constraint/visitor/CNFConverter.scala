/*
 * Converts a constraint to conjunctive normal form in two passes: negations are pushed inward
 * first, then disjunctions are distributed over conjunctions.
 */
package funspec.constraint.visitor

import funspec.constraint._
import funspec.implicits.ConstraintImplicits._

import scalax.visitor._

/**
  * Converter from constraints to conjunctive normal form
  */
class CNFConverter extends Visitor[Constraint, Constraint, Unit] {
  import CNFConverter._

  override def visit(e: Constraint, a: Unit = ()) = {
    // The order matters because distribution only sees and and or nodes, so not(a and b) must
    // first become not a or not b.
    distrVisitor.visit(negInVisitor.visit(e))
  }

  /**
   * Flattens nested binary ands into a set of clauses.
   */
  def toSet(cnfe: Constraint): Set[Constraint] = cnfe match {
    case ConstraintAnd(l, r) => toSet(l) ++ toSet(r)
    case x => Set(x)
  }
}

object CNFConverter {
  val negInVisitor = new NegationsIn
  val distrVisitor = new DistributeOrOverAnd
}
