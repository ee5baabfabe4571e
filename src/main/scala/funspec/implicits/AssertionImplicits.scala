/*
 * Converts between the assertion language's terms, assertions and constraints and the SMT
 * library's terms and formulas, and supplies the visitor, checker and unifier instances that
 * callers import implicitly. Term2SMTTerm is the base case: every formula converter recurses over
 * connectives and hands leaf terms to it. Term2Assertion and Term2Constraint go from boolean terms
 * back to logic, and Assertion2Term goes the other way. Pure assertions go through
 * Assertion2SMTFormula, which refuses spatial input; SpatAssertion2SMTFormula also covers heap
 * dereference, Emp and recursive predicates. Any shape that a converter does not list raises an
 * Exception.
 */
package funspec.implicits

import funspec.assertion._
import funspec.assertion.visitor._
import funspec.constraint._
import funspec.implicits.TypeImplicits._
import funspec.ttype._
import scalax.visitor.NamesVisitor

import scala.collection.immutable.{Bag, HashedBagConfiguration}
import scala.{smt => s}

/**
  * This object contains several implicits conversions from [[funspec.assertion.Assertion]] to other types
  */
object AssertionImplicits {
  /**
   * These single instances are shared by every importer, and object vals are initialised top to
   * bottom, so a val that needs another val must be declared after it.
   */
  implicit val tsimplifier: TermSimplifier = new TermSimplifier
  implicit val tfnv: TermFreeNames = new TermFreeNames
  implicit val tfvv: TermFreeVariables = new TermFreeVariables
  implicit val tbnv: TermBoundNames = new TermBoundNames
  implicit val tbnlv: TermBoundNamesList = new TermBoundNamesList
  implicit val tnv: NamesVisitor[Term] = new NamesVisitor[Term]
  implicit val tsv: TermSubstitution = new TermSubstitution
  implicit val ttycv: TermTypeChecker = new TermTypeChecker()
  implicit val tmsv: TermMapSubstitution = new TermMapSubstitution
  implicit val afnv: AssertionFreeNames = new AssertionFreeNames
  implicit val asimplifier: AssertionSimplifier = new AssertionSimplifier
  implicit val afvv: AssertionFreeVariables = new AssertionFreeVariables
  implicit val abnv: AssertionBoundNames = new AssertionBoundNames
  implicit val abnlv: AssertionBoundNamesList = new AssertionBoundNamesList
  implicit val anv: NamesVisitor[Assertion] = new NamesVisitor[Assertion]
  /**
   * Built from tmsv, afnv and tfnv, so it must stay below them; moved above them, it would receive
   * nulls during initialisation.
   */
  implicit val amsv: AssertionMapSubstitution = new AssertionMapSubstitution(tmsv, afnv)(tfnv)
  implicit val atycv: AssertionTypeChecker = new AssertionTypeChecker
  implicit val tbc: TermBruijnConverter = new TermBruijnConverter
  implicit val abc: AssertionBruijnConverter = new AssertionBruijnConverter
  implicit val termEqChecker: TermAlphaEquivChecker = new TermAlphaEquivChecker
  implicit val alphaEqChecker: AssertionAlphaEquivChecker = new AssertionAlphaEquivChecker
  implicit val unifier: AssertionUnifier = new AssertionUnifier(new SubstMapAssertionVisitor())
  /**
   * Compact hashed configuration, needed wherever a Bag[Assertion] such as a SepBag's contents is
   * built.
   */
  implicit val assertionBagConf: HashedBagConfiguration[Assertion] = Bag.configuration.compact[Assertion]

