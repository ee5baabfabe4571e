// Small stand-in for an outside SMT library (scala.smt): the terms, formulas and types funspec
// builds, and a solver that writes them as SMT-LIB 2 and runs the z3 binary on them.
package scala.smt

import scala.collection.mutable
import scala.util.Try

trait Type
case object BoolType extends Type
case object IntType extends Type
case class TypeVariable(name: String) extends Type
case class DataType(name: String, ctors: Seq[(String, Seq[(String, Type)])]) extends Type

trait Term
case class Function(name: String, args: Seq[Term], tpe: Option[Type]) extends Term
case class Variable(name: String, tpe: Option[Type]) extends Term
case class NumLit(n: BigInt) extends Term
case class BoolLit(b: Boolean) extends Term

trait Formula
case class And(f: Formula, g: Formula) extends Formula
case class Or(f: Formula, g: Formula) extends Formula
case class Not(f: Formula) extends Formula
case class BoolFormula(b: Boolean) extends Formula
case class Predicate(name: String, args: Seq[Term]) extends Formula
case class Equality(t1: Term, t2: Term) extends Formula
case class Distinct(xs: Seq[Term]) extends Formula // imported by ConstraintImplicits, built by nothing
case class Eqs(xs: Iterable[Term]) extends Formula
case class If(cond: Formula, f: Formula, g: Formula) extends Formula
case class Let(x: String, value: Term, body: Formula) extends Formula

object SMTResult extends Enumeration { val SAT, UNSAT, UNKNOWN = Value }

/** Runs `z3 -in -T:timeout`, one process per query. Unknown, timeout or any error gives None. */
class SMTSolver(timeout: Int = 10, z3: String = "z3") {
  /** Some(true) iff the negation of f is unsat. */
  def checkValidTemp(f: Formula): Option[Boolean] =
    run(Seq(Not(f))).collect { case "unsat" => true; case "sat" => false }

  def checkSatTemp(fs: Set[Formula]): Option[SMTResult.Value] =
    run(fs.toSeq).collect { case "sat" => SMTResult.SAT; case "unsat" => SMTResult.UNSAT }

  private def run(fs: Seq[Formula]): Option[String] = Try {
    val script = SMTLib.script(fs).getBytes("UTF-8") // built first: a term it cannot encode starts no z3
    val p = new ProcessBuilder(z3, "-in", s"-T:$timeout").redirectErrorStream(true).start()
    p.getOutputStream.write(script); p.getOutputStream.close()
    val out = scala.io.Source.fromInputStream(p.getInputStream, "UTF-8").mkString; p.waitFor()
    if (out.contains("(error")) None else out.split("\n").map(_.trim).find(Set("sat", "unsat", "unknown"))
  }.toOption.flatten
}

/**
 * SMT-LIB 2 encoding. User symbols are quoted and prefixed by kind (v: variable, f:/p: uninterpreted
 * function/predicate, T: sort, c:/s: constructor/selector), so they never equal a built-in or each
 * other; constructors and selectors carry their datatype's name (|c:null@Ref<Int>|).
 */
