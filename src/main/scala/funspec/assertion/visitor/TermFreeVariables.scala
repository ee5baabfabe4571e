/*
 * Walks a term and collects every Id in it as an Identifier, keeping its type; TermFreeNames maps
 * this set to names.
 */
package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{FreeVariablesVisitor, VisitorException}

/**
 * The identifiers of a term, as they occur (with their types).
 */
class TermFreeVariables extends FreeVariablesVisitor[Term, Identifier] {
  override def visit(e: Term, a: Unit = ()): Set[Identifier] = e match {
    case i: Id => Set(i)
    // IdIdx nodes stand for bound identifiers, so they add nothing, just like values.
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