  /**
   * The SMT type is computed once from the term's own type, and nodes that do not use it drop it.
   * Record fields become mkRecord arguments in list order with their labels dropped, and a
   * projection becomes a function named after its label.
   */
  implicit def Term2SMTTerm(value: Term): s.Term = {
    val ct = value.getType.map(Type2SMTType)
    value match {
      case Record(l, _) => s.Function("mkRecord", l.map(y => Term2SMTTerm(y._2)), ct)
      case Projection(t, label, _) => s.Function(label, List(Term2SMTTerm(t)), ct)
      case BinaryTerm(op, l, r, _) => s.Function(op, List(Term2SMTTerm(l), Term2SMTTerm(r)), ct)
      case UnaryTerm(op, t, _) => s.Function(op, List(Term2SMTTerm(t)), ct)
      case i: Id => s.Variable(i.name, ct)
      case NumLit(num) => s.NumLit(num)
      case BoolLit(b) => s.BoolLit(b)
      // ct.get means a null literal must carry a type. A type named Ref<Int> yields the bare null
      // function, while a type named List yields mkList(null), with null typed at the refined
      // type.
      case NullLit(_) =>
        // We need to guarantee the uninterperted null. Only one per different type
        val name = ct.get.asInstanceOf[s.DataType].name
        var res: s.Term = s.Function("null", List(), Some(Type2SMTType(value.getType.get.getRefinedType)))
        if (!name.matches("Ref<.*>")) {
          res = s.Function(s"mk$name", List(res), ct)
        }
        res
      // Folding wraps the converted body in the mk<name> constructor of the fold's SMT datatype.
      case fold: Fold => val foldType = fold.ty
        val cFoldType = Type2SMTType(foldType)
        val name = cFoldType.asInstanceOf[s.DataType].name
        s.Function(s"mk$name", List(Term2SMTTerm(fold.e)), Some(cFoldType))
      // The recorded type must be a RecursiveType; inner strips one layer and is typed at the
      // unfolded type.
      case unfold: Unfold => val unfoldType = unfold.ty.asInstanceOf[RecursiveType]
        val smtUnfoldedType = Type2SMTType(unfoldType.unfold())
        s.Function(s"inner", List(Term2SMTTerm(unfold.e)), Some(smtUnfoldedType))
      case t: AbstractTerm => throw new Exception("Term "+t+" not supported")
    }
  }

  /**
   * "and" and "or" become logical connectives, and any other binary operator becomes a predicate
   * of that name over two SMT terms. A unary operator other than "not" matches no case and raises
   * a MatchError.
   */
  @throws[Exception]
  implicit def Term2SMTFormula(value: Term): s.Formula = value match {
    case BinaryTerm(op, left, right, _) => op match {
      case "and" => s.And(Term2SMTFormula(left), Term2SMTFormula(right))
      case "or" => s.Or(Term2SMTFormula(left), Term2SMTFormula(right))
      case _ => s.Predicate(op, List(Term2SMTTerm(left), Term2SMTTerm(right)))
    }
    case UnaryTerm(op, t, _) => op match {
      case "not" => s.Not(Term2SMTFormula(t))
    }
    case BoolLit(b) => s.BoolFormula(b)
    case _ => throw new Exception("Cannot convert Term "+value+" to Formula")
  }

  /**
   * Operands are Terms, so And and Not convert them through this same method again. Or here is the
   * method defined at the end of this object, so "a or b" becomes Not(And(Not(a), Not(b))). Only
   * the five listed comparison operators are accepted.
   */
  implicit def Term2Assertion(value: Term): Assertion = value match {
    case BinaryTerm(op, left, right, _) => op match {
      case "and" => And(left, right)
      case "or" => Or(left, right)
      case ">" | "<" | ">=" | "<=" | "=" => Relational(op, left, right)
    }
    case UnaryTerm(op, t, _) => op match {
      case "not" =>  Not(t)
    }
    case BoolLit(b) => BoolAssertion(b)
    case _ => throw new Exception("Cannot convert Term "+value+" to Assertion")
  }

  /**
   * Mirrors Term2Assertion on the constraint side, accepting the same connectives and the same
   * five comparison operators.
   */
  implicit def Term2Constraint(value: Term): Constraint = value match {
    case BinaryTerm(op, left, right, _) => op match {
      case "and" => ConstraintAnd(left, right)
      case "or" => ConstraintOr(left, right)
      case ">" | "<" | ">=" | "<=" | "=" => ConstraintRelational(op, left, right)
    }
    case UnaryTerm(op, t, _) => op match {
      case "not" =>  ConstraintNot(t)
    }
    case BoolLit(b) => BoolConstraint(b)
    case _ => throw new Exception("Cannot convert Term "+value+" to Constraint")
  }

