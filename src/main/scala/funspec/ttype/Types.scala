package funspec.ttype

import funspec.printer.PrettyPrinter
import scalax.util.{TypeVariable => ATypeVariable}
import scalax.ttype._
import scalax.visitor.SubstitutionVisitor

import scala.collection.mutable

import funspec.implicits.TypeImplicits

////////////////////////////////////////////////////////////////////////////////////////////////////
/* TYPING ---------------------------------------------------------------------------------------- */

sealed trait AssertionType extends Type {
  /** Return this type or the encapsulated type for refinement types */
  def getRefinedType () : AssertionType

  override def toString () : String = {
    PrettyPrinter.asString(this)
  }
}

/* ATOMIC TYPES ------------------------------------------------------------------------------------ */

abstract class AbstractType extends AssertionType {
  /** Return this type */
  def getRefinedType () : AssertionType = this
}

case object IntType extends AbstractType {
  def isBaseType () : Boolean = true
}

case object BoolType extends AbstractType {
  def isBaseType () : Boolean = true
}

case class TypeVariable (tv : String) extends AbstractType with ATypeVariable {
  def isBaseType () : Boolean = false

  /** Return the name of the type variable */
  override
  def getName () : String = tv
}

/* COMPOSITE TYPES --------------------------------------------------------------------------------- */

case class RefType (t : AssertionType) extends AbstractType {
  def isBaseType () : Boolean = false
}

case class FunType (ps: List[AssertionType], ret: AssertionType) extends AbstractType {
  def isBaseType () : Boolean = false
}

case class RecordType (l : List[(String,AssertionType)]) extends AbstractType {
  def isBaseType () : Boolean = false
}

/**
 * Only the first parameter list takes part in case class equality and hashing, so the visitor does
 * not affect map keys in isomorphic.
 */
case class RecursiveType (tv : String, t : AssertionType) (implicit sv: SubstitutionVisitor[AssertionType,AssertionType]) extends AbstractType {
  def isBaseType () : Boolean = false

  def unfold () : AssertionType = sv.visit(t, (tv, this))

  /** Return the unfolded recursive type */
  override def getRefinedType () : AssertionType =
    unfold()
}

case class SumType (l : List[(String,AssertionType)]) extends AbstractType {
  def isBaseType () : Boolean = false
}

/* TYPE UTILITIES ---------------------------------------------------------------------------------- */

object AType {

  /**
   * One counter shared by every caller of this object. Each top-level isomorphic call resets it to
   * 0.
   */
  var nextFreshAddress : Int = 0

  protected
  def resetFreshAddress() =
    nextFreshAddress = 0

  protected
  def getNextFreshAddress() : Int = {
    val next = nextFreshAddress
    nextFreshAddress += 1
    next
  }

  /**
   * Determine whether two assertion types are isomorphic
   * @param a assertion type
   * @param b assertion type
   * @return true if the assertion types are isomorphic, false otherwise
   */
  final
  def isomorphic(a : AssertionType, b : AssertionType) : Boolean = {
    // Reset the address counter
    resetFreshAddress()
    // Determine whether the assertion types are isomorphic
    isomorphic(a, b, mutable.ListBuffer[(Int,Int)](), mutable.HashMap[AssertionType, Int]())
  }

