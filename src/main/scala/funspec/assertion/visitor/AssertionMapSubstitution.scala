package funspec.assertion.visitor

import funspec.assertion._
import funspec.assertion.visitor.AssertionMapSubstitution.{bind, pointee}
import funspec.implicits.AssertionImplicits._
import funspec.ttype.{AssertionType, RefType}
import scala.collection.immutable.Bag
import scalax.visitor.{FreeNamesVisitor, SubstMapVisitor, VisitorException}

class AssertionMapSubstitution(tv: SubstMapVisitor[Term, Term, String, Term], afnv: FreeNamesVisitor[Assertion])
  (implicit tfnv: FreeNamesVisitor[Term])
  extends SubstMapVisitor[Assertion, Assertion, String, Term] {
  def visit(e: Assertion, a: Map[String, Term]): Assertion = subst(a, e)

  protected def subst(theta: Map[String, Term], a: Assertion): Assertion = {
    def tsubst(t: Term) = tv.visit(t, theta)
    // An empty map returns the same instance without walking it.
    if (theta.isEmpty) a
    else a match {
      case b: BoolAssertion => b
      case If(cond, a1, a2) => If(tsubst(cond), subst(theta, a1), subst(theta, a2))
      // The bound term u gets the full map; the body drops the entry for y, and y is renamed when
      // a term of the map mentions it, so the binding is neither replaced nor captured.
      case Let(y, u, in) =>
        val (List(y1), thetaPrime) = bind(theta, List((y, u.getType)), in)(tfnv, afnv)
        Let(y1, tsubst(u), subst(thetaPrime, in))
      case LetDeref(y, z, in) =>
        val nz = tsubst(z)
        val (List(y1), thetaPrime) = bind(theta, List((y, pointee(z))), in)(tfnv, afnv)
        LetDerefTerm(y1, nz, subst(thetaPrime, in))
      case LetDerefTerm(y, z, in) =>
        val nz = tsubst(z)
        val (List(y1), thetaPrime) = bind(theta, List((y, pointee(z))), in)(tfnv, afnv)
        LetDerefTerm(y1, nz, subst(thetaPrime, in))
      case Sep(l, r) => Sep(subst(theta, l), subst(theta, r))
      case And(l, r) => And(subst(theta, l), subst(theta, r))
      case SepBag(b) =>
        val bagm = b.map(x => subst(theta, x))
        SepBag[Assertion](Bag() ++ bagm)
      case AndSet(s) =>
        // Members that become equal after substitution merge in the set.
        AndSet(s.map(x => subst(theta, x)))
      case Not(b) => Not(subst(theta, b))
      case Emp => Emp
      case Relational(op, l, r) => Relational(op, tsubst(l), tsubst(r))
      case RecApp(b, l) => RecApp(subst(theta, b), l.map(tsubst))
      // Renamed only when mapped to an Id; any other term leaves it as is.
      case v@RecursionVariable(x, _, _) =>
        theta.get(x) match {
          case None => v
          case Some(tid: Id) => RecursionVariable(tid.name, v.isSpat, v.getType)
          case Some(_) => v
        }
      // The body drops entries for x or any parameter name, and x or a parameter is renamed when a
      // term of the map mentions it.
      case Recursor(x, l, b, ty, _, _) =>
        val (x1 :: ps, thetaPrime) = bind(theta, (x, None) :: l.map(e => (e._1, Some(e._2))), b)(tfnv, afnv)
        Recursor(x1, ps.zip(l.map(_._2)), subst(thetaPrime, b), ty, this, afnv)
      case aa: AbstractAssertion => throw new VisitorException(s"Assertion $aa not supported")
    }
  }
}

object AssertionMapSubstitution {
  /**
   * The map for a body under binders bs (name and type): their own entries are dropped, and a
   * binder that a term of the map mentions, for a name free in the body, is renamed to a name free
   * in neither the body nor the map's terms, so nothing is captured. Gives the binders' names.
   */
  def bind(theta: Map[String, Term], bs: List[(String, Option[AssertionType])], body: Assertion)
          (tfnv: FreeNamesVisitor[Term], afnv: FreeNamesVisitor[Assertion]): (List[String], Map[String, Term]) = {
    val rest = theta -- bs.map(_._1)
    val fn = afnv.visit(body)
    val captured = rest.filterKeys(fn).values.flatMap(tfnv.visit(_)).toSet
    val used = fn ++ rest.values.flatMap(tfnv.visit(_)) ++ bs.map(_._1)
    bs.foldLeft((List[String](), rest)) { case ((ys, m), (y, ty)) =>
      if (!captured(y)) (ys :+ y, m)
      else {
        val y1 = Iterator.from(0).map(y + _).find(n => !used(n) && !ys.contains(n)).get
        (ys :+ y1, m + (y -> Id(y1, ty)))
      }
    }
  }

  /** The type of the cell that t points to, if t has a reference type */
  def pointee(t: Term): Option[AssertionType] = t.getType.map(_.getRefinedType).collect { case RefType(c) => c }
}
