package funspec.assertion.visitor

import funspec.assertion._
import funspec.ttype._
import scalax.visitor.{Visitor, VisitorException}

/**
 * Whether a term is well typed. Untyped subterms are accepted wherever a type is expected.
 */
class TermTypeChecker extends Visitor[Term, Boolean, Unit] {
  /** Whether t has type ty, or no type */
  def has(t: Term, ty: AssertionType): Boolean = t.getType.forall(_.getRefinedType == ty)

  /** Whether l and r have the same refined type, or one of them has no type */
  def same(l: Term, r: Term): Boolean =
    (for (lt <- l.getType; rt <- r.getType) yield lt.getRefinedType == rt.getRefinedType).getOrElse(true)

  override def visit(e: Term, a: Unit = ()): Boolean = e match {
    case NullLit(ty) => ty.forall(_.getRefinedType.isInstanceOf[RefType])
    case _: Identifier | _: Value => true
    case Record(l, ty) => l.forall(f => visit(f._2)) && ty.forall(_.getRefinedType match {
      case RecordType(lt) => lt.map(_._1) == l.map(_._1)
      case _ => false
    })
    case Projection(t, label, _) => visit(t) && t.getType.forall(_.getRefinedType match {
      case RecordType(lt) => lt.exists(_._1 == label)
      case _ => false
    })
    case BinaryTerm(op, l, r, _) => visit(l) && visit(r) && (op match {
      case "+" | "-" | "*" | "/" | "%" | "<" | "<=" | ">" | ">=" => has(l, IntType) && has(r, IntType)
      case "and" | "or" => has(l, BoolType) && has(r, BoolType)
      case "=" | "!=" => same(l, r)
      case _ => true
    })
    case UnaryTerm(op, t, _) => visit(t) && (op match {
      case "not" => has(t, BoolType)
      case "-" => has(t, IntType)
      case _ => true
    })
    case Fold(ty, t, _) => ty.isInstanceOf[RecursiveType] && visit(t)
    case Unfold(ty, t, _) => ty.isInstanceOf[RecursiveType] && visit(t)
    case x: AbstractTerm => throw new VisitorException(s"Term $x not supported")
  }
}
