/*
 * Replaces each type variable bound in the environment with its definition, unfolded in turn, and
 * rebuilds records, references, sums and function types around their unfolded parts.
 */
package funspec.ttype.visitor

import funspec.ttype._
import scalax.ttype.TypeDef
import scalax.util.Environment
import scalax.visitor.{SubstitutionVisitor, TypeExpander, VisitorException}

/**
  * Expands type variables bound in the environment, recursing through compound types.
  */
class TypeUnfolder(tysv: SubstitutionVisitor[AssertionType, AssertionType]) extends TypeExpander[AssertionType] {
  def visit(e: AssertionType, a: Environment[String, TypeDef[AssertionType]]) = unfoldType(e, a)

  def unfoldType(t: AssertionType, env: Environment[String, TypeDef[AssertionType]]): AssertionType = {
    t match {
      case BoolType => BoolType
      case IntType => IntType
      case RecordType(m) => RecordType(m.map({ x => (x._1, unfoldType(x._2, env)) }))
      case RefType(t) => RefType(unfoldType(t, env))
      case SumType(m) => SumType(m.map({ x => (x._1, unfoldType(x._2, env)) }))
      case FunType(ps, r) => FunType(ps.map {
        unfoldType(_, env)
      }, unfoldType(r, env))
      // A recursive type whose variable is bound in the environment is returned as is; otherwise
      // its body is unfolded and rebuilt using tysv.
      case t @ RecursiveType(v, ty) => env.find(v) match {
        case None =>
          RecursiveType(v, unfoldType(ty, env))(tysv)
        case _ => t
      }
      // Unbound variables stay as they are, while a bound one becomes its definition unfolded
      // under the same environment.
      case t @ TypeVariable(x) => env.find(x) match {
        case None =>
          t
        case Some(tydef) =>
          unfoldType(tydef.t, env)
      }
      case x: AbstractType =>
        throw new VisitorException("Type " + x + " not supported")
    }
  }
}
