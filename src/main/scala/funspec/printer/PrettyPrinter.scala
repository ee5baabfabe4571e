/*
 * Turns assertion, term, constraint, type and transition trees into readable text. Each overloaded
 * asString matches on a node and builds its text from its children, and the children go back
 * through the pa, pc, pt and pty interpolators below. The recursion therefore runs asString,
 * interpolator, parensIfNeeded, asString. parensIfNeeded leaves atoms and a few self-delimiting
 * forms bare and wraps other assertions, constraints and terms in parentheses, which keeps nesting
 * unambiguous without a precedence table.
 */
package funspec.printer

import funspec.assertion._
import funspec.constraint._
import funspec.transition._
import funspec.ttype._

object PrettyPrinter {
  /**
   * Child assertions pass through pa, so compound children come out parenthesised: Sep(Emp,
   * Sep(Emp, Emp)) prints as emp * (emp * emp).
   */
  def asString(a: Assertion): String = a match {
    // The condition is a term and goes through pt; the branches go through pa.
    case If(t, a1, a2) =>
      pt"if $t " + pa"then $a1 else $a2"
    case Let(x, t, a) =>
      s"let $x = " + pt"$t in " + pa"$a"
    case LetDeref(x, y, a) =>
      pt"read $y as " + s"$x in " + pa"$a"
    case LetDerefTerm(x, e, a) =>
      pt"read $e as " + s"$x in " + pa"$a"
    case Sep(a1, a2) =>
      pa"$a1 * $a2"
    case SepBag(bag) =>
      // head and tail throw on an empty bag, so the bag must hold at least one assertion; the fold
      // then prefixes each later element with " * ".
      val x = bag.head
      val xs = bag.tail
      xs.foldLeft(pa"${x}") {case (res, e) => res + pa" * ${e}"}
    case And(a1, a2) =>
      pa"$a1 and $a2"
    case AndSet(set) =>
      val x = set.head
      val xs = set.tail
      xs.foldLeft(pa"${x}") {case (res, e) => res + pa" and ${e}"}
    case Not(a: BoolAssertion) =>
      pa"not ${a}"
    case Not(a: Assertion) =>
      pa"not (${a})"
    // With no parameters the recursor prints as rec R. followed by the body.
    case Recursor(rv, Nil, a, _, _, _) =>
      s"rec $rv. " + pa"${a}"
    // Parameters print as name:type separated by commas, e.g. x of IntType and y of BoolType give
    // rec R(x:int, y:bool). and then the body.
    case Recursor(rv, x :: xs, a, _, _, _) =>
    s"rec $rv(${ x._1}:" + pty"${x._2}" + xs.foldLeft("") {
      case (acc, e) => acc + s", ${ e._1}:" + pty"${e._2}" } + "). " + pa"${a}"
    case RecApp(a, Nil) =>
      pa"$a[]"
    case RecApp(a, x :: xs) =>
      // Arguments are interpolated with their own toString, not through pt, so this printer never
      // adds parentheses to them.
      pa"${a}" + s"[${x}" + xs.foldLeft("") { case (acc, e) => acc + ", " + e.toString } + "]"
    case RecursionVariable(rv, _, _) =>
      rv
    case IndexedRecursionVariable(idx) =>
      idx.toString
    case Emp =>
      "emp"
    case Relational(op, t1, t2) =>
      pt"$t1 " + op + pt" $t2"
    case BoolAssertion(b) =>
      b.toString
  }

