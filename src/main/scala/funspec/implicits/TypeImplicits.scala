/*
 * Converts assertion-level types into SMT types and exposes type-level visitors as implicits.
 * Type2SMTString builds a readable name for a type, and Type2SMTType uses that name for the
 * datatype it builds, so structurally equal types get the same SMT datatype name. Because the
 * conversion is implicit, an AssertionType can be passed wherever an SMT type is expected.
 */
package funspec.implicits

import funspec.ttype.{AssertionType, BoolType, FunType, IntType, RecordType, RecursiveType, RefType, SumType, TypeVariable}
import funspec.ttype.visitor.{AssertionTypeFreeNames, AssertionTypeSubstitution, TypeUnfolder}

import scala.smt.{BoolType => SMTBoolType, IntType => SMTIntType, TypeVariable => SMTTypeVariable}
import scala.smt.{Type => SMTType, DataType => SMTDataType}

object TypeImplicits {
  import AssertionImplicits._

  protected def Type2SMTString(value: AssertionType): String = value match {
    case IntType => "Int"
    case BoolType => "Bool"
    // For example, RecordType(List(("x", IntType))) gives "Record<x^Int>".
    case RecordType(list) => s"Record${list.map(e => e._1 + "^" + Type2SMTString(e._2)).mkString("<",".",">")}"
    case RefType(t) => s"Ref<${Type2SMTString(t)}>"
    case SumType(list) => s"SumType${list.map(e => e._1 + "^" + Type2SMTString(e._2)).mkString("<",".",">")}"
    case TypeVariable(tv) => tv
    case RecursiveType(tv, t) => tv
    // The return type goes last: parameters (Int) returning Bool give "Fun<Int.Bool>".
    case FunType(ps, ret) => s"Fun${(ps++List(ret)).map(Type2SMTString(_)).mkString("<",".",">")}"
    case _ => throw new Exception(s"Cannot convert AssertionType $value to String")
  }

  implicit def Type2SMTType(value: AssertionType): SMTType = {
    // The string form is computed up front for every type, so unsupported types fail here first
    val smtTypeString = Type2SMTString(value)
    value match {
      case IntType => SMTIntType
      case BoolType => SMTBoolType
      case RecordType(list) =>
        SMTDataType(smtTypeString, Seq(("mkRecord", list.map(e => (e._1, Type2SMTType(e._2))).toSeq)))
      case RefType(t) =>
        // The Ref datatype has a field-less null constructor next to mkRef with one content field.
        SMTDataType(smtTypeString, Seq(("null",Seq()), ("mkRef", Seq(("content", Type2SMTType(t))))))
      case SumType(list) =>
        // One constructor per variant, so a value holds exactly one of them.
        SMTDataType(smtTypeString, list.map(e => (s"mk${e._1}", Seq((e._1, Type2SMTType(e._2))))).toSeq)
      case TypeVariable(tv) => SMTTypeVariable(tv)
      case RecursiveType(tv, t) => SMTDataType(tv, Seq((s"mk$tv", Seq(("inner", Type2SMTType(t))))))
      case FunType(ps, ret) => SMTDataType(
        smtTypeString,
        Seq(("mkFun", ps.zipWithIndex.map(x => (s"param${x._2}", Type2SMTType(x._1)))))
      )
      case _ => throw new Exception(s"Cannot convert AssertionType $value to SMTType")
    }
  }

  implicit val atysv = new AssertionTypeSubstitution
  /**
   * atysv must stay declared before this line, since object vals initialize in order and the
   * unfolder would otherwise receive null.
   */
  implicit val atyuv = new TypeUnfolder(atysv)
  implicit val atyftv = new AssertionTypeFreeNames
}
