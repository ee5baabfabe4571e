package funspec.assertion.visitor

import funspec.assertion._
import funspec.implicits.AssertionImplicits._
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
      // The bound term u gets the full map, but the body drops entries for y and entries whose
      // term mentions y free, so the binding is neither replaced nor captured.
      case Let(y, u, in) =>
        /* substitution without variable y */
        val thetaPrime = theta.filter(pair => pair._1 != y && !tfnv.visit(pair._2).contains(y))
        Let(y, tsubst(u), subst(thetaPrime, in))
      case LetDeref(y, z, in) =>
        val nz = tsubst(z)
        val thetaPrime = theta.filter(pair => pair._1 != y && (! tfnv.visit(pair._2).contains(y)))
        LetDerefTerm(y, nz, subst(thetaPrime, in))
      case LetDerefTerm(y, z, in) =>
        val nz = tsubst(z)
        val thetaPrime = theta.filter(pair => pair._1 != y && (! tfnv.visit(pair._2).contains(y)))
        LetDerefTerm(y, nz, subst(thetaPrime, in))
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
      // The body drops entries for x or any parameter name, and entries whose term mentions them
      // free.
      case Recursor(x, l, b, ty, _, _) =>
        val thetaPrime = theta.filter{ pair =>
          val tfn: Set[String] =  tfnv.visit(pair._2)
          pair._1 != x && l.forall(e => e._1 != pair._1) && (!tfn.contains(x)) && l.forall(e => !tfn.contains(e._1)) }
        Recursor(x, l, subst(thetaPrime, b), ty, this, afnv)
      case aa: AbstractAssertion => throw new VisitorException(s"Assertion $aa not supported")
    }
  }
}
