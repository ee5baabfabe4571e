package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{Visitor, VisitorException}

/**
 * Bound names of an assertion in the order their binders are met (outer first, left to right),
 * with repetitions. Deliberately not a BoundNamesVisitor, so that it is not a second implicit
 * candidate. Terms have no binders.
 */
class AssertionBoundNamesList extends Visitor[Assertion, List[String], Unit] {
  override def visit(e: Assertion, a: Unit = ()): List[String] = e match {
    case If(_, t, f) => visit(t) ++ visit(f)
    case Let(x, _, b) => x :: visit(b)
    case LetDeref(x, _, b) => x :: visit(b)
    case LetDerefTerm(x, _, b) => x :: visit(b)
    case Sep(l, r) => visit(l) ++ visit(r)
    case And(l, r) => visit(l) ++ visit(r)
    case SepBag(b) => b.toList.flatMap(visit(_))
    case AndSet(s) => s.toList.flatMap(visit(_))
    case Not(b) => visit(b)
    case _: Relational | _: BoolAssertion | Emp | _: RecursionVariable | _: IndexedRecursionVariable => Nil
    case Recursor(rv, params, body, _, _, _) => rv :: params.map(_._1) ++ visit(body)
    case RecApp(b, _) => visit(b)
    case x: AbstractAssertion => throw new VisitorException(s"Assertion $x not supported")
  }
}
