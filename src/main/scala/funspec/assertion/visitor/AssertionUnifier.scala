package funspec.assertion.visitor

import funspec.assertion._

/**
 * Finds a substitution of the free identifiers of a left assertion by terms of a right assertion
 * that makes the left one equal to the right one (matching). Bound names are never substituted: the
 * walk pairs the binders of both sides, so bound names must correspond, not coincide.
 * @param v applies a found substitution, to check it
 */
class AssertionUnifier(v: SubstMapAssertionVisitor) {
  private type Subst = Map[Term, Term]
  /** Pairs of (left, right) bound names, innermost first */
  private type Scope = List[(String, String)]

  private val fn = new TermFreeNames
  private val eq = new AssertionAlphaEquivChecker

  /**
   * Some map from the free identifiers of a (keys, typed as they occur; identifiers that stay
   * include themselves, x -> x) to terms of b, applied simultaneously turns a into b up to the
   * names of bound variables; None if there is none. The map is consistent: one term per key.
   * SepBag and AndSet elements are paired in any order: the matchings are tried one by one.
   */
  def unify(a: Assertion, b: Assertion): Option[Map[Term, Term]] =
    assertion(a, b, Nil, Map()).find(s => eq.visit(v.visit(a, s), b))

  private def sameName(x: String, y: String, sc: Scope): Boolean = {
    val i = sc.indexWhere(_._1 == x)
    i == sc.indexWhere(_._2 == y) && (i >= 0 || x == y)
  }

  private def compatible(x: Term, t: Term): Boolean =
    (for (a <- x.getType; b <- t.getType) yield a == b || a.getRefinedType == b.getRefinedType).getOrElse(true)

  /** The matchings of a with b that extend s, lazily */
  private def assertion(a: Assertion, b: Assertion, sc: Scope, s: Subst): Iterator[Subst] = {
    def binder(x1: String, t1: Term, b1: Assertion, x2: String, t2: Term, b2: Assertion) =
      term(t1, t2, sc, s).iterator.flatMap(assertion(b1, b2, (x1, x2) :: sc, _))
    def both(l1: Assertion, r1: Assertion, l2: Assertion, r2: Assertion) =
      assertion(l1, l2, sc, s).flatMap(assertion(r1, r2, sc, _))
    (a, b) match {
      case (If(c1, t1, e1), If(c2, t2, e2)) => term(c1, c2, sc, s).iterator.flatMap(assertion(t1, t2, sc, _)).flatMap(assertion(e1, e2, sc, _))
      case (Let(x1, t1, b1), Let(x2, t2, b2)) => binder(x1, t1, b1, x2, t2, b2)
      case (LetDeref(x1, t1, b1), LetDeref(x2, t2, b2)) => binder(x1, t1, b1, x2, t2, b2)
      case (LetDeref(x1, t1, b1), LetDerefTerm(x2, t2, b2)) => binder(x1, t1, b1, x2, t2, b2)
      case (LetDerefTerm(x1, t1, b1), LetDerefTerm(x2, t2, b2)) => binder(x1, t1, b1, x2, t2, b2)
      case (Sep(l1, r1), Sep(l2, r2)) => both(l1, r1, l2, r2)
      case (And(l1, r1), And(l2, r2)) => both(l1, r1, l2, r2)
      case (SepBag(b1), SepBag(b2)) if b1.size == b2.size => perm(b1.toList, b2.toList, sc, s)
      case (AndSet(s1), AndSet(s2)) if s1.size == s2.size => perm(s1.toList, s2.toList, sc, s)
      case (Not(x), Not(y)) => assertion(x, y, sc, s)
      case (Relational(o1, l1, r1), Relational(o2, l2, r2)) if o1 == o2 => terms(List(l1, r1), List(l2, r2), sc, s).iterator
      case (RecursionVariable(x, s1, t1), RecursionVariable(y, s2, t2)) if s1 == s2 && t1 == t2 && sameName(x, y, sc) => Iterator(s)
      case (Recursor(x1, p1, b1, t1, _, _), Recursor(x2, p2, b2, t2, _, _)) if t1 == t2 && p1.map(_._2) == p2.map(_._2) =>
        assertion(b1, b2, p1.map(_._1).zip(p2.map(_._1)).reverse ++ ((x1, x2) :: sc), s)
      case (RecApp(x, l1), RecApp(y, l2)) => assertion(x, y, sc, s).flatMap(terms(l1, l2, sc, _))
      case (_: BoolAssertion | Emp | _: IndexedRecursionVariable, _) if a == b => Iterator(s)
      case _ => Iterator.empty
    }
  }

  /** Pairs the elements of ls with those of rs in every order, lazily */
  private def perm(ls: List[Assertion], rs: List[Assertion], sc: Scope, s: Subst): Iterator[Subst] = ls match {
    case Nil => if (rs.isEmpty) Iterator(s) else Iterator.empty
    case h :: t => rs.indices.iterator.flatMap(i => assertion(h, rs(i), sc, s).flatMap(perm(t, rs.patch(i, Nil, 1), sc, _)))
  }

  private def terms(ls: List[Term], rs: List[Term], sc: Scope, s: Subst): Option[Subst] =
    if (ls.size != rs.size) None else ls.zip(rs).foldLeft(Option(s))((o, p) => o.flatMap(term(p._1, p._2, sc, _)))

  private def term(l: Term, r: Term, sc: Scope, s: Subst): Option[Subst] = (l, r) match {
    // A free identifier on the left maps to the right term, unless that captures a bound name
    case (x: Id, _) if !sc.exists(_._1 == x.name) =>
      if (fn.visit(r).exists(n => sc.exists(_._2 == n)) || !compatible(x, r)) None
      else s.get(x) match {
        case Some(t) => if (t == r) Some(s) else None
        case None => Some(s + (x -> r))
      }
    case (x: Id, y: Id) => if (sameName(x.name, y.name, sc) && x.ty == y.ty) Some(s) else None
    case (Record(l1, t1), Record(l2, t2)) if t1 == t2 && l1.map(_._1) == l2.map(_._1) => terms(l1.map(_._2), l2.map(_._2), sc, s)
    case (Projection(x, a1, t1), Projection(y, a2, t2)) if a1 == a2 && t1 == t2 => term(x, y, sc, s)
    case (BinaryTerm(o1, x1, y1, t1), BinaryTerm(o2, x2, y2, t2)) if o1 == o2 && t1 == t2 => terms(List(x1, y1), List(x2, y2), sc, s)
    case (UnaryTerm(o1, x, t1), UnaryTerm(o2, y, t2)) if o1 == o2 && t1 == t2 => term(x, y, sc, s)
    case (Fold(f1, x, t1), Fold(f2, y, t2)) if f1 == f2 && t1 == t2 => term(x, y, sc, s)
    case (Unfold(f1, x, t1), Unfold(f2, y, t2)) if f1 == f2 && t1 == t2 => term(x, y, sc, s)
    case (_: Value | _: IdIdx, _) if l == r => Some(s)
    case _ => None
  }
}