  /**
   * Determine whether two assertion types are isomorphic
   * @param a assertion type
   * @param b assertion type
   * @param trail list of assumptions of the form a ~~ b
   * @param map addresses assigned to recursive types and their type variables
   * @return true if the assertion types are isomorphic, false otherwise
   */
  protected
  def isomorphic (a : AssertionType, b : AssertionType, trail : mutable.ListBuffer[(Int,Int)], map: mutable.Map[AssertionType, Int]) : Boolean = {

    // Determine whether both sides of the query have already been assigned memory addresses
    var aPointerOpt = map.get(a)
    var bPointerOpt = map.get(b)
    // Coinductive step: a pair of addresses already on the trail is assumed isomorphic, which is
    // what stops the recursion from unfolding recursive types forever.
    if(aPointerOpt.isDefined && bPointerOpt.isDefined && trail.contains((aPointerOpt.get, bPointerOpt.get)))
      return true

    // Test whether the assertion types are isomorphic
    (a, b) match {
      case (va : TypeVariable , _) =>
        // A type variable is resolved to the recursive type that bound it, found through their
        // shared address. The variable must already be bound by an enclosing recursive type
        // visited in this query, otherwise get or head throws.
        val backPointer : Int = map.get(va).get
        val pairs : mutable.Map[AssertionType, Int] = map.filter(pair => pair._2 == backPointer && pair._1 != va)
        isomorphic(pairs.head._1, b, trail, map)
      case (_ , vb : TypeVariable) =>
        val backPointer : Int = map.get(vb).get
        val pairs : mutable.Map[AssertionType, Int] = map.filter(pair => pair._2 == backPointer && pair._1 != vb)
        isomorphic(a, pairs.head._1, trail, map)
      case (IntType , IntType) =>
        true
      case (BoolType , BoolType) =>
        true
      case (FunType(aps, aret) , FunType(bps, bret)) =>
        // Parameters are compared pairwise in swapped order. The return types are compared only
        // once all parameters match.
        if (aps.size != bps.size || !(aps zip bps).forall(p => isomorphic(p._2, p._1, trail, map)))
          false
        else
          isomorphic(aret, bret, trail, map)
      case (RecordType(al), RecordType(bl)) =>
        // Fields are paired by position.
        if (al.size != bl.size || !(al.zip(bl)).forall(p => p._1._1 == p._2._1 && isomorphic(p._1._2, p._2._2, trail, map)))
          false
        else
          true
      case (SumType(al), SumType(bl)) =>
        al.size == bl.size && al.zip(bl).forall(p => p._1._1 == p._2._1 && isomorphic(p._1._2, p._2._2, trail, map))
      case (RefType(ait), RefType(bit)) =>
        isomorphic(ait, bit, trail, map)
      case (ar@RecursiveType(la, ta), br@RecursiveType(lb, tb)) =>
        // Create address (if needed)
        if(aPointerOpt.isEmpty){
          // The binder and its variable get the same address so that a later occurrence of the
          // variable can be traced back to this binder.
          aPointerOpt = Some(getNextFreshAddress())
          map.put(ar  , aPointerOpt.get)
          map.put(TypeVariable(la), aPointerOpt.get)
        }
        if(bPointerOpt.isEmpty){
          bPointerOpt = Some(getNextFreshAddress())
          map.put(br, bPointerOpt.get)
          map.put(TypeVariable(lb), bPointerOpt.get)
        }
        // Record the assumption before descending, so reaching the same pair again returns true at
        // the check above.
        trail.append((aPointerOpt.get, bPointerOpt.get))
        isomorphic(ar.unfold(), br.unfold(), trail, map)
      case (ar@RecursiveType(la, ta), b) =>
        // Create address (if needed)
        if(aPointerOpt.isEmpty){
          aPointerOpt = Some(getNextFreshAddress())
          map.put(ar, aPointerOpt.get)
          map.put(TypeVariable(la), aPointerOpt.get)
        }
        // The non-recursive side also needs an address so the pair can be put on the trail.
        if(bPointerOpt.isEmpty) {
          bPointerOpt = Some(getNextFreshAddress())
          map.put(b, bPointerOpt.get)
        }
        trail.append((aPointerOpt.get,bPointerOpt.get))
        isomorphic(ar.unfold(), b, trail, map)
      case (a, br@RecursiveType(lb, tb)) =>
        if(aPointerOpt.isEmpty){
          aPointerOpt = Some(getNextFreshAddress())
          map.put(a, aPointerOpt.get)
        }
        if(bPointerOpt.isEmpty){
          bPointerOpt = Some(getNextFreshAddress())
          map.put(br, bPointerOpt.get)
          map.put(TypeVariable(lb), bPointerOpt.get)
        }
        trail.append((aPointerOpt.get,bPointerOpt.get))
        isomorphic(a, br.unfold(), trail, map)
      case _ =>
        false
    }
  }

  def main(args: Array[String]) : Unit = {
    println(isomorphic(IntType, IntType))
    println(isomorphic(BoolType, BoolType))
    println(isomorphic(BoolType, IntType))

    // Needed implicitly to construct RecursiveType below.
    implicit val typeSubst = TypeImplicits.atysv
    val listType = RecursiveType("X", RefType( RecordType(List(
      ("elem" , IntType),
      ("next" , TypeVariable("X")))
    )))
    val unfolded = listType.unfold()
    val manualUnfolded =
      RefType(RecordType(List(
        ("elem", IntType),
        ("next", RecursiveType("Y", RefType(RecordType(List(
          ("elem", IntType),
          ("next", TypeVariable("Y")))))))))
      )
    println(unfolded)
    println(isomorphic(listType, unfolded))
    println(isomorphic(unfolded, listType))
    println(isomorphic(listType, manualUnfolded))
    println(isomorphic(manualUnfolded, listType))
    // A one-layer unfolding against its binder, with different variable names.
    println(isomorphic(RecursiveType("X", RefType(TypeVariable("X"))),
      RefType(RecursiveType("Y", RefType(TypeVariable("Y"))))))
  }

}