  /**
   * Spatial assertions are rejected before matching, so Sep can be read as plain conjunction.
   * SepBag and AndSet fold from true, adding each element on the left: elements a then b give
   * And(b, And(a, true)).
   */
  implicit def Assertion2SMTFormula(value: Assertion): s.Formula = {
    if (value.isSpatial) throw new Exception("Spatial Assertions can't be converted to Formula")
    value match {
      case If(c, t, e) => s.If(c, Assertion2SMTFormula(t), Assertion2SMTFormula(e))
      case Let(x, t, a) => s.Let(x, t, Assertion2SMTFormula(a))
      case Sep(l, r) => s.And(Assertion2SMTFormula(l), Assertion2SMTFormula(r))
      case And(l, r) => s.And(Assertion2SMTFormula(l), Assertion2SMTFormula(r))
      case Not(a) => s.Not(Assertion2SMTFormula(a))
      case Relational(rel, l, r) => s.Predicate(rel, List(Term2SMTTerm(l), Term2SMTTerm(r)))
      case BoolAssertion(v) => s.BoolFormula(v)
      case SepBag(lb) => lb.foldLeft[s.Formula](s.BoolFormula(true))((r,e) => s.And(Assertion2SMTFormula(e), r))
      case AndSet(sl) => sl.foldLeft[s.Formula](s.BoolFormula(true))((r,e) => s.And(Assertion2SMTFormula(e), r))
      case _ => throw new Exception("Cannot convert Assertion "+value+" to Formula")
    }
  }

  /**
   * A SepBag is turned into a Set, so repeated conjuncts collapse into one; conjunction is
   * unchanged by this.
   */
  implicit def Assertion2Constraint(value: Assertion): Constraint = {
    if (value.isSpatial) throw new Exception("Spatial Assertion "+value+" can't be converted to Constraint")
    value match {
      case Sep(l, r) => ConstraintAnd(Assertion2Constraint(l), Assertion2Constraint(r))
      case And(l, r) => ConstraintAnd(Assertion2Constraint(l), Assertion2Constraint(r))
      case Not(a) => ConstraintNot(Assertion2Constraint(a))
      case Relational(rel, l, r) => ConstraintRelational(rel, l, r)
      case BoolAssertion(b) => BoolConstraint(b)
      case SepBag(lb) => ConstraintAndSet(lb.toSet[Assertion])
      case AndSet(sl) => ConstraintAndSet(sl)
      case _ => throw new Exception("Cannot convert Assertion "+value+" to Constraint")

    }
  }

  /**
   * Sep and And both become a BoolType "and" term. A Relational is kept only when its operator is
   * in the listed set, and any other Relational falls through to the Exception.
   */
  @throws[Exception]
  implicit def Assertion2Term(value: Assertion): Term = {
    if (value.isSpatial) throw new Exception("Spatial Assertion "+value+" can't be converted to Term")
    value match {
      case Sep(l, r) => BinaryTerm("and", l, r, Some(BoolType))
      case And(l, r) => BinaryTerm("and", l, r, Some(BoolType))
      case Not(a) => UnaryTerm("not", a, Some(BoolType))
      case Relational(rel, l, r) if Set("and", "or", ">", "<", "=", ">=", "<=", "!=").contains(rel) =>
        BinaryTerm(rel, l, r, Some(BoolType))
      case BoolAssertion(b) => BoolLit(b)
      case _ => throw new Exception("Cannot convert Assertion "+value+" to Term")
    }
  }

  /**
   * Set.map can merge two assertions that convert to equal constraints, so the result may be
   * smaller than the input.
   */
  implicit def AssertionSet2ConstraintSet(value: Set[Assertion]): Set[Constraint] = {
    value.map(e => Assertion2Constraint(e))
  }

