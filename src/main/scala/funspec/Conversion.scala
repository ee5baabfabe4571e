package funspec

import funspec.assertion._
import funspec.assertion.visitor.{AssertionFreeNames, TermFreeVariables, TermMapSubstitution}
import scalax.visitor.VisitorException

import scala.collection.immutable.Bag

/**
 * Alpha conversion of assertions.
 */
object Conversion {
  private val fn = new AssertionFreeNames
  private val tfvv = new TermFreeVariables
  private val tmsv = new TermMapSubstitution
  private val conf = Bag.configuration.compact[Assertion]

  /**
   * Renames the bound names of all the assertions (Let, LetDeref and LetDerefTerm variables,
   * Recursor variables and parameters) jointly to canonical names: a binder with k binders above it
   * gets prefix + k, where the prefix ("_b", lengthened with leading underscores if needed) starts
   * no free name of any input. Alpha-equivalent inputs thus become equal, whatever the order of
   * SepBag and AndSet elements. Free identifiers and all types are kept. Results are in input order.
   */
  def alpha(as: Assertion*): Seq[Assertion] = {
    val free = as.flatMap(fn.visit(_))
    val prefix = Iterator.iterate("_b")("_" + _).find(p => !free.exists(_.startsWith(p))).get
    as.toVector.map(rename(_, prefix, 0, Map()))
  }

  /** Seq form of alpha; the implicit only keeps the two forms apart after erasure */
  def alpha[A <: Assertion, B >: Assertion](as: Seq[A])(implicit d: DummyImplicit): Seq[B] = alpha(as: _*)

  private def rename(a: Assertion, p: String, d: Int, m: Map[String, String]): Assertion = {
    def t(x: Term) = term(x, m)
    def r(x: Assertion) = rename(x, p, d, m)
    def under(x: String, b: Assertion) = rename(b, p, d + 1, m + (x -> (p + d)))
    a match {
      case If(c, th, el) => If(t(c), r(th), r(el))
      case Let(x, u, b) => Let(p + d, t(u), under(x, b))
      case LetDeref(x, y, b) => LetDeref(p + d, t(y).asInstanceOf[Identifier], under(x, b))
      case LetDerefTerm(x, u, b) => LetDerefTerm(p + d, t(u), under(x, b))
      case Sep(l, rr) => Sep(r(l), r(rr))
      case And(l, rr) => And(r(l), r(rr))
      case SepBag(b) => SepBag[Assertion](Bag(b.toList.map(r): _*)(conf))
      case AndSet(s) => AndSet(s.map(r))
      case Not(b) => Not(r(b))
      case Relational(op, l, rr) => Relational(op, t(l), t(rr))
      case v: RecursionVariable => v.copy(rv = m.getOrElse(v.rv, v.rv))
      case rec: Recursor =>
        val names = (rec.rv :: rec.params.map(_._1)).zipWithIndex.map(q => (q._1, p + (d + q._2)))
        rec.copy(rv = p + d, params = rec.params.zip(names.tail).map(q => (q._2._2, q._1._2)),
          body = rename(rec.body, p, d + names.size, m ++ names))
      case RecApp(b, args) => RecApp(r(b), args.map(t))
      case _: BoolAssertion | Emp | _: IndexedRecursionVariable => a
      case x: AbstractAssertion => throw new VisitorException(s"Assertion $x not supported")
    }
  }

  /** Renames the identifiers of t named in m, keeping their types */
  private def term(t: Term, m: Map[String, String]): Term =
    tmsv.visit(t, tfvv.visit(t).collect { case i: Id if m.contains(i.name) => i.name -> (Id(m(i.name), i.ty): Term) }.toMap)
}