private[smt] object SMTLib {
  private val ops = Map("=" -> "=", "==" -> "=", "!=" -> "distinct", "<" -> "<", ">" -> ">", "<=" -> "<=",
    ">=" -> ">=", "and" -> "and", "or" -> "or", "not" -> "not", "=>" -> "=>", "xor" -> "xor", "+" -> "+",
    "-" -> "-", "*" -> "*", "/" -> "div", "div" -> "div", "%" -> "mod", "mod" -> "mod", "abs" -> "abs")
  private val boolOps = Set("=", "==", "!=", "<", ">", "<=", ">=", "and", "or", "not", "=>", "xor")

  def q(kind: String, n: String): String = "|" + kind + n.map(c => if (c == '|' || c == '\\') '!' else c) + "|"
  def app(h: String, as: Seq[String]): String = if (as.isEmpty) h else as.mkString(s"($h ", " ", ")")
  def fail(msg: String) = throw new IllegalArgumentException(msg)

  def terms(f: Formula): Seq[Term] = f match {
    case And(a, b) => terms(a) ++ terms(b)
    case Or(a, b) => terms(a) ++ terms(b)
    case Not(a) => terms(a)
    case If(c, a, b) => terms(c) ++ terms(a) ++ terms(b)
    case Let(_, v, b) => v +: terms(b)
    case Predicate(_, as) => as
    case Equality(a, b) => Seq(a, b)
    case Eqs(xs) => xs.toSeq
    case _ => Nil
  }

  def script(fs: Seq[Formula]): String = {
    val dts = mutable.LinkedHashMap[String, DataType]()
    val tvars = mutable.LinkedHashSet[String]()
    val decls = mutable.LinkedHashMap[String, String]()
    def addType(t: Type): Unit = t match {
      case d: DataType if !dts.contains(d.name) => dts(d.name) = d; d.ctors.foreach(_._2.foreach(x => addType(x._2)))
      case TypeVariable(n) => tvars += n
      case _ =>
    }
    def collect(t: Term): Unit = t match {
      case Function(_, as, tp) => tp.foreach(addType); as.foreach(collect)
      case Variable(_, tp) => tp.foreach(addType)
      case _ =>
    }
    fs.flatMap(terms).foreach(collect)

    def name(t: Type): String = t match {
      case IntType => "Int"; case BoolType => "Bool"; case DataType(n, _) => n; case TypeVariable(n) => n
    }
    def sort(t: Type): String = t match { case IntType | BoolType => name(t); case _ => q("T:", name(t)) }
    def dt(t: Type): Option[DataType] = t match { case IntType | BoolType => None; case _ => dts.get(name(t)) }
    type Env = Map[String, Option[Type]]
    def field(d: DataType, l: String) = d.ctors.flatMap(_._2).find(_._1 == l)
    def ty(t: Term, env: Env): Type = t match {
      case NumLit(_) => IntType
      case BoolLit(_) => BoolType
      case Variable(n, tp) => tp.orElse(env.getOrElse(n, None)).getOrElse(fail(s"untyped variable $n"))
      case Function(_, _, Some(tp)) => tp
      case Function(n, Seq(a), _) if dt(ty(a, env)).exists(field(_, n).isDefined) => field(dt(ty(a, env)).get, n).get._2
      case Function(n, _, _) if ops.contains(n) => if (boolOps(n)) BoolType else IntType
      case _ => fail(s"untyped term $t")
    }
    def uninterpreted(kind: String, n: String, as: Seq[Term], r: Type, env: Env): String = {
      val ts = as.map(ty(_, env))
      val s = q(kind, n + ts.map(name).mkString("(", ",", ")") + name(r))
      decls(s) = s"(declare-fun $s ${ts.map(sort).mkString("(", " ", ")")} ${sort(r)})"
      s
    }
    def tt(t: Term, env: Env): String = t match {
      case NumLit(n) => if (n < 0) s"(- ${-n})" else n.toString
      case BoolLit(b) => b.toString
      case v@Variable(n, _) =>
        if (!env.contains(n)) decls(q("v:", n)) = s"(declare-const ${q("v:", n)} ${sort(ty(v, env))})"
        q("v:", n)
      case Function(n, as, tp) =>
        val ctor = tp.flatMap(dt).filter(_.ctors.exists(c => c._1 == n && c._2.size == as.size)).map(d => q("c:", s"$n@${d.name}"))
        def sel = as match {
          case Seq(a) => dt(ty(a, env)).filter(field(_, n).isDefined).map(d => q("s:", s"$n@${d.name}"))
          case _ => None
        }
        val h = ctor.orElse(sel).orElse(ops.get(n)).getOrElse(uninterpreted("f:", n, as, ty(t, env), env))
        app(h, as.map(tt(_, env)))
    }
    def tf(f: Formula, env: Env): String = f match {
      case And(a, b) => app("and", Seq(tf(a, env), tf(b, env)))
      case Or(a, b) => app("or", Seq(tf(a, env), tf(b, env)))
      case Not(a) => app("not", Seq(tf(a, env)))
      case BoolFormula(b) => b.toString
      case Predicate(n, as) => app(ops.getOrElse(n, uninterpreted("p:", n, as, BoolType, env)), as.map(tt(_, env)))
      case Equality(a, b) => app("=", Seq(tt(a, env), tt(b, env)))
      case Eqs(xs) => if (xs.size < 2) "true" else app("=", xs.toSeq.map(tt(_, env)))
      case If(c, a, b) => app("ite", Seq(tf(c, env), tf(a, env), tf(b, env)))
      case Let(x, v, b) =>
        s"(let ((${q("v:", x)} ${tt(v, env)})) ${tf(b, env + (x -> Try(ty(v, env)).toOption))})"
    }
    val asserts = fs.map(f => s"(assert ${tf(f, Map())})")
    val sorts = (tvars -- dts.keys).map(n => s"(declare-sort ${q("T:", n)} 0)")
    val datatypes = if (dts.isEmpty) Nil else Seq(dts.values.map(d => s"(${sort(d)} 0)").mkString("(declare-datatypes (", " ", ")") +
      dts.values.map(d => d.ctors.map { case (c, xs) =>
        (q("c:", s"$c@${d.name}") +: xs.map { case (l, t) => s"(${q("s:", s"$l@${d.name}")} ${sort(t)})" }).mkString("(", " ", ")")
      }.mkString("(", " ", ")")).mkString(" (", " ", "))"))
    (sorts.toSeq ++ datatypes ++ decls.values ++ asserts :+ "(check-sat)").mkString("\n")
  }
}