  /**
   * Spatial nodes are allowed here: Emp is true and a recursive application becomes a predicate
   * named by the recursor's variable over the converted arguments.
   */
  implicit def SpatAssertion2SMTFormula(value: Assertion): s.Formula = {
    val ct = value.getType.map(Type2SMTType)
    value match {
      case If(c, t, e) => s.If(c, SpatAssertion2SMTFormula(t), SpatAssertion2SMTFormula(e))
      case Let(x, t, a) => s.Let(x, t, SpatAssertion2SMTFormula(a))
      // y must be typed, and its refined type must be a RefType in both branches. When y itself is
      // a RefType, x is bound to content(y); otherwise y is unwrapped first, binding x to
      // content(inner(y)), typed at the pointee type.
      case LetDeref(x, y, a) =>
        val t = y.getType.get
        val tit = t.getRefinedType.asInstanceOf[RefType]
        if (t.isInstanceOf[RefType]) {
          s.Let(x, s.Function("content", List(Id2SMTVariable(y)), Some(Type2SMTType(tit.t))), SpatAssertion2SMTFormula(a))
        } else {
          s.Let(x, s.Function("content", List(s.Function("inner", List(Id2SMTVariable(y)), Some(Type2SMTType(tit)))), Some(Type2SMTType(tit.t))), SpatAssertion2SMTFormula(a))
        }
      case Sep(l, r) => s.And(SpatAssertion2SMTFormula(l), SpatAssertion2SMTFormula(r))
      case And(l, r) => s.And(SpatAssertion2SMTFormula(l), SpatAssertion2SMTFormula(r))
      case Not(a) => s.Not(SpatAssertion2SMTFormula(a))
      case RecApp(Recursor(rv, _, _, _, _, _), l) => s.Predicate(rv, l.map(e => Term2SMTTerm(e)))
      case Emp => s.BoolFormula(true)
      case Relational(rel, l, r) => s.Predicate(rel, List(Term2SMTTerm(l), Term2SMTTerm(r)))
      case BoolAssertion(v) => s.BoolFormula(v)
      case SepBag(lb) => lb.foldLeft[s.Formula](s.BoolFormula(true))((r,e) => s.And(SpatAssertion2SMTFormula(e), r))
      case AndSet(sl) => sl.foldLeft[s.Formula](s.BoolFormula(true))((r,e) => s.And(SpatAssertion2SMTFormula(e), r))
      case _ => throw new Exception("Cannot convert Assertion "+value+" Formula")
    }
  }

  /**
   * An untyped identifier gives a variable with no SMT type.
   */
  implicit def Id2SMTVariable(value: Identifier): s.Variable = {
    val ct = value.getType.map(Type2SMTType)
    s.Variable(value.getName, ct)
  }

  implicit def IdList2SMTVariableList(value: List[Identifier]): List[s.Variable] =
    value.map(e => Id2SMTVariable(e))

  /**
   * Identifiers that map to equal variables merge in the resulting set.
   */
  implicit def IdSet2SMTVariableSet(value: Set[Identifier]): Set[s.Variable] =
    value.map(e => Id2SMTVariable(e))

  /**
   * An empty set gives true. Otherwise the head is innermost, so elements a, b, c in iteration
   * order give And(c, And(b, a)).
   */
  implicit def AssertionSet2And(value: Set[Assertion]): Assertion = {
    if (value.isEmpty) {
      BoolAssertion(true)
    } else {
      value.tail.foldLeft[Assertion](value.head)((r, e) => And(e, r))
    }
  }

  /**
   * An empty set gives false. Each step uses the Or below, so the result is built only from Not
   * and And.
   */
  implicit def AssertionSet2Or(value: Set[Assertion]): Assertion = {
    if (value.isEmpty) {
      BoolAssertion(false)
    } else {
      value.tail.foldLeft[Assertion](value.head)((r, e) => Or(e, r))
    }
  }

  /**
   * De Morgan encoding: Or(a, b) is Not(And(Not(a), Not(b))), so no separate disjunction node is
   * produced.
   */
  implicit def Or(l: Assertion, r: Assertion): Assertion = Not(And(Not(l), Not(r)))

}
