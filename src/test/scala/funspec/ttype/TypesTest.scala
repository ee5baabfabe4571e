/*
 * Tests the operations on AssertionType: isomorphism of recursive types, the lines printed by
 * AType.main, expansion of type variables through an environment, substitution and free names. The
 * helper list(v) builds a recursive list type, a reference to a record of an int elem and a next
 * of the bound variable v. Lists named with different variables can then be compared after one
 * unfolding.
 */
package funspec.ttype

import java.io.ByteArrayOutputStream

import funspec.implicits.TypeImplicits.{atyftv, atysv, atyuv}
import org.junit.Assert._
import org.junit.Test
import scalax.ttype.TypeDef
import scalax.util.Environment

class TypesTest {
  private def list(v: String) = RecursiveType(v, RefType(RecordType(List(("elem", IntType), ("next", TypeVariable(v))))))

  @Test def mainPrintsIsomorphismChecks(): Unit = {
    val out = new ByteArrayOutputStream()
    // main's output is captured by redirecting Console, and the split accepts either line ending.
    Console.withOut(out) { AType.main(Array()) }
    assertEquals(List("true", "true", "false", "ref([elem : int, next : rec X. ref([elem : int, next : X])])") ++ List.fill(5)("true"),
      out.toString("UTF-8").split("\\r?\\n").toList)
  }

  @Test def isomorphicComparesRecursiveTypes(): Unit = {
    // Unfolding list("Y") once gives a reference to a record whose next is list Y. This matches
    // list X up to the name of the bound variable.
    assertTrue(AType.isomorphic(list("X"), list("Y").unfold()))
    assertFalse(AType.isomorphic(list("X"),
      RefType(RecordType(List(("elem", BoolType), ("next", list("X")))))))
  }

  @Test def isomorphicKeepsAShadowedVariableApart(): Unit = {
    // the outer X is shadowed inside head, so tail : X still means the outer type
    val lists = RecursiveType("X", RefType(RecordType(List(("head", list("X")), ("tail", TypeVariable("X"))))))
    assertTrue(AType.isomorphic(lists, lists.unfold()))
  }

  @Test def isomorphicComparesLabelsAndSums(): Unit = {
    // The field types match but the labels a and b differ, so the types are not isomorphic.
    assertFalse(AType.isomorphic(RecordType(List(("a", IntType))), RecordType(List(("b", IntType)))))
    val sum = SumType(List(("l", IntType), ("r", BoolType)))
    assertTrue(AType.isomorphic(sum, sum))
    assertFalse(AType.isomorphic(sum, SumType(List(("l", IntType), ("r", IntType)))))
  }

  @Test def unfolderExpandsVariablesBoundInTheEnvironment(): Unit = {
    val env = new Environment[String, TypeDef[AssertionType]] {
      val defs = Map[String, AssertionType]("T" -> RefType(TypeVariable("U")), "U" -> IntType)
      def find(k: String) = defs.get(k).map(d => new TypeDef[AssertionType] { val t = d })
    }
    val bound = RecursiveType("T", RefType(TypeVariable("T")))
    val open = RecursiveType("Z", FunType(List(TypeVariable("T")), SumType(List(("n", TypeVariable("Z"))))))
    // f's T expands through the environment to ref(U), and U in turn to int. In g, T is bound by
    // its own binder and stays unexpanded. In h, the free T expands while Z stays bound.
    val res = atyuv.visit(RecordType(List(("f", TypeVariable("T")), ("g", bound), ("h", open))), env)
    val openDone = RecursiveType("Z", FunType(List(RefType(IntType)), SumType(List(("n", TypeVariable("Z"))))))
    assertEquals(RecordType(List(("f", RefType(IntType)), ("g", bound), ("h", openDone))), res)
    // Unfolding replaces Z with the whole recursive type.
    assertEquals(FunType(List(RefType(IntType)), SumType(List(("n", openDone)))), openDone.unfold())
  }

  @Test def substitutionStopsAtAShadowingBinder(): Unit = {
    val inner = RecursiveType("X", RefType(TypeVariable("X")))
    val t = FunType(List(TypeVariable("X")), RecordType(List(("a", inner), ("b", RecursiveType("Y", TypeVariable("X"))))))
    // Inner rebinds X, so its X is left alone. The binder Y does not bind X, so the X under it
    // becomes bool.
    assertEquals(FunType(List(BoolType), RecordType(List(("a", inner), ("b", RecursiveType("Y", BoolType))))),
      atysv.visit(t, ("X", BoolType)))
  }

  @Test def freeNamesDropTheBoundVariable(): Unit = {
    val t = RecursiveType("X", FunType(List(TypeVariable("X"), BoolType), RecordType(List(("a", TypeVariable("Y"))))))
    // The result is a set of types. X is bound and dropped, leaving bool and the free variable Y.
    assertEquals(Set(BoolType, TypeVariable("Y")), atyftv.visit(t))
  }
}
