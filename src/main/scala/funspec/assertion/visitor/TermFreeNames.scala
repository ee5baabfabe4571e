package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{FreeNamesVisitor, VisitorException}

/**
 * Names of the identifiers of a term. Terms have no binders, so every name is free; de Bruijn
 * indices stand for bound identifiers and add no name.
 */
class TermFreeNames extends FreeNamesVisitor[Term] {
  override def visit(e: Term, a: Unit = ()): Set[String] = e match {
    case Id(n, _) => Set(n)
    case _: IdIdx | _: Value => Set()
    case Record(l, _) => l.flatMap(f => visit(f._2)).toSet
    case Projection(t, _, _) => visit(t)
    case BinaryTerm(_, l, r, _) => visit(l) ++ visit(r)
    case UnaryTerm(_, t, _) => visit(t)
    case Fold(_, t, _) => visit(t)
    case Unfold(_, t, _) => visit(t)
    case x: AbstractTerm => throw new VisitorException(s"Term $x not supported")
  }
}
