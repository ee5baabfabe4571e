// Small stand-in for an outside visitor library (scalax.visitor): only the members funspec uses.
package scalax.visitor

trait Visitor[A, R, Arg] {
  def visit(e: A, a: Arg): R

  /** One-argument form for visitors whose argument is Unit; also usable as a function value. */
  def visit(e: A)(implicit ev: Unit <:< Arg): R = visit(e, ev(()))
}

class VisitorException(msg: String) extends RuntimeException(msg)

trait FreeNamesVisitor[T] extends Visitor[T, Set[String], Unit]
trait FreeVariablesVisitor[T, I] extends Visitor[T, Set[I], Unit]
trait BoundNamesVisitor[T] extends Visitor[T, Set[String], Unit]
trait BoundVariablesVisitor[T, I] extends Visitor[T, Set[I], Unit]
trait SubstMapVisitor[A, R, K, V] extends Visitor[A, R, Map[K, V]]
trait SubstitutionVisitor[A, R] extends Visitor[A, R, (String, R)]
trait Simplifier[T] extends Visitor[T, T, Unit]
trait TypeFreeNames[T] extends Visitor[T, Set[T], Unit]
trait TypeExpander[T] extends Visitor[T, T, scalax.util.Environment[String, scalax.ttype.TypeDef[T]]]

/** All names of e, free and bound. */
class NamesVisitor[T](implicit fn: FreeNamesVisitor[T], bn: BoundNamesVisitor[T]) extends Visitor[T, Set[String], Unit] {
  def visit(e: T, a: Unit): Set[String] = fn.visit(e, a) ++ bn.visit(e, a)
}
