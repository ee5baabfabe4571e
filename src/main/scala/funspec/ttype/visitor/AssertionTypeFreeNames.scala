/*
 * Walks an assertion type recursively and unions the sets found in its components, giving the base
 * types used plus the type variables that no enclosing recursive type binds.
 */
package funspec.ttype.visitor

import funspec.ttype._
import scalax.visitor.{TypeFreeNames, VisitorException}

/**
 * Collects the base types and free type variables of an assertion type
 */
class AssertionTypeFreeNames extends TypeFreeNames[AssertionType] {
  override def visit(e: AssertionType, a: Unit = ()): Set[AssertionType] = e match {
    case BoolType => Set(BoolType)
    case IntType => Set(IntType)
    case RecordType(l) => l.flatMap(x => visit(x._2)).toSet
    case RefType(t) => visit(t)
    case SumType(l) => l.flatMap(x => visit(x._2)).toSet
    case FunType(ps, ret) => ps.flatMap(p => visit(p)).toSet ++ visit(ret)
    // The bound variable is dropped after visiting the body, so a recursive type over a whose body
    // mentions a and IntType yields just IntType.
    case RecursiveType(tv, t) => visit(t) - TypeVariable(tv)
    case tv: TypeVariable => Set(tv)
    case t: AbstractType => throw new VisitorException("Type " + t + " not supported")
  }
}
