package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{FreeNamesVisitor, VisitorException}

/**
 * Free names of an assertion: free identifiers and free recursion variables. Let, LetDeref and
 * LetDerefTerm bind x in their body; a Recursor binds its recursion variable and its parameters.
 */
class AssertionFreeNames extends FreeNamesVisitor[Assertion] {
  private val tv = new TermFreeNames

  override def visit(e: Assertion, a: Unit = ()): Set[String] = e match {
    case If(c, t, f) => tv.visit(c) ++ visit(t) ++ visit(f)
    case Let(x, t, b) => tv.visit(t) ++ (visit(b) - x)
    case LetDeref(x, y, b) => tv.visit(y) ++ (visit(b) - x)
    case LetDerefTerm(x, t, b) => tv.visit(t) ++ (visit(b) - x)
    case Sep(l, r) => visit(l) ++ visit(r)
    case And(l, r) => visit(l) ++ visit(r)
    case SepBag(b) => b.toList.flatMap(visit(_)).toSet
    case AndSet(s) => s.flatMap(visit(_))
    case Not(b) => visit(b)
    case Relational(_, l, r) => tv.visit(l) ++ tv.visit(r)
    case _: BoolAssertion | Emp | _: IndexedRecursionVariable => Set()
    case RecursionVariable(rv, _, _) => Set(rv)
    case Recursor(rv, params, body, _, _, _) => visit(body) - rv -- params.map(_._1)
    case RecApp(b, args) => visit(b) ++ args.flatMap(tv.visit(_))
    case x: AbstractAssertion => throw new VisitorException(s"Assertion $x not supported")
  }
}