  def asString(t: Term): String = t match {
      // Fields print as label = term separated by commas; an empty record prints as [].
      case Record(l, _) => l match {
        case Nil => "[]"
        case x :: xs =>
          val f = (e: (String, Term)) => e._1 + " = " + pt"${e._2}"
          "[" + f(x) + xs.foldLeft("") {case (acc, e) => acc + ", " + f(e)} + "]"
      }
      case Projection(t1, label, _) => pt"$t1." + s"$label"
      // Operands are wrapped unless atomic, so a sum used as the left operand of a product prints
      // as (x + y) * z.
      case BinaryTerm(op, t1, t2, _) => pt"${t1} " + s"$op " + pt"${t2}"
      case UnaryTerm(op, t, _) => s"$op " + pt"${t}"
      case Id(name, _) => s"$name"
      case IdIdx(idx) => s"$idx"
      case NumLit(num) => num.toString
      case BoolLit(b) => b.toString
      case NullLit(_) => "null"
      // Prints l, then m, then :type when a type is known, e.g. l3:int for m 3 with IntType, or
      // just l3 with no type.
      case loc: Location =>
        val m = loc.m
        val s = loc.getType match {
          case None => ""
          case Some(t) => pty":${t}"
        }
        s"l$m$s"
      case Fold(ty, t, _) => pty"fold[${ty}] " + pt"${t}"
      case Unfold(ty, tt, _) => pty"unfold[${ty}] " + pt"${tt}"
  }

  def asString(c: Constraint): String = c match {
    case BoolConstraint(b) => b.toString
    case ConstraintAnd(t1, t2) => pc"$t1 and $t2"
    case ConstraintAndSet(set) =>
      // head and tail need a non-empty set; members are joined by " and ", each wrapped unless
      // atomic.
      val x = set.head
      val xs = set.tail
      xs.foldLeft(pc"${x}") { case (res, e) => res + pc" and ${e}" }
    case ConstraintOr(t1, t2) => pc"$t1 or $t2"
    case ConstraintOrSet(set) =>
      val x = set.head
      val xs = set.tail
      xs.foldLeft(pc"${x}") { case (res, e) => res + pc" or ${e}" }
    case ConstraintNot(c: BoolConstraint) => pc"not ${c}"
    case ConstraintNot(c: Constraint) => pc"not (${c})"
    case ConstraintDistinct(l) => l match {
      case Nil => s"distinct()"
      case x :: xs =>
        pt"distinct(${x}" + xs.foldLeft("") { case (acc, e) => acc + pt", ${e}" } + ")"
    }
    case ConstraintDistinctTerm(l) => l match {
      case Nil => s"distinct()"
      case x :: xs =>
        pt"distinct(${x}" + xs.foldLeft("") { case (acc, e) => acc + pt", ${e}" } + ")"
    }
    // Branches on isEmpty rather than a list pattern, so any collection with head and tail works;
    // elements are rendered as terms with pt.
    case ConstraintEqs(s) => s match {
      case _ if s.isEmpty => s"eq()"
      case _ =>
        pt"eq(${s.head}" + s.tail.foldLeft("") { case (acc, e) => acc + pt", ${e}" } + ")"
    }
    case ConstraintRelational(op, t1, t2) =>
      pt"${t1} " + s"$op" + pt" ${t2}"
  }

  def asString(ty: AssertionType): String = ty match {

      case BoolType =>
        "bool"
      case IntType =>
        "int"
      case RecordType(l) => l match {
        case Nil => "[]"
        case x :: xs =>
          val f = (e: (String, AssertionType)) => e._1 + " : " + pty"${e._2}"
          "[" + f(x) + xs.foldLeft("") {case (acc, e) => acc + ", " + f(e)} + "]"
      }
      case RefType(t) =>
        "ref(" + pty"${t}" + ")"
      case SumType(l) => l match {
        case Nil => "<>"
        case x :: xs =>
          val f = (e: (String, AssertionType)) => e._1 + " : " + pty"${e._2}"
          "<" + f(x) + xs.foldLeft("") {case (acc, e) => acc + ", " + f(e)} + ">"
      }
      case TypeVariable(tv) =>
        tv
      case RecursiveType(tv, t) => s"${MU} ${tv}. " + pty"${t}"
      // A function type with parameters int and bool returning int prints as (int, bool) -> int;
      // with no parameters it prints as () -> int.
      case FunType(ps, ret) => ps match {
        case Nil =>
          pty"() -> ${ret}"
        case x :: xs =>
          pty"(${x}" + xs.foldLeft("") { case (acc, e) => acc + pty", ${e}" } + pty") -> ${ret}"
      }
  }

