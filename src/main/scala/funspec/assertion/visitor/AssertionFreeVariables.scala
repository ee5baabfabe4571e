/*
 * Collects the free identifiers of an assertion as a set, taking those of its terms from
 * TermFreeVariables and merging the results of the parts. Each binder removes its names from its
 * body's result only, so a name used in the binder's own term stays free. Recursion variables add
 * nothing here, and other AbstractAssertion kinds raise VisitorException.
 */
package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{FreeVariablesVisitor, VisitorException}

/**
 * Free identifiers of an assertion, with their types: those not bound by Let, LetDeref,
 * LetDerefTerm or by the parameters of a Recursor.
 */
class AssertionFreeVariables extends FreeVariablesVisitor[Assertion, Identifier] {
  private val tv = new TermFreeVariables

  override def visit(e: Assertion, a: Unit = ()): Set[Identifier] = e match {
    case If(c, t, f) => tv.visit(c) ++ visit(t) ++ visit(f)
    // Filtering is by name alone, so a bound x hides free identifiers named x of any type.
    case Let(x, t, b) => tv.visit(t) ++ visit(b).filter(_.getName != x)
    case LetDeref(x, y, b) => tv.visit(y) ++ visit(b).filter(_.getName != x)
    case LetDerefTerm(x, t, b) => tv.visit(t) ++ visit(b).filter(_.getName != x)
    case Sep(l, r) => visit(l) ++ visit(r)
    case And(l, r) => visit(l) ++ visit(r)
    case SepBag(b) => b.toList.flatMap(visit(_)).toSet
    case AndSet(s) => s.flatMap(visit(_))
    case Not(b) => visit(b)
    case Relational(_, l, r) => tv.visit(l) ++ tv.visit(r)
    case _: BoolAssertion | Emp | _: RecursionVariable | _: IndexedRecursionVariable => Set()
    case Recursor(rv, params, body, _, _, _) =>
      // The recursion variable's name is removed along with the parameter names.
      visit(body).filter(i => i.getName != rv && !params.exists(_._1 == i.getName))
    case RecApp(b, args) => visit(b) ++ args.flatMap(tv.visit(_))
    case x: AbstractAssertion => throw new VisitorException(s"Assertion $x not supported")
  }
}
