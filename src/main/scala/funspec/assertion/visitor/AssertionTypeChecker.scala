package funspec.assertion.visitor

import funspec.assertion._
import funspec.ttype.{BoolType, RefType}
import scalax.visitor.{Visitor, VisitorException}

/**
 * Whether an assertion is well typed: its terms are, conditions are boolean, relations are checked
 * as the corresponding boolean terms, dereferenced terms are references and recursors are applied
 * to as many arguments as they have parameters.
 */
class AssertionTypeChecker extends Visitor[Assertion, Boolean, Unit] {
  private val tv = new TermTypeChecker()

  private def isRef(t: Term): Boolean =
    t.getType.forall(ty => ty.isInstanceOf[RefType] || ty.getRefinedType.isInstanceOf[RefType])

  override def visit(e: Assertion, a: Unit = ()): Boolean = e match {
    case If(c, t, f) => tv.visit(c) && tv.has(c, BoolType) && visit(t) && visit(f)
    case Let(_, t, b) => tv.visit(t) && visit(b)
    case LetDeref(_, y, b) => isRef(y) && visit(b)
    case LetDerefTerm(_, t, b) => tv.visit(t) && isRef(t) && visit(b)
    case Sep(l, r) => visit(l) && visit(r)
    case And(l, r) => visit(l) && visit(r)
    case SepBag(b) => b.forall(visit(_))
    case AndSet(s) => s.forall(visit(_))
    case Not(b) => visit(b)
    case Relational(op, l, r) => tv.visit(BinaryTerm(op, l, r, Some(BoolType)))
    case _: BoolAssertion | Emp | _: RecursionVariable | _: IndexedRecursionVariable => true
    case r: Recursor => visit(r.body)
    case RecApp(b, args) => visit(b) && args.forall(tv.visit(_)) && (b match {
      case r: Recursor => r.params.size == args.size
      case _ => true
    })
    case x: AbstractAssertion => throw new VisitorException(s"Assertion $x not supported")
  }
}