  /**
   * Read only when asString runs, which from outside the object happens after this val is set.
   */
  val MU = "rec"

  def asString(trans: Transition): String = trans match {
      case PointsTo(x, y) =>
        pt"${x} " + s"$POINTS_TO" + pt" ${y}"
      case PointsToTerm(x, y) =>
        pt"${x} " + s"$POINTS_TO" + pt" ${y}"
      case ExprTrans(e) =>
        pt"$e"
      case LetTrans(x, e) =>
        pt"$x = ${e}"
      case MatchTrans(x, y) =>
        s"$MATCH " + pt"${x}, ${y}"
  }

  /**
   * Placed between the two sides of a points-to transition, e.g. x -> y; MATCH prefixes a match
   * transition, as in <- x, y.
   */
  val POINTS_TO = "->"
  val MATCH = "<-"

  /**
   * Each interpolator renders its arguments through the matching parensIfNeeded and splices them
   * into the literal parts with the standard s interpolator, so pa"not $a" with a Sep of Emp and
   * Emp gives not (emp * emp).
   */
  implicit class PrettyPrinting(val sc: StringContext) {
    def pa(args: Assertion*): String = {
      sc.s(args.map(a => parensIfNeeded(a)): _*)
    }

    def pc(args: Constraint*): String = {
      sc.s(args.map(c => parensIfNeeded(c)): _*)
    }

    def pt(args: Term*): String = {
      sc.s(args.map(t => parensIfNeeded(t)): _*)
    }

    def pty(args: AssertionType*): String = {
      sc.s(args.map(ty => parensIfNeeded(ty)): _*)
    }

    def ptrans(args: Transition*): String = {
      sc.s(args.map(trans => parensIfNeeded(trans)): _*)
    }
  }

  /**
   * Boolean assertions, emp, recursion variables and relational assertions print bare; every other
   * assertion is wrapped so its operators cannot bind to the surrounding ones.
   */
  private def parensIfNeeded(a: Assertion) = a match {
    case x: BoolAssertion => asString(x)
    case Emp => asString(a)
    case x: RecursionVariable => x.rv
    case x: IndexedRecursionVariable => x.idx
    case x: Relational => asString(x)
    case _ => s"(${asString(a)})"
  }

  /**
   * Boolean, relational, eq and distinct constraints print bare because they are atomic or carry
   * their own brackets; the rest are parenthesised.
   */
  private def parensIfNeeded(c: Constraint) = c match {
    case b:BoolConstraint => asString(b)
    case t: ConstraintRelational => asString(t)
    case s: ConstraintEqs => asString(s)
    case d: ConstraintDistinct => asString(d)
    case _ => s"(${asString(c)})"
  }

  /**
   * Literals, identifiers, locations, records, unary terms and projections print bare; the others,
   * such as binary terms, folds and unfolds, get parentheses.
   */
  private def parensIfNeeded(t: Term) = t match {
    case x: Id => asString(x)
    case x: IdIdx => asString(x)
    case x: NumLit => asString(x)
    case x: BoolLit => asString(x)
    case x: NullLit => asString(x)
    case x: Location => asString(x)
    case x: Record => asString(x)
    case x: UnaryTerm => asString(x)
    case x: Projection => asString(x)
    case _ => s"(${asString(t)})"
  }

  /**
   * Types are never wrapped, so pty only renders them.
   */
  private def parensIfNeeded(ty: AssertionType) = {
    asString(ty)
  }

  private def parensIfNeeded(trans: Transition) = {
    asString(trans)
  }
}
