package funspec.assertion

import funspec.printer.PrettyPrinter
import funspec.ttype.{AssertionType, BoolType, IntType}

/* TERMS ------------------------------------------------------------------------------------------- */

trait Term {
  /** Return the type of the term, if known */
  def getType () : Option[AssertionType]

  /** Whether the term carries its own type */
  def isTyped : Boolean
}

abstract class AbstractTerm (termType : Option[AssertionType]) extends Term {
  def getType () : Option[AssertionType] = termType

  def isTyped : Boolean = termType.isDefined

  /**
   * Case subclasses inherit this rather than generating their own toString.
   */
  override def toString () : String = PrettyPrinter.asString(this)
}

/* VALUES ------------------------------------------------------------------------------------------ */

abstract class Value (valueType : Option[AssertionType]) extends AbstractTerm(valueType)

case class NumLit (num : BigInt) extends Value(Some(IntType))

case class BoolLit (b : Boolean) extends Value(Some(BoolType))

/** The null reference of a given reference type */
case class NullLit (ty : Option[AssertionType]) extends Value(ty)

/** A heap location l<m> */
case class Location (m : Int, ty : Option[AssertionType]) extends Value(ty)

/* IDENTIFIERS ------------------------------------------------------------------------------------- */

abstract class Identifier (idType : Option[AssertionType]) extends AbstractTerm(idType) {
  /** Return the name of the identifier */
  def getName () : String
}

case class Id (name : String, ty : Option[AssertionType]) extends Identifier(ty) {
  def getName () : String = name
}

/** A de Bruijn index standing for a bound identifier */
case class IdIdx (idx : Int) extends Identifier(None) {
  def getName () : String = idx.toString
}

/* COMPOSITE TERMS --------------------------------------------------------------------------------- */

case class Record (l : List[(String, Term)], ty : Option[AssertionType]) extends AbstractTerm(ty)

case class Projection (t : Term, label : String, ty : Option[AssertionType]) extends AbstractTerm(ty)

case class BinaryTerm (op : String, l : Term, r : Term, ty : Option[AssertionType]) extends AbstractTerm(ty)

case class UnaryTerm (op : String, t : Term, ty : Option[AssertionType]) extends AbstractTerm(ty)

/** Folds e into the recursive type ty */
case class Fold (ty : AssertionType, e : Term, tyOpt : Option[AssertionType]) extends AbstractTerm(tyOpt)

/** Unfolds e of the recursive type ty once */
case class Unfold (ty : AssertionType, e : Term, tyOpt : Option[AssertionType]) extends AbstractTerm(tyOpt)
