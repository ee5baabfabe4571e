package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{SubstMapVisitor, VisitorException}

import scala.collection.immutable.Bag

/**
 * Simultaneous substitution keyed by identifiers (the unifier's maps): every free occurrence of a
 * key is replaced by its value, which is not substituted again. Below a binder of x, keys and
 * values mentioning x are dropped (no capture). A dereferenced identifier replaced by a
 * non-identifier turns LetDeref into LetDerefTerm.
 */
class SubstMapAssertionVisitor extends SubstMapVisitor[Assertion, Assertion, Term, Term] {
  private val fn = new TermFreeNames
  private val tmsv = new TermMapSubstitution
  private val conf = Bag.configuration.compact[Assertion]

  override def visit(e: Assertion, a: Map[Term, Term]): Assertion = if (a.isEmpty) e else e match {
    case If(c, t, f) => If(term(c, a), visit(t, a), visit(f, a))
    case Let(x, t, b) => Let(x, term(t, a), visit(b, under(a, x)))
    case LetDeref(x, y, b) => term(y, a) match {
      case i: Identifier => LetDeref(x, i, visit(b, under(a, x)))
      case t => LetDerefTerm(x, t, visit(b, under(a, x)))
    }
    case LetDerefTerm(x, t, b) => LetDerefTerm(x, term(t, a), visit(b, under(a, x)))
    case Sep(l, r) => Sep(visit(l, a), visit(r, a))
    case And(l, r) => And(visit(l, a), visit(r, a))
    case SepBag(b) => SepBag[Assertion](Bag(b.toList.map(visit(_, a)): _*)(conf))
    case AndSet(s) => AndSet(s.map(visit(_, a)))
    case Not(b) => Not(visit(b, a))
    case Relational(op, l, r) => Relational(op, term(l, a), term(r, a))
    case _: BoolAssertion | Emp | _: RecursionVariable | _: IndexedRecursionVariable => e
    case r: Recursor => r.copy(body = visit(r.body, (r.rv :: r.params.map(_._1)).foldLeft(a)(under)))
    case RecApp(b, args) => RecApp(visit(b, a), args.map(term(_, a)))
    case x: AbstractAssertion => throw new VisitorException(s"Assertion $x not supported")
  }

  private def under(m: Map[Term, Term], x: String): Map[Term, Term] =
    m.filter(p => !fn.visit(p._1).contains(x) && !fn.visit(p._2).contains(x))

  /** Replaces the identifiers keyed in m through the term substitution, by name */
  private def term(t: Term, m: Map[Term, Term]): Term =
    tmsv.visit(t, m.collect { case (k: Identifier, v) => k.getName -> v })
}
