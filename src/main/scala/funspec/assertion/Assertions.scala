package funspec.assertion

import funspec.printer.PrettyPrinter
import funspec.ttype.{AssertionType, BoolType}
import scalax.visitor.{FreeNamesVisitor, SubstMapVisitor}

import scala.collection.immutable.Bag

/* ASSERTIONS -------------------------------------------------------------------------------------- */

trait Assertion {
  /** Return the type of the assertion, if known */
  def getType () : Option[AssertionType]

  /** Whether the assertion carries its own type */
  def isTyped : Boolean

  /** Whether the assertion speaks about the heap */
  def isSpatial : Boolean
}

abstract class AbstractAssertion (assertionType : Option[AssertionType]) extends Assertion {
  def getType () : Option[AssertionType] = assertionType

  def isTyped : Boolean = assertionType.isDefined

  def isSpatial : Boolean = false

  /**
   * Case subclasses inherit this rather than generating their own toString.
   */
  override def toString () : String = PrettyPrinter.asString(this)
}

case class If (c : Term, t : Assertion, e : Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isSpatial : Boolean = t.isSpatial || e.isSpatial
}

case class Let (x : String, e : Term, a : Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isSpatial : Boolean = a.isSpatial
}

/** Dereference and bind operator, *y = x in a */
case class LetDeref (x : String, y : Identifier, a : Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isSpatial : Boolean = true
}

case class Sep (l : Assertion, r : Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isSpatial : Boolean = l.isSpatial || r.isSpatial
}

case class SepBag[A <: Assertion] (b : Bag[A]) extends AbstractAssertion(Some(BoolType)) {
  override def isSpatial : Boolean = b.exists(_.isSpatial)
}

case class And (l : Assertion, r : Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isSpatial : Boolean = l.isSpatial || r.isSpatial
}

case class AndSet (s : Set[Assertion]) extends AbstractAssertion(Some(BoolType)) {
  override def isSpatial : Boolean = s.exists(_.isSpatial)
}

case class Not (a : Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isSpatial : Boolean = a.isSpatial
}

case class Relational (op : String, l : Term, r : Term) extends AbstractAssertion(Some(BoolType))

case class BoolAssertion (b : Boolean) extends AbstractAssertion(Some(BoolType))

case object Emp extends AbstractAssertion(Some(BoolType)) {
  override def isSpatial : Boolean = true
}

/* RECURSIVE PREDICATES ---------------------------------------------------------------------------- */

/**
 * rec rv(params). body: a recursive predicate whose body refers to itself through the recursion
 * variable rv. The substitution and free names visitors take no part in equality and hashing.
 */
case class Recursor (rv : String, params : List[(String, AssertionType)], body : Assertion, ty : Option[AssertionType],
                     msv : SubstMapVisitor[Assertion, Assertion, String, Term], fnv : FreeNamesVisitor[Assertion])
  extends AbstractAssertion(ty) {

  override def isSpatial : Boolean = body.isSpatial

  /**
   * Unfold once: the parameters are replaced by the arguments, and the free recursion variable by
   * this recursor.
   */
  def apply (args : List[Term]) : Assertion = {
    val unfolded = msv.visit(body, params.map(_._1).zip(args).toMap)
    if (fnv.visit(unfolded).contains(rv)) close(unfolded) else unfolded
  }

  private def close (a : Assertion) : Assertion = a match {
    case RecApp(RecursionVariable(x, _, _), l) if x == rv => RecApp(this, l)
    case RecApp(b, l) => RecApp(close(b), l)
    case If(c, t, e) => If(c, close(t), close(e))
    case Let(x, e, b) => Let(x, e, close(b))
    case LetDeref(x, y, b) => LetDeref(x, y, close(b))
    case LetDerefTerm(x, e, b) => LetDerefTerm(x, e, close(b))
    case Sep(l, r) => Sep(close(l), close(r))
    case SepBag(b) => SepBag[Assertion](Bag(b.toList.map(close) : _*)(Bag.configuration.compact[Assertion]))
    case And(l, r) => And(close(l), close(r))
    case AndSet(s) => AndSet(s.map(close))
    case Not(b) => Not(close(b))
    case r : Recursor if r.rv != rv => r.copy(body = close(r.body))
    case _ => a
  }

  override def equals (o : Any) : Boolean = o match {
    case r : Recursor => (rv, params, body, ty) == ((r.rv, r.params, r.body, r.ty))
    case _ => false
  }

  override def hashCode () : Int = (rv, params, body, ty).hashCode()
}

case class RecApp (a : Assertion, args : List[Term]) extends AbstractAssertion(Some(BoolType)) {
  override def isSpatial : Boolean = true
}

case class RecursionVariable (rv : String, isSpat : Boolean, ty : Option[AssertionType]) extends AbstractAssertion(ty) {
  override def isSpatial : Boolean = isSpat
}

/** A de Bruijn index standing for a bound recursion variable */
case class IndexedRecursionVariable (idx : Int) extends AbstractAssertion(None)

/* SIMILARITY HASHES ------------------------------------------------------------------------------- */

object Assertion {

  /**
   * Hash of the shape of an assertion, ignoring names, types and terms. Alpha conversion and the
   * unifier's substitution of identifiers by terms leave it unchanged, so every pair of
   * assertions the similarity checks can match share a bucket.
   */
  def hashIgnoreFNNT (a : Assertion) : Int = a match {
    case If(_, t, e) => ("if", hashIgnoreFNNT(t), hashIgnoreFNNT(e)).hashCode()
    case Let(_, _, b) => ("let", hashIgnoreFNNT(b)).hashCode()
    case LetDeref(_, _, b) => ("read", hashIgnoreFNNT(b)).hashCode()
    case LetDerefTerm(_, _, b) => ("read", hashIgnoreFNNT(b)).hashCode()
    case Sep(l, r) => ("sep", hashIgnoreFNNT(l), hashIgnoreFNNT(r)).hashCode()
    case SepBag(b) => ("sepbag", b.toList.map(hashIgnoreFNNT).sorted).hashCode()
    case And(l, r) => ("and", hashIgnoreFNNT(l), hashIgnoreFNNT(r)).hashCode()
    case AndSet(s) => ("andset", s.toList.map(hashIgnoreFNNT).sorted).hashCode()
    case Not(b) => ("not", hashIgnoreFNNT(b)).hashCode()
    case Relational(op, _, _) => ("rel", op).hashCode()
    case BoolAssertion(b) => ("bool", b).hashCode()
    case Recursor(_, params, body, _, _, _) => ("rec", params.size, hashIgnoreFNNT(body)).hashCode()
    case RecApp(b, l) => ("app", hashIgnoreFNNT(b), l.size).hashCode()
    case _ : RecursionVariable | _ : IndexedRecursionVariable => "rv".hashCode()
    case _ => a.hashCode()
  }

  /** Combined hash of a pair of assertions */
  def hashIgnoreFNNT (a : Assertion, b : Assertion) : Int = 31 * hashIgnoreFNNT(a) + hashIgnoreFNNT(b)

  /** Hash ignoring free names, so alpha-equivalent assertions share a bucket */
  def hashIgnoreFN (a : Assertion) : Int = hashIgnoreFNNT(a)
}

/** Operations on assertions, imported by the simulators */
object AssertionOps
