/*
 * Replaces free occurrences of the type variable named a._1 with a._2 and rebuilds composite types
 * from their visited parts. A recursive type that binds the same name stops the descent, because
 * occurrences inside it are bound.
 */
package funspec.ttype.visitor

import funspec.ttype._
import scalax.visitor.{SubstitutionVisitor, VisitorException}

/**
 * Substitutes a type for a named type variable in an assertion type
 */
class AssertionTypeSubstitution extends SubstitutionVisitor[AssertionType, AssertionType] {
  override def visit(e: AssertionType, a: (String, AssertionType)): AssertionType = e match {
    case BoolType => BoolType
    case IntType => IntType
    case RecordType(l) => RecordType(l.map(x => (x._1, visit(x._2, a))))
    case RefType(t) => RefType(visit(t, a))
    case SumType(l) => SumType(l.map(x => (x._1, visit(x._2, a))))
    case FunType(ps, ret) => FunType(ps.map(p => visit(p, a)), visit(ret, a))
    case rt: RecursiveType => {
      if (rt.tv == a._1) {
        // Variable is rebound here
        e
      } else {
        RecursiveType(rt.tv, visit(rt.t, a))(this)
      }
    }
    // Only a name match is replaced: substituting (a, IntType) turns a into IntType but leaves b
    // as b.
    case tv: TypeVariable => if (tv.tv == a._1) a._2 else e
    case t: AbstractType => throw new VisitorException("Type " + t + " not supported")
  }
}
