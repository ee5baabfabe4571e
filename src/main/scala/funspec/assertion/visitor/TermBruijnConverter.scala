package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{Visitor, VisitorException}

/**
 * Replaces the identifiers bound by an enclosing binder with de Bruijn indices. a is the stack of
 * enclosing binder names, innermost first; an identifier named a(k) becomes IdIdx(k).
 */
class TermBruijnConverter extends Visitor[Term, Term, List[String]] {
  override def visit(e: Term, a: List[String]): Term = e match {
    case i: Id => val k = a.indexOf(i.name); if (k >= 0) IdIdx(k) else i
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
