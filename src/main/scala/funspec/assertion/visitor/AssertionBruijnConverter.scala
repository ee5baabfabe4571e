package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{Visitor, VisitorException}

import scala.collection.immutable.Bag

/**
 * Converts an assertion to de Bruijn form: binder names are erased, bound identifiers become
 * IdIdx(k) and bound recursion variables IndexedRecursionVariable(k), k counting binders outwards
 * from the occurrence. a is the stack of enclosing binder names, innermost first (Nil at the top).
 * A Recursor binds its recursion variable, then its parameters in order.
 */
class AssertionBruijnConverter extends Visitor[Assertion, Assertion, List[String]] {
  private val tv = new TermBruijnConverter
  private val conf = Bag.configuration.compact[Assertion]

  override def visit(e: Assertion, a: List[String]): Assertion = {
    def t(x: Term) = tv.visit(x, a)
    e match {
      case If(c, th, el) => If(t(c), visit(th, a), visit(el, a))
      case Let(x, u, b) => Let("", t(u), visit(b, x :: a))
      case LetDeref(x, y, b) => LetDeref("", t(y).asInstanceOf[Identifier], visit(b, x :: a))
      case LetDerefTerm(x, u, b) => LetDerefTerm("", t(u), visit(b, x :: a))
      case Sep(l, r) => Sep(visit(l, a), visit(r, a))
      case And(l, r) => And(visit(l, a), visit(r, a))
      case SepBag(b) => SepBag[Assertion](Bag(b.toList.map(visit(_, a)): _*)(conf))
      case AndSet(s) => AndSet(s.map(visit(_, a)))
      case Not(b) => Not(visit(b, a))
      case Relational(op, l, r) => Relational(op, t(l), t(r))
      case v: RecursionVariable => val k = a.indexOf(v.rv); if (k >= 0) IndexedRecursionVariable(k) else v
      case r: Recursor =>
        r.copy(rv = "", params = r.params.map(p => ("", p._2)), body = visit(r.body, r.params.map(_._1).reverse ++ (r.rv :: a)))
      case RecApp(b, args) => RecApp(visit(b, a), args.map(t))
      case _: BoolAssertion | Emp | _: IndexedRecursionVariable => e
      case x: AbstractAssertion => throw new VisitorException(s"Assertion $x not supported")
    }
  }
}
