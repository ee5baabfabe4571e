/*
 * Rebuilds a term bottom-up: children are simplified first, and a node whose simplified operands
 * are literals of the right kind folds into a literal. Records, projections, fold and unfold are
 * only rebuilt around their children, and other term kinds raise a VisitorException.
 */
package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{Simplifier, VisitorException}

/**
 * Folds constants: arithmetic and comparisons on number literals, and the boolean connectives on
 * boolean literals. Rebuilt nodes keep their type.
 */
class TermSimplifier extends Simplifier[Term] {
  override def visit(e: Term, a: Unit = ()): Term = e match {
    case _: Identifier | _: Value => e
    case Record(l, ty) => Record(l.map(f => (f._1, visit(f._2))), ty)
    case Projection(t, label, ty) => Projection(visit(t), label, ty)
    // Matching on the simplified operands lets nested constants fold in one pass: in 1 + (2 * 3)
    // the right side is already NumLit(6), so the sum becomes NumLit(7).
    case BinaryTerm(op, l, r, ty) => (op, visit(l), visit(r)) match {
      case ("+", NumLit(x), NumLit(y)) => NumLit(x + y)
      case ("-", NumLit(x), NumLit(y)) => NumLit(x - y)
      case ("*", NumLit(x), NumLit(y)) => NumLit(x * y)
      case ("<", NumLit(x), NumLit(y)) => BoolLit(x < y)
      case ("<=", NumLit(x), NumLit(y)) => BoolLit(x <= y)
      case (">", NumLit(x), NumLit(y)) => BoolLit(x > y)
      case (">=", NumLit(x), NumLit(y)) => BoolLit(x >= y)
      case ("=", x@(_: NumLit | _: BoolLit), y@(_: NumLit | _: BoolLit)) => BoolLit(x == y)
      case ("!=", x@(_: NumLit | _: BoolLit), y@(_: NumLit | _: BoolLit)) => BoolLit(x != y)
      // A false conjunct decides the result even beside a non-literal; a true one drops out and
      // leaves the other operand as it is.
      case ("and", BoolLit(false), _) | ("and", _, BoolLit(false)) => BoolLit(false)
      case ("and", BoolLit(true), y) => y
      case ("and", x, BoolLit(true)) => x
      case ("or", BoolLit(true), _) | ("or", _, BoolLit(true)) => BoolLit(true)
      case ("or", BoolLit(false), y) => y
      case ("or", x, BoolLit(false)) => x
      case (_, sl, sr) => BinaryTerm(op, sl, sr, ty)
    }
    case UnaryTerm(op, t, ty) => (op, visit(t)) match {
      case ("not", BoolLit(b)) => BoolLit(!b)
      case ("not", UnaryTerm("not", x, _)) => x
      case ("-", NumLit(n)) => NumLit(-n)
      case (_, st) => UnaryTerm(op, st, ty)
    }
    case Fold(ty, t, tyOpt) => Fold(ty, visit(t), tyOpt)
    case Unfold(ty, t, tyOpt) => Unfold(ty, visit(t), tyOpt)
    case x: AbstractTerm => throw new VisitorException(s"Term $x not supported")
  }
}
