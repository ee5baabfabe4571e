/*
 * Replaces identifiers by terms from a name-keyed map, rebuilding each compound term with its type
 * annotation kept; visit only forwards to subst.
 */
package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{SubstMapVisitor, VisitorException}

class TermMapSubstitution extends SubstMapVisitor[Term, Term, String, Term] {

  def visit(e: Term, a: Map[String, Term]) =
    subst(a, e)

  def subst(theta: Map[String, Term], t2: Term): Term = {
    t2 match {
      case c: Value =>
        c
      case Record(ls, ty) =>
        Record(ls map { e => (e._1, subst(theta, e._2)) }, ty)
      case Projection(r, l, ty) =>
        Projection(subst(theta, r), l, ty)
      case BinaryTerm(op, l, r, ty) =>
        BinaryTerm(op, subst(theta, l), subst(theta, r), ty)
      case UnaryTerm(op, t, ty) =>
        UnaryTerm(op, subst(theta, t), ty)
      case t: Identifier =>
        theta.get(t.getName) match {
          case None => t
          // The replacement is not substituted again, so with x mapped to y and y to z, x becomes
          // y.
          case Some(t) => t
        }
      case Fold(ty, t, tyOpt) =>
        Fold(ty, subst(theta, t), tyOpt)
      case Unfold(ty, t, tyOpt) =>
        Unfold(ty, subst(theta, t), tyOpt)
      // This catch-all must stay after the specific cases, or it would reject supported terms.
      case x: AbstractTerm =>
        throw new VisitorException(s"Term $x not supported")
    }
  }
}
