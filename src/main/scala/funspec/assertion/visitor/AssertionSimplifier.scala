/*
 * Rebuilds an assertion bottom-up, simplifying every term with TermSimplifier and each
 * subassertion before deciding on its parent. A literal produced deep inside can therefore fold
 * away an enclosing If, conjunction or negation. Binders keep their names, and other
 * AbstractAssertion kinds raise VisitorException.
 */
package funspec.assertion.visitor

import funspec.assertion._
import funspec.ttype.BoolType
import scalax.visitor.{Simplifier, VisitorException}

import scala.collection.immutable.Bag

/**
 * Simplifies the terms of an assertion and drops trivial parts: true in conjunctions, Emp in
 * separating conjunctions, conditionals on literal conditions, negated literals and relations
 * between literals. false absorbs both conjunctions.
 */
class AssertionSimplifier extends Simplifier[Assertion] {
  private val tv = new TermSimplifier
  private val conf = Bag.configuration.compact[Assertion]
  /**
   * Used in the backquoted patterns below, which test by equality, so any BoolAssertion(false)
   * matches ff.
   */
  private val (tt, ff) = (BoolAssertion(true), BoolAssertion(false))

  override def visit(e: Assertion, a: Unit = ()): Assertion = e match {
    case If(c, t, f) => tv.visit(c) match {
      case BoolLit(b) => visit(if (b) t else f)
      // Equal simplified branches make the condition irrelevant: If(c, Emp, Emp) gives Emp.
      case sc => val (st, sf) = (visit(t), visit(f)); if (st == sf) st else If(sc, st, sf)
    }
    case Let(x, t, b) => Let(x, tv.visit(t), visit(b))
    case LetDeref(x, y, b) => LetDeref(x, y, visit(b))
    case LetDerefTerm(x, t, b) => LetDerefTerm(x, tv.visit(t), visit(b))
    case Sep(l, r) => (visit(l), visit(r)) match {
      case (`ff`, _) | (_, `ff`) => ff
      case (Emp, y) => y
      case (x, Emp) => x
      case (x, y) => Sep(x, y)
    }
    case And(l, r) => (visit(l), visit(r)) match {
      case (`ff`, _) | (_, `ff`) => ff
      case (`tt`, y) => y
      // Only syntactic duplicates merge: And(p, p) and And(p, true) both give p.
      case (x, y) if x == y || y == tt => x
      case (x, y) => And(x, y)
    }
    // Emp elements are removed before the checks, so an empty result is Emp and SepBag{Emp, a}
    // gives the bare a.
    case SepBag(b) => b.toList.map(visit(_)).filter(_ != Emp) match {
      case l if l.contains(ff) => ff
      case Nil => Emp
      case x :: Nil => x
      case l => SepBag[Assertion](Bag(l: _*)(conf))
    }
    // Simplified elements that become equal merge in the set before true is removed, and an empty
    // set stands for true.
    case AndSet(s) => s.map(visit(_)) - tt match {
      case r if r.contains(ff) => ff
      case r if r.isEmpty => tt
      case r if r.size == 1 => r.head
      case r => AndSet(r)
    }
    case Not(b) => visit(b) match {
      case BoolAssertion(x) => BoolAssertion(!x)
      // Double negation is removed: Not(Not(x)) gives x.
      case Not(x) => x
      case x => Not(x)
    }
    case Relational(op, l, r) =>
      val (sl, sr) = (tv.visit(l), tv.visit(r))
      // The relation is checked as a boolean BinaryTerm; only a literal result replaces it,
      // otherwise the simplified operands are kept.
      tv.visit(BinaryTerm(op, sl, sr, Some(BoolType))) match {
        case BoolLit(b) => BoolAssertion(b)
        case _ => Relational(op, sl, sr)
      }
    case _: BoolAssertion | Emp | _: RecursionVariable | _: IndexedRecursionVariable => e
    // Only the body is simplified; copy keeps the name, parameters and visitors.
    case r: Recursor => r.copy(body = visit(r.body))
    case RecApp(b, args) => RecApp(visit(b), args.map(tv.visit(_)))
    case x: AbstractAssertion => throw new VisitorException(s"Assertion $x not supported")
  }
}
