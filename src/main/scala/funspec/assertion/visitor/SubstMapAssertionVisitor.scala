package funspec.assertion.visitor

import funspec.assertion._
import funspec.assertion.visitor.AssertionMapSubstitution.{bind, pointee}
import scalax.visitor.{SubstMapVisitor, VisitorException}

import scala.collection.immutable.Bag

/**
 * Simultaneous substitution keyed by identifiers (the unifier's maps): every free occurrence of a
 * key is replaced by its value, which is not substituted again. Below a binder of x, the entry for
 * x is dropped and x is renamed when a value mentions it (no capture). A dereferenced identifier
 * replaced by a non-identifier turns LetDeref into LetDerefTerm.
 */
class SubstMapAssertionVisitor extends SubstMapVisitor[Assertion, Assertion, Term, Term] {
  private val fn = new TermFreeNames
  private val afn = new AssertionFreeNames
  private val tmsv = new TermMapSubstitution
  private val conf = Bag.configuration.compact[Assertion]

  override def visit(e: Assertion, a: Map[Term, Term]): Assertion = subst(e, a.collect { case (k: Identifier, v) => k.getName -> v })

  /** Replaces the identifiers keyed in a by name */
  private def subst(e: Assertion, a: Map[String, Term]): Assertion = if (a.isEmpty) e else e match {
    case If(c, t, f) => If(tmsv.visit(c, a), subst(t, a), subst(f, a))
    case Let(x, t, b) => val (List(x1), m) = bind(a, List((x, t.getType)), b)(fn, afn); Let(x1, tmsv.visit(t, a), subst(b, m))
    case LetDeref(x, y, b) =>
      val (List(x1), m) = bind(a, List((x, pointee(y))), b)(fn, afn)
      tmsv.visit(y, a) match {
        case i: Identifier => LetDeref(x1, i, subst(b, m))
        case t => LetDerefTerm(x1, t, subst(b, m))
      }
    case LetDerefTerm(x, t, b) => val (List(x1), m) = bind(a, List((x, pointee(t))), b)(fn, afn); LetDerefTerm(x1, tmsv.visit(t, a), subst(b, m))
    case Sep(l, r) => Sep(subst(l, a), subst(r, a))
    case And(l, r) => And(subst(l, a), subst(r, a))
    case SepBag(b) => SepBag[Assertion](Bag(b.toList.map(subst(_, a)): _*)(conf))
    case AndSet(s) => AndSet(s.map(subst(_, a)))
    case Not(b) => Not(subst(b, a))
    case Relational(op, l, r) => Relational(op, tmsv.visit(l, a), tmsv.visit(r, a))
    case v: RecursionVariable => a.get(v.rv) match { case Some(i: Id) => v.copy(rv = i.name) case _ => v }
    case _: BoolAssertion | Emp | _: IndexedRecursionVariable => e
    case r: Recursor =>
      val (x1 :: ps, m) = bind(a, (r.rv, None) :: r.params.map(p => (p._1, Some(p._2))), r.body)(fn, afn)
      r.copy(rv = x1, params = ps.zip(r.params.map(_._2)), body = subst(r.body, m))
    case RecApp(b, args) => RecApp(subst(b, a), args.map(tmsv.visit(_, a)))
    case x: AbstractAssertion => throw new VisitorException(s"Assertion $x not supported")
  }
}
