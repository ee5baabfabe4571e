/*
 * Tests the similarity sets and maps, their scoped state caches, the config transformation, the
 * counter and the name generator, using strings bucketed by length and compared ignoring case.
 */
package funspec.lts

import funspec.assertion._
import funspec.constraint._
import funspec.transition.PointsToTerm
import funspec.ttype.{IntType, RefType}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

class CachesTest {
  // strings are similar when equal up to case; only strings of one length share a bucket
  val len: String => Int = _.length
  val sim: (String, String) => Boolean = _ equalsIgnoreCase _

  @Test def similaritySetFindsSimilarElementsInTheirBucket(): Unit = {
    val empty = new SimilaritySet[String]()(len, sim)
    // put returns a new set and leaves empty unchanged, as the next assertion checks.
    val s = empty.put("abc").put("ABc")
    assertFalse(empty.contains("abc"))
    assertEquals(Some("abc"), s.get("abc"))
    assertTrue(s.get("aBC").exists(Set("abc", "ABc")))
    assertEquals(Set("abc", "ABc"), s.getAll("Abc"))
    // abd shares the bucket of length three but is not similar, and abcd falls in an empty bucket.
    assertEquals((None, Set()), (s.get("abd"), s.getAll("abcd")))
  }

  @Test def similarityMapFindsValuesBySimilarKeys(): Unit = {
    val empty = new SimilarityMap[String, Int]()(len, sim)
    val m = empty.put("abc", 1).put("xyz", 2).put("abc", 3)
    assertEquals((Some(3), Some(2), None, None), (m.get("abc"), m.get("XYZ"), m.get("abd"), empty.get("abc")))
  }

  @Test def similaritySet2ReturnsTransformations(): Unit = {
    // The comparator's transformation holds the stored element as from, the query as apply, and
    // the count of differing characters as transformer.
    implicit val cmp: SimilarityComparator[String, Int] = new SimilarityComparator[String, Int] {
      def similarityHashCode(a: String) = a.length
      def isSimilar(first: String, second: String) =
        if (!(first equalsIgnoreCase second)) None
        else Some(new AbstractTransformation[String, Int](first, Some(first.zip(second).count(p => p._1 != p._2))) { def apply = second })
    }
    val s = new SimilaritySet2[String, Int]().put("abc").put("xyz")
    val t = s.get("aBC").get
    assertEquals(("abc", "aBC", Some(2)), (t.from, t.apply, t.transformer))
    val exact = s.get("abc").get
    // An exact hit comes back with no transformer, while getAll below yields Some(0) even for the
    // identical XYZ.
    assertEquals(("abc", "abc", None), (exact.from, exact.apply, exact.transformer))
    assertEquals(Set(("XYZ", Some(0)), ("xyz", Some(3))), s.put("XYZ").getAll("XYZ").map(t => (t.from, t.transformer)))
    assertFalse(s.contains("abd") || s.contains("abcd"))
    val id = new IdentityTransformation("q")
    assertEquals(("q", "q", None), (id.from, id.apply, id.transformer))
  }

  @Test def implConfigTransformationSubstitutesEveryComponent(): Unit = {
    val (x, y, z) = (Id("x", Some(IntType)), Id("y", Some(IntType)), Id("z", Some(IntType)))
    val p = Id("p", Some(RefType(IntType)))
    val config = (List(PointsToTerm(x, p)), Relational(">", x, NumLit(1)): Assertion,
      Set[Constraint](ConstraintRelational("=", x, y), ConstraintRelational("=", z, y)), List[Term](x, NumLit(1)),
      Relational("=", y, x): Assertion, Set[Constraint](ConstraintRelational("<", y, NumLit(0))))
    val tr = new ImplConfigTransformation(config, Map("x" -> z))
    // x becomes z in the first five components, so x = y turns into the z = y already present and
    // the set shrinks to one element. The sixth component is expected unchanged.
    assertEquals((List(PointsToTerm(z, p)), Relational(">", z, NumLit(1)), Set(ConstraintRelational("=", z, y)), List(z, NumLit(1)),
      Relational("=", y, z), config._6), tr.apply)
    assertEquals((config, None), (tr.from, tr.transformer))
  }

  @Test def stateCacheSeesEnclosingScopesOnly(): Unit = {
    val outer = new StateCache[String]()(len, sim, mutable.HashedBagConfiguration.compact[String])
    outer.put("abc")
    val inner = outer.beginScope()
    inner.put("xyz")
    inner.put("wxyz")
    // The inner scope finds outer entries up to case, while the outer scope never sees inner
    // entries.
    assertTrue(inner.contains("ABC") && inner.contains("XYZ") && inner.contains("wxyz"))
    assertFalse(inner.contains("abd"))
    assertFalse(outer.contains("xyz") || outer.contains("wxyz"))
    // Ending the inner scope returns the outer cache, and the outermost cache has no enclosing
    // one.
    assertSame(outer, inner.endScope().get)
    assertEquals(None, outer.endScope())
  }

  @Test def stateCacheMapShadowsOuterKeys(): Unit = {
    val outer = new StateCacheMap[String, Int]()(len, sim)
    // put returns the value it replaced.
    assertEquals((None, Some(1)), (outer.put("ab", 1), outer.put("ab", 2)))
    val inner = outer.beginScope()
    inner.put("AB", 3)
    inner.put("c", 4)
    // The inner AB shadows the outer ab only inside the inner scope.
    assertEquals((Some(3), Some(2), None, None), (inner.get("ab"), outer.get("Ab"), outer.get("c"), inner.get("xy")))
    assertTrue(inner.contains("c") && !inner.contains("cd"))
  }

  @Test def specialCounterEnumeratesUpToEachLimit(): Unit = {
    val c = new SpecialCounter(Seq(1, 2))
    val all = Iterator.continually(c).takeWhile(_.hasNext).map(_.next().toList).toList
    // Each position counts from zero up to its limit inclusive, with the last changing fastest, so
    // limits 1 and 2 give 2 * 3 = 6 tuples.
    assertEquals(List(List(0, 0), List(0, 1), List(0, 2), List(1, 0), List(1, 1), List(1, 2)), all)
  }

  @Test def generatorSkipsTakenNames(): Unit = {
    val g = new Generator(Set("x0", "x2"))
    // Names are x followed by a counter, skipping x0 and x2. Once put marks x4 as taken, the next
    // name is x5.
    assertEquals(List("x1", "x3"), List(g.next(), g.next()))
    g.put("x4")
    assertEquals("x5", g.next())
  }
}
