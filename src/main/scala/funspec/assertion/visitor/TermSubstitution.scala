package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{SubstitutionVisitor, VisitorException}

/**
 * Replaces the identifiers named a._1 by the term a._2. Terms have no binders, so nothing is
 * captured.
 */
class TermSubstitution extends SubstitutionVisitor[Term, Term] {
  override def visit(e: Term, a: (String, Term)): Term = e match {
    case i: Id => if (i.name == a._1) a._2 else i
    case _: IdIdx | _: Value => e
    case Record(l, ty) => Record(l.map(f => (f._1, visit(f._2, a))), ty)
    case Projection(t, label, ty) => Projection(visit(t, a), label, ty)
    case BinaryTerm(op, l, r, ty) => BinaryTerm(op, visit(l, a), visit(r, a), ty)
    case UnaryTerm(op, t, ty) => UnaryTerm(op, visit(t, a), ty)
    case Fold(ty, t, tyOpt) => Fold(ty, visit(t, a), tyOpt)
    case Unfold(ty, t, tyOpt) => Unfold(ty, visit(t, a), tyOpt)
    case x: AbstractTerm => throw new VisitorException(s"Term $x not supported")
  }
}
