/*
 * Rewrites a constraint tree bottom-up into a smaller one. Boolean connectives are folded against
 * true and false constants, and duplicated operands are merged. Negations are pushed into
 * constants and ordering comparisons, and leaf constraints are decided early when their operand
 * count or types settle the answer. Sub-constraints are simplified recursively through visit, the
 * terms inside relational constraints are passed through tv, and VariableOrdering fixes the order
 * of identifiers in distinctness constraints.
 */
package funspec.constraint.visitor

import funspec.assertion.{Identifier, Term}
import funspec.constraint._
import funspec.ttype.AssertionType
import scalax.visitor.{FreeNamesVisitor, Simplifier}

import scala.util.Sorting

class ConstraintSimplifier(private val tv : Simplifier[Term], fnv : FreeNamesVisitor[Constraint]) extends Simplifier[Constraint] {
  /**
   * Children are simplified before their parent node, so each case below inspects operands that
   * are already reduced.
   */
  override def visit (e : Constraint, a : Unit = ()) : Constraint = {
    e match {
     case x : BoolConstraint => x
     case ConstraintAnd (l, r) =>
       val ls = visit (l)
       val rs = visit (r)
       (ls, rs) match {
         // False absorbs a conjunction and true is its identity, e.g. And(true, x > 0) yields x >
         // 0.
         case (BoolConstraint (false), _) => BoolConstraint (false)
         case (_, BoolConstraint (false)) => BoolConstraint (false)
         case (BoolConstraint (true), a) => a
         case (a, BoolConstraint (true)) => a
         case (a, b) if a == b => a
         // If one side already occurs inside the other conjunction, the duplicate is dropped:
         // And(a, And(a, b)) becomes And(a, b), which is then visited once more.
         case (a, ConstraintAnd (l1, r1)) if (l1 == a || r1 == a) => visit (ConstraintAnd (l1, r1))
         case (ConstraintAnd (l1, r1), a) if (l1 == a || r1 == a) => visit (ConstraintAnd (l1, r1))
         case (a, b) => ConstraintAnd (a, b)
       }
     case ConstraintAndSet (set) =>
       val simplifiedSet = set.map (visit (_))
       // Operands are collected into a new set, so true constants vanish and equal simplified
       // operands merge. The loop stops at the first false, because the whole conjunction is then
       // false.
       var resSet : Set[Constraint] = Set ()

       val it = simplifiedSet.iterator
       var containsFalse = false
       while (it.hasNext && !containsFalse) {
         it.next () match {
           case BoolConstraint (false) => containsFalse = true
           case BoolConstraint (true) => ()
           case a => resSet = resSet + a
         }
       }

       // An empty remainder means every operand was true, e.g. {true, true} gives true. A single
       // remaining operand is returned unwrapped.
       if (containsFalse) BoolConstraint (false)
       else if (resSet.isEmpty) BoolConstraint (true)
       else if (resSet.size == 1) resSet.head
       else ConstraintAndSet (resSet)
     case ConstraintOr (l, r) =>
       val ls = visit (l)
       val rs = visit (r)

       (ls, rs) match {
         // These are the conjunction rules with the roles swapped: true absorbs and false is the
         // identity.
         case (BoolConstraint (true), _) => BoolConstraint (true)
         case (_, BoolConstraint (true)) => BoolConstraint (true)
         case (BoolConstraint (false), a) => a
         case (a, BoolConstraint (false)) => a
         case (a, b) if a == b => a
         case (a, ConstraintOr (l1, r1)) if (l1 == a || r1 == a) => visit (ConstraintOr (l1, r1))
         case (ConstraintOr (l1, r1), a) if (l1 == a || r1 == a) => visit (ConstraintOr (l1, r1))
         case (a, b) => ConstraintOr (a, b)
       }
     case ConstraintOrSet (set) =>
       val simplifiedSet = set.map (visit (_))

       // This is the same scan as for the conjunction set with the roles swapped: the first true
       // ends it, false operands are dropped, and an empty result means false.
       var resSet : Set[Constraint] = Set ()
       val it = simplifiedSet.iterator
       var containsTrue = false
       while (it.hasNext && !containsTrue) {
         it.next () match {
           case BoolConstraint (true) => containsTrue = true
           case BoolConstraint (false) => ()
           case a => resSet = resSet + a
         }
       }

       if (containsTrue) BoolConstraint (true)
       else if (resSet.isEmpty) BoolConstraint (false)
       else if (resSet.size == 1) resSet.head
       else ConstraintOrSet (resSet)
     case ConstraintNot (f) =>
       val f1 = visit (f)
       f1 match {
         // Double negation is removed and constants flip. An ordering comparison becomes its
         // complementary operator, e.g. Not(a > b) turns into a <= b, while any other operator,
         // such as "=", stays wrapped in a negation.
         case ConstraintNot (f2) => f2
         case BoolConstraint (x) if x => BoolConstraint (false)
         case BoolConstraint (x) if !x => BoolConstraint (true)
         case ConstraintRelational (op, left, right) if (op == ">") => ConstraintRelational ("<=", left, right)
         case ConstraintRelational (op, left, right) if (op == "<") => ConstraintRelational (">=", left, right)
         case ConstraintRelational (op, left, right) if (op == ">=") => ConstraintRelational ("<", left, right)
         case ConstraintRelational (op, left, right) if (op == "<=") => ConstraintRelational (">", left, right)
         case x => ConstraintNot (x)
       }
     case ConstraintDistinct (l) =>
       l.size match {
         // Zero or one identifier is trivially distinct, and a repeated identifier makes the
         // constraint false. Otherwise the identifiers are sorted by name, so lists holding the
         // same names in different orders become equal, e.g. [y, x] becomes [x, y].
         case x if x <= 1 => BoolConstraint (true)
         case _ if l.toSet.size == l.size => val res = l.toArray
           Sorting.quickSort (res)(VariableOrdering)
           ConstraintDistinct (res.toList)
         case _ => BoolConstraint (false)
       }
     case c@ConstraintDistinctTerm (l) =>
       l.size match {
         case x if x <= 1 => BoolConstraint (true)
         // Terms follow the same size and duplicate rules but keep their given order.
         case _ if l.toSet.size == l.size => c
         case _ => BoolConstraint (false)
       }

     case c@ConstraintEqs(s) =>
       s.size match {
         case 0 => BoolConstraint (true)
         case 1 => BoolConstraint (true)
         case a if a > 1 =>
           val h = s.head
           // Every term must share the head's refined type, otherwise the result is false. Exactly
           // two terms become a single "=" comparison. getType.get requires each term to carry a
           // type.
           if (s.exists (a => a.getType.get.getRefinedType != h.getType.get.getRefinedType)) BoolConstraint (false)
           else if (s.size == 2) ConstraintRelational ("=", s.head, s.tail.head)
           else c
         case _ => c
       }
     case ConstraintRelational (op, left, right) =>
       // Both operands are first passed through tv, and the checks below work on those results.
       val sl = tv.visit(left)
       val sr = tv.visit(right)
       op match {
         case "=" =>
           // Structurally equal sides satisfy "=" outright.
           if (sl == sr) BoolConstraint (true)
           else {
             (sl.getType, sr.getType) match {
               // A side with a type compared against one without yields false, as do two assertion
               // types whose refined types differ. Any other pairing keeps the comparison.
               case (None, Some(a)) => BoolConstraint (false)
               case (Some(a), None) => BoolConstraint (false)
               case (Some(lt: AssertionType), Some(rt: AssertionType)) =>
                 if (lt.getRefinedType == rt.getRefinedType) {
                   ConstraintRelational (op, sl, sr)
                 } else {
                   BoolConstraint (false)
                 }
               case _ => ConstraintRelational (op, sl, sr)
             }
           }
         // Other operators get the same type checks but no shortcut for equal sides.
         case _ =>
           (sl.getType, sr.getType) match {
             case (None, Some(a)) => BoolConstraint (false)
             case (Some(a), None) => BoolConstraint (false)
             case (Some(lt: AssertionType), Some(rt: AssertionType)) =>
               if (lt.getRefinedType == rt.getRefinedType)
                 ConstraintRelational (op, sl, sr)
               else BoolConstraint (false)
             case _ => ConstraintRelational (op, sl, sr)
           }
       }
   }
 }

  // Orders identifiers by name
  private object VariableOrdering extends Ordering [Identifier] {
    /**
     * String.compareTo orders by character code, e.g. "X" sorts before "a".
     */
    def compare (x : Identifier, y : Identifier): Int = x.getName.compareTo (y.getName)
  }
}
