/*
 * Runs the transition visitors from TransitionImplicits over one transition of each of the five
 * kinds, held in ts. The tests check the free names and free variables each kind reports. They
 * also check that substituting by a map and then simplifying reaches every term position.
 */
package funspec.transition

import funspec.assertion.{BinaryTerm, Id, NumLit, Term}
import funspec.implicits.TransitionImplicits._
import funspec.ttype.{IntType, RefType}
import org.junit.Assert._
import org.junit.Test

class TransitionVisitorsTest {
  val I = Some(IntType)
  val (x, y, z) = (Id("x", I), Id("y", I), Id("z", I))
  val (p, q) = (Id("p", Some(RefType(IntType))), Id("q", Some(RefType(IntType))))
  val sum = BinaryTerm("+", z, BinaryTerm("+", NumLit(1), NumLit(2), I), I)
  val ts = List(PointsTo(p, x), PointsToTerm(sum, p), ExprTrans(sum), LetTrans(x, sum), MatchTrans(x, y))

  @Test def namesOfEveryTransition(): Unit = {
    // sum contributes only z, because its other operands are number literals.
    assertEquals(List(Set("p", "x"), Set("z", "p"), Set("z"), Set("z", "x"), Set("x", "y")), ts.map(transfnv.visit(_)))
    assertEquals(List(Set(p, x), Set(z, p), Set(z), Set(z, x), Set(x, y)), ts.map(transfvv.visit(_)))
  }

  @Test def substitutionAndSimplificationReachEveryTerm(): Unit = {
    val m = Map[String, Term]("x" -> y, "z" -> NumLit(4), "p" -> q)
    val seven = NumLit(7)
    // With x→y, z→4 and p→q, the sum 4 + (1 + 2) simplifies to 7 in every position.
    assertEquals(List(PointsTo(q, y), PointsToTerm(seven, q), ExprTrans(seven), LetTrans(y, seven), MatchTrans(y, y)),
      ts.map(t => transsimplifier.visit(transmsv.visit(t, m))))
    // Substituting the number 1 for the let-bound x raises ClassCastException, which the test
    // expects.
    try { transmsv.visit(LetTrans(x, sum), Map("x" -> NumLit(1))); fail() } catch { case _: ClassCastException => }
  }
}
