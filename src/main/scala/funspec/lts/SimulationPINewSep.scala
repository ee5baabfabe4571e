package funspec.lts

import java.io.PrintWriter

import funspec.Conversion
import funspec.assertion._
import funspec.constraint._
import funspec.implicits.AssertionImplicits._
import funspec.implicits.ConstraintImplicits._
import funspec.implicits.TransitionImplicits._
import funspec.transition.PointsToTerm
import funspec.ttype.{AssertionType, RefType}
import scalax.util.Level

import scala.annotation.tailrec
import scala.collection.mutable
import scala.smt.SMTSolver

class SimulationPINewSep(solver: SMTSolver) extends AssertionSimulator {

  /**
   * The fields are heap cells, antecedent, its constraints (delta), allocated terms (sigma),
   * consequent, and its obligations (phi). The code reads them by position (_1 to _6), so the
   * order must not change.
   */
  type Config = (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint])

  var freshNamesGen: Generator = null

  val unionFindSMT: UnionFindSMT = new UnionFindSMT(solver)

  override def setDebugger(debuggerOut: PrintWriter): Unit = {
    super.setDebugger(debuggerOut)
    unionFindSMT.setDebugger(debuggerOut)
  }

  override def changeLevel(level: Level.Value): Unit = {
    super.changeLevel(level)
    unionFindSMT.changeLevel(level)
  }

  /**
   * Each query resets the fresh-name generator, the call counter and both caches. An instance
   * handles one query at a time.
   */
  final def impliesImpl(p: Assertion, q: Assertion): Boolean = {
    // Fresh names avoid the identifiers that occur in p and q.
    freshNamesGen = new Generator(anv.visit(p) ++ anv.visit(q))
    simCallCounter = 0
    simCallMap = mutable.Map.empty
    val cache = new SimilaritySet2[Config, Map[String, Term]]()(new ConfigurationSimilarityComparator())
    val leftCache = new SimilaritySet[Config]()(leftSimilarityHashCodeTerm, isLeftSimilarTerm)
    simulationRecCached(cache, leftCache, Nil, p, Nil, Set(), Nil, q, Nil, Set())
  }

  type LeftT = (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint])

  /**
    * Compute the power set
    */
  def power[A](s: List[A]): List[List[A]] = {
    @tailrec
    def pwr(s: List[A], acc: List[List[A]]): List[List[A]] = {
      s match {
        case Nil => acc
        // For List(1, 2) the result is List(List(2,1), List(2), List(1), List()), which is 2^n
        // subsets with elements reversed. An empty input gives List(List()).
        case a :: as => pwr(as, acc.map(a :: _) ::: acc)
      }
    }
    pwr(s, Nil :: Nil)
  }

  class ConfigurationSimilarityComparator extends SimilarityComparator[Config, Map[String, Term]] {

    /**
     * Only p and q feed the hash, so configurations that differ in heap, constraints or sigma
     * share a bucket and isSimilar decides.
     */
    override def similarityHashCode(t: Config): Int =
      Assertion.hashIgnoreFNNT(t._2, t._5)

    /**
      * Checks if the term is similar to an element of the cache, in case there is not an exact match
      *
      * @param e the term
      * @param t the cache element
      * @return the transformation of the term into the cache element, if there is one
      */
    override def isSimilar(e: Config, t: Config): Option[Transformation[Config, Map[String, Term]]] = {
      // if the terms are similar modulo alpha, then the following must hold:
      //    there must be a set of substitutions of the form [v0/v1,v1/v0] globally
      //    within phi, delta, sigma(?)
      // 1. find the non-alpha substitutions for e
      // 2. apply them to e
      // 4. if the result is exactly equal to t, we are done
      // 5. if not, for all variables that have not been mapped, find possible substitutions from the free variables of t
      // 6. for the rest of the free variables in t that did not come up in e, just add identity substitution
      // 7. create all possible xi with the above
      // 6. check if any xi is a match

      // alpha conversion for p and q
      val conv: Seq[Assertion] = Conversion.alpha(e._2, e._5, t._2, t._5)
      val nap: Assertion = conv(0)
      val naq: Assertion = conv(1)
      val np: Assertion = conv(2)
      val nq: Assertion = conv(3)
      // free variables for p: FV(P0) \cup FV(delta0) \cup FV(sigma0) \cup FV(ph0)
      val fv: Set[Identifier] = afvv.visit(e._2) ++
        e._3.flatMap(cfvv.visit(_)) ++
        e._4.flatMap(tfvv.visit(_)).toSet ++
        e._1.flatMap(transfvv.visit(_))
      // find if there are non-alpha substitutions for e
      val mapOptP = unifier.unify(nap, np)
      val mapOptQ = unifier.unify(naq, nq)
      (mapOptP, mapOptQ) match {
        case (Some(ux0), Some(uy0)) =>
          var ux = ux0
          var uy = uy0
          val assertionsFVP: Set[Identifier] = afvv.visit(nap) ++ afvv.visit(np)
          // add self substitutions, e.g., x -> x, for unmapped variables
          for (fv <- assertionsFVP)
            if (!ux.contains(fv)) ux += (fv -> fv)
          val xFree = ux.filter(p => p._1.isInstanceOf[Identifier] && assertionsFVP.contains(p._1.asInstanceOf[Identifier]))
          val assertionsFVQ: Set[Identifier] = afvv.visit(naq) ++ afvv.visit(nq)
          // add self substitutions, e.g., x -> x, for unmapped variables
          for (fv <- assertionsFVQ)
            if (!uy.contains(fv)) uy += (fv -> fv)
          val yFree = uy.filter(p => p._1.isInstanceOf[Identifier] && assertionsFVQ.contains(p._1.asInstanceOf[Identifier]))
          // check that the substituition is consistent, i.e., no x-> y, x-> z
          for (p <- xFree)
            yFree.get(p._1) match {
              case None =>
              case Some(z) =>
                if (z != p._2) return None
            }
          // collect the substitutions [fp/fa] and [fp'/fa]
          val resMap = (xFree ++ yFree).filter(p => p._1.isInstanceOf[Identifier] &&
            (assertionsFVP.contains(p._1.asInstanceOf[Identifier]) || assertionsFVQ.contains(p._1.asInstanceOf[Identifier])))
          val fixedSubstMap = resMap.map(p => (p._1.asInstanceOf[Identifier], p._2))
          // check if we can get a match
          val assertion = amsv.visit(e._2, fixedSubstMap.map(x => (x._1.getName, x._2)))
          // The fixed substitution alone must already rewrite p and q into t's. Otherwise the
          // candidate is rejected before the costly enumeration.
          if (assertion!=t._2) return None
          val assertion1 = amsv.visit(e._5, fixedSubstMap.map(x => (x._1.getName, x._2)))
          if (assertion1!=t._5) return None
          // compute the remaining free vars
          val ctyGroups = mutable.HashMap[AssertionType, mutable.Set[Identifier]]()
          // Free variables not fixed by unification are grouped by type. Only variables of t with
          // the same type are candidates, and getType.get throws on an untyped identifier.
          val remainingfv = fv -- fixedSubstMap.map(_._1).toSet
          for (v <- remainingfv) {
            val ty = v.getType.get
            ctyGroups.get(ty) match {
              case None => ctyGroups.put(ty, mutable.HashSet[Identifier]() += v)
              case Some(x) => x += v
            }
          }
          val nfv: scala.collection.Set[Identifier] = afvv.visit(t._2) ++
            t._3.flatMap(cfvv.visit(_)) ++
            t._4.flatMap(tfvv.visit(_)).toSet ++
            afvv.visit(t._5) ++
            t._1.flatMap(transfvv.visit(_))
          // group the free vars of t by assertion type
          val tyGroups = mutable.HashMap[AssertionType, mutable.Set[Identifier]]()
          for (v <- nfv) {
            val ty = v.getType.get
            tyGroups.get(ty) match {
              case None => tyGroups.put(ty, mutable.HashSet[Identifier]() += v)
              case Some(x) => x += v
            }
          }
          val thetaL = mutable.ListBuffer[mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]]()
          //for each possible assertion type, we produce a list of possible substitutions
          for ((ty, vars) <- ctyGroups) {
            val thetaTyL = mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]()
            tyGroups.get(ty) match {
              // A type that has no variables in t adds no choice, so variables of that type stay
              // unmapped.
              case None =>
              case Some(x) =>
                // create theta lists
                val allList = mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]()
                // Candidates are not required to be distinct, so two variables of e may map to the
                // same variable of t.
                for (varr <- vars) {
                  val list = mutable.ListBuffer[(String, Identifier)]()
                  for (e <- x)
                    list += (varr.getName -> e)
                  allList += list
                }
                // The limits are the last valid index of each list. Each counter value picks one
                // entry per list, so the number of choices is the product of the list sizes.
                val llimit = allList.map(_.size - 1)
                val lcounter = new SpecialCounter(llimit)
                while (lcounter.hasNext) {
                  val seq = lcounter.next()
                  val jointThetaL = mutable.ListBuffer[(String, Identifier)]()
                  for (idx <- 0 to (seq.length - 1)) {
                    jointThetaL += allList(idx)(seq(idx))
                  }
                  thetaTyL += jointThetaL
                }
                thetaL += thetaTyL
            }
          }
          val limit = thetaL.map(_.size - 1)
          val counter = new SpecialCounter(limit)
          val finalThetaL = mutable.ListBuffer[Map[String, Term]]()
          while (counter.hasNext) {
            val seq = counter.next()
            // The fixed substitutions go in first. remainingfv excludes their variables, so the
            // per-type choices never overwrite them.
            val jointThetaL = mutable.Map[String, Term]()
            for (p <- fixedSubstMap)
              jointThetaL += (p._1.getName -> p._2)
            for (idx <- 0 to (seq.length - 1)) {
              val ey = thetaL(idx)(seq(idx))
              jointThetaL ++= ey
            }
            finalThetaL += jointThetaL.toMap
          }
          for (theta <- finalThetaL) {
            // apply theta to the entire configuration
            val transform = new ImplConfigTransformation(e, theta)
            val (far, fap, fadelta, fasigma, faq, faphi) = transform()
            // A candidate is accepted only if p and q match t exactly, every transformed heap cell
            // occurs in t's heap (diff is a multiset difference), t's delta implies the
            // transformed delta, and t's delta plus the transformed phi implies t's phi. Each .get
            // throws if the solver returns no answer.
            if (fap == t._2 &&
              faq == t._5 &&
              far.diff(t._1).isEmpty &&
              unionFindSMT.checkValidImplication(ConstraintAndSet(t._3), ConstraintAndSet(fadelta)).get &&
              unionFindSMT.checkValidImplication(ConstraintAndSet(t._3 ++ faphi), ConstraintAndSet(t._6)).get
            ) {
              return Some(transform)
            }
          }
        case _ => None
      }
      None
    }

  }

  /**
   * The substituted configuration is computed at most once, on first apply.
   */
  class ImplConfigTransformation(c: Config, theta: Map[String, Term]) extends AbstractTransformation[Config, Map[String, Term]](c, Some(theta)) {

    override def apply(): Config = transformed

    lazy val transformed: Config = {
      val far = c._1.map(transmsv.visit(_, theta).asInstanceOf[PointsToTerm])
      val fap = amsv.visit(c._2, theta)
      val fadelta = c._3.map(cmsv.visit(_, theta))
      val fasigma = c._4.map(tmsv.visit(_, theta))
      val faq = amsv.visit(c._5, theta)
      val faphi = c._6.map(cmsv.visit(_, theta))
      (far, fap, fadelta, fasigma, faq, faphi)
    }
  }

  // caching techniques

  def isLeftSimilarTerm(e: LeftT, t: LeftT): Boolean = {
    // alpha conversion for p
    val conv: Seq[Assertion] = Conversion.alpha(e._2, t._2)
    val nap: Assertion = conv(0)
    val np: Assertion = conv(1)
    // free variables for p: FV(P0) \cup FV(delta0) \cup FV(sigma0) \cup FV(ph0)
    val fv: Set[Identifier] = afvv.visit(e._2) ++
      e._3.flatMap(cfvv.visit(_)) ++
      e._4.flatMap(tfvv.visit(_)).toSet ++
      e._1.flatMap(transfvv.visit(_))
    // find if there are non-alpha substitutions for e
    val mapOpt = unifier.unify(nap, np)
    mapOpt match {
      case Some(ux0) =>
        var ux = ux0
        val assertionsFVP: Set[Identifier] = afvv.visit(nap) ++ afvv.visit(np)
        // add self substitutions, e.g., x -> x, for unmapped variables
        for (fv <- assertionsFVP)
          if (!ux.contains(fv)) ux += (fv -> fv)
        // collect the substitutions [fp/fa] and [fp'/fa]
        val fixedSubstMapHelper = ux.filter(p => p._1.isInstanceOf[Identifier] &&
          assertionsFVP.contains(p._1.asInstanceOf[Identifier]))
        // Fixed substitutions are limited to free variables of e's configuration.
        val fixedSubstMap =
          fixedSubstMapHelper.filter(p => p._1.isInstanceOf[Identifier] && fv.contains(p._1.asInstanceOf[Identifier]))
            .map(p => (p._1.asInstanceOf[Identifier], p._2))
        // check if we can get a match
        val assertion = amsv.visit(e._2, fixedSubstMap.map(x => (x._1.getName, x._2)))
        if (assertion!=t._2) return false
        // compute the remaining free vars
        val ctyGroups = mutable.HashMap[AssertionType, mutable.Set[Identifier]]()
        val remainingfv = fv -- fixedSubstMap.map(_._1).toSet
        for (v <- remainingfv) {
          val ty = v.getType.get
          ctyGroups.get(ty) match {
            case None => ctyGroups.put(ty, mutable.HashSet[Identifier]() += v)
            case Some(x) => x += v
          }
        }
        val nfv: scala.collection.Set[Identifier] = afvv.visit(t._2) ++
          t._3.flatMap(cfvv.visit(_)) ++
          t._4.flatMap(tfvv.visit(_)).toSet ++
          afvv.visit(t._5) ++
          t._1.flatMap(transfvv.visit(_))
        // group the free vars of t by assertion type
        val tyGroups = mutable.HashMap[AssertionType, mutable.Set[Identifier]]()
        for (v <- nfv) {
          val ty = v.getType.get
          tyGroups.get(ty) match {
            case None => tyGroups.put(ty, mutable.HashSet[Identifier]() += v)
            case Some(x) => x += v
          }
        }
        val thetaL = mutable.ListBuffer[mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]]()
        //for each possible assertion type, we produce a list of possible substitutions
        for ((ty, vars) <- ctyGroups) {
          val thetaTyL = mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]()
          tyGroups.get(ty) match {
            case None =>
            case Some(x) =>
              // create theta lists
              val allList = mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]()
              for (varr <- vars) {
                val list = mutable.ListBuffer[(String, Identifier)]()
                for (e <- x)
                  list += (varr.getName -> e)
                allList += list
              }
              val llimit = allList.map(_.size - 1)
              val lcounter = new SpecialCounter(llimit)
              while (lcounter.hasNext) {
                val seq = lcounter.next()
                val jointThetaL = mutable.ListBuffer[(String, Identifier)]()
                for (idx <- 0 to (seq.length - 1)) {
                  jointThetaL += allList(idx)(seq(idx))
                }
                thetaTyL += jointThetaL
              }
              thetaL += thetaTyL
          }
        }
        val limit = thetaL.map(_.size - 1)
        val counter = new SpecialCounter(limit)
        val finalThetaL = mutable.ListBuffer[Map[String, Term]]()
        while (counter.hasNext) {
          val seq = counter.next()
          val jointThetaL = mutable.Map[String, Term]()
          for (p <- fixedSubstMap)
            jointThetaL += (p._1.getName -> p._2)
          for (idx <- 0 to (seq.length - 1)) {
            val ey = thetaL(idx)(seq(idx))
            jointThetaL ++= ey
          }
          finalThetaL += jointThetaL.toMap
        }
        for (theta <- finalThetaL) {
          // apply theta to the entire configuration
          val fap = amsv.visit(e._2, theta)
          val fadelta = e._3.map(cmsv.visit(_, theta))
          val faq = amsv.visit(e._5, theta)
          val faphi = e._6.map(cmsv.visit(_, theta))
          val far = e._1.map(transmsv.visit(_, theta))
          // Only p and delta decide left similarity, and q and phi are not compared.
          if (fap == t._2 &&
            unionFindSMT.checkValidImplication(ConstraintAndSet(t._3), ConstraintAndSet(fadelta)).get) {
            return true
          }
        }
        false
      case _ => false
    }
  }

  var simCallCounter = 0
  var simCallMap: mutable.Map[Config, Int] = mutable.Map.empty

  /**
    * Computes a hash that will be common for all left-similar terms, i.e., same precondition
    */
  def leftSimilarityHashCodeTerm(t: LeftT): Int = {
    // Only the antecedent is hashed, matching isLeftSimilarTerm.
    Assertion.hashIgnoreFNNT(t._2)
  }

  def simulationRecCached(theCache: SimilaritySet2[Config, Map[String, Term]],
                          theAssumptions: SimilaritySet[Config],
                          ph: List[PointsToTerm], p: Assertion, prem: List[Assertion], odelta: Set[Constraint], sigma: List[Term],
                          q: Assertion, qrem: List[Assertion], ophi: Set[Constraint]): Boolean = {
    simCallCounter += 1

    // This is p with its remainders folded back into Sep, and it is the form used in cache and
    // assumption keys.
    lazy val pcache = prem.foldLeft(p)((r, a) => Sep(r, a))
    lazy val qcache = qrem.foldLeft(q)((r, a) => Sep(r, a))

    // rSigma states that every sigma term is non-null and that the terms are pairwise distinct.
    // For sigma = [a, b] it is a != null && b != null && distinct(a, b).
    lazy val sigmaCons = ConstraintDistinctTerm(sigma)
    lazy val sigmaConsSimpl = csimplifier.visit(sigmaCons)
    lazy val rSigma: Constraint = sigma.foldRight(sigmaConsSimpl)({ case (id, r) =>
      ConstraintAnd(ConstraintNot(ConstraintRelational("=", id, NullLit(id.getType))), r)
    })

    // initial simplification of input constraints
    var delta: Set[Constraint] = odelta.map(csimplifier.visit(_)).filter(_ != BoolConstraint(true))
    var phi: Set[Constraint] = ophi.map(csimplifier.visit(_)).filter(_ != BoolConstraint(true))

    // The call number is recorded only so debug messages can name the configuration a cache hit
    // came from.
    simCallMap.put((ph, pcache, delta, sigma, qcache, phi), simCallCounter)
    println(s"($simCallCounter) ${if (ph.isEmpty) "emp" else ph.mkString("*")}; $pcache; ${delta.mkString("{", ",", "}")} ~>${sigma.mkString("{", ",", "}")} $qcache; ${phi.mkString("{", ",", "}")}", Level.DEBUG)
    // look for equality constraints of the form id1 = id2, and remove the substitution from the configuration
    var theta: Map[String, Term] = Map()
    var cdelta: Set[Constraint] = Set() //new delta
    // Equalities between two identifiers become the substitution theta and leave delta. If any
    // exist, the else branch applies theta everywhere and recurses, so the phases below always see
    // a delta without them.
    for (const <- delta) {
      const match {
        case ConstraintRelational("=", x: Identifier, y: Identifier) => theta = theta + (x.getName -> y)
        case _ => cdelta = cdelta + const
      }
    }
    if (theta.isEmpty) {
      // PHASE 0: Check if delta and sigma are inconsistent
      val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma),
        BoolConstraint(false))
      // If delta and sigma together are unsatisfiable, the implication holds vacuously. An
      // undecided result (None) just continues.
      res match {
        case Some(true) => return true
        case _ =>
      }
      var assumptions = theAssumptions
      var cache = theCache

      // PHASE 1: Clean-up and simplify the configuration
      // 1.1 Split separating conjunctions into the remainders
      q match {
        case Sep(l, r) =>
          // move the spatial portion into the rhs of the configuration
          return simulationRecCached(cache, assumptions, ph, p, prem, delta, sigma, l, r :: qrem, phi)
        case _ =>
      }
      p match {
        case Sep(l, r) =>
          // move the spatial portion into the lhs of the configuration
          return simulationRecCached(cache, assumptions, ph, l, r :: prem, delta, sigma, q, qrem, phi)
        case _ =>
      }

      // look for a similar configuration in the cache, trying every permutation of the remainders
      for (lp <- power(prem).sortWith(_.size >= _.size))
        for (rhop <- lp.permutations) {
          val pcache = rhop.foldLeft(p)((r, a) => Sep(r, a))
          for (lq <- power(qrem).sortWith(_.size >= _.size))
            for (rhoq <- lq.permutations) {
              val qcache = rhoq.foldLeft(q)((r, a) => Sep(r, a))
              cache.get((ph, pcache, delta, sigma, qcache, phi)) match {
                case None =>
                case Some(transform) =>
                  simCallMap.get(transform.from).foreach(n =>
                    println(s"Found similar configuration: ($simCallCounter), ($n)", Level.DEBUG))
                  // On a hit, the matched part is used up. Its heap cells leave ph and their
                  // addresses move to sigma, the cached phi becomes an assumption in delta, both
                  // heads become true, and the matched remainders are removed.
                  return simulationRecCached(cache, assumptions, ph.diff(transform.apply._1), BoolAssertion(true),
                    prem.diff(rhop), delta ++ transform.apply._6, transform.apply._1.map(_.t) ::: sigma,
                    BoolAssertion(true), qrem.diff(rhoq), phi)
              }
            }
        }
      // The current configuration is stored only after the lookup missed, so it can never match
      // itself.
      cache = cache.put((ph, pcache, delta, sigma, qcache, phi))

      p match {
        // A false antecedent makes the implication true.
        case ba: BoolAssertion if !ba.b =>
          return true
        case _ =>
      }

      // A pure consequent head is deferred into phi and proven at the end.
      if (isExpression(q)) qrem match {
        case head :: tail =>
          // move to lhs for variable substitution
          return simulationRecCached(cache, assumptions, ph, p, prem, delta, sigma, head, tail, phi + q)
        case Nil =>
      }

      // 1.3 Move any pure assertions into the side condition.
      if (isExpression(p)) prem match {
        case head :: tail =>
          return simulationRecCached(cache, assumptions, ph, head, tail, delta + p, sigma, q, qrem, phi)
        case Nil =>
      }

      // 1.4 Move all concrete heap objects into the stack.
      if (isExpression(q) && !ph.isEmpty) {
        return simulationRecCached(cache, assumptions, Nil, p, prem, delta, ph.map(_.t) ::: sigma, q, qrem, phi)
      }

      // PHASE 2: Handle pure assertion checking
      (p, q) match {
        // Both sides are pure, so the check is p && delta && rSigma implies q && phi. The .get
        // throws if the solver cannot decide.
        case (x, y) if isExpression(x) && isExpression(y) =>
          // REFL
          val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(x, ConstraintAnd(ConstraintAndSet(delta), rSigma)), ConstraintAnd(y, ConstraintAndSet(phi)))
          return res.get
        case _ =>
      }

      // 2.0 handle if then else, let and recursive applications in the consequent
      q match {
        // Both branches must hold. The condition is assumed in delta and also added to phi, and
        // the else branch is skipped if the then branch fails.
        case If(e, tthen, eelse) =>
          val ec: Constraint = e
          val notec: Constraint = ConstraintNot(ec)
          val thenR = simulationRecCached(cache, assumptions, ph, p, prem, delta + ec, sigma, tthen, qrem, phi + ec)
          if (thenR)
            return simulationRecCached(cache, assumptions, ph, p, prem, (delta + notec), sigma, eelse, qrem, phi + notec)
          else
            return false
        case Let(x, e, qp) =>
          val qpr = amsv.visit(qp, Map(x -> e))
          return simulationRecCached(cache, assumptions, ph, p, prem, delta, sigma, qpr, qrem, phi)
        // Recursive applications unfold one step. Termination relies on the cache and the
        // assumptions.
        case RecApp(r: Recursor, l) =>
          return simulationRecCached(cache, assumptions, ph, p, prem, delta, sigma, r(l), qrem, phi)
        case _ =>
      }

      // handle if then else, let and recursive applications in the antecedent
      p match {
        case If(e, tthen, eelse) =>
          val ec: Constraint = e
          val notec: Constraint = ConstraintNot(ec)
          val thenR = simulationRecCached(cache, assumptions, ph, tthen, prem, delta + ec, sigma, q, qrem, phi + ec)
          if (thenR)
            return simulationRecCached(cache, assumptions, ph, eelse, prem, delta + notec, sigma, q, qrem, phi + notec)
          else
            return false
        case Let(x, e, pp) =>
          val ppr = amsv.visit(pp, Map(x -> e))
          return simulationRecCached(cache, assumptions, ph, ppr, prem, delta, sigma, q, qrem, phi)
        case RecApp(r: Recursor, l) =>
          return simulationRecCached(cache, assumptions, ph, r(l), prem, delta, sigma, q, qrem, phi)
        case _ =>
      }

      // 2.1 RULE Dereference from the right, when a heap cell is known to match.
      q match {
        // The first heap cell whose address provably equals x is consumed, and a is bound to its
        // content. There is no backtracking, and if no cell matches, control falls through.
        case LetDeref(a, x, qr) if !ph.isEmpty =>
          ph.foreach { t =>
            val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma),
              ConstraintRelational("=", t.t, x))
            res match {
              case Some(true) =>
                return simulationRecCached(cache, assumptions, ph.diff(List(t)), p, prem, delta, t.t :: sigma,
                  amsv.visit(qr, Map(a -> t.y)), qrem, phi)
              case _ =>
            }
          }
        case LetDerefTerm(a, x, qr) if !ph.isEmpty =>
          ph.foreach { t =>
            val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma),
              ConstraintRelational("=", t.t, x))
            res match {
              case Some(true) =>
                return simulationRecCached(cache, assumptions, ph.diff(List(t)), p, prem, delta, t.t :: sigma,
                  amsv.visit(qr, Map(a -> t.y)), qrem, phi)
              case _ =>
            }
          }
        case _ =>
      }

      // dereference from the left, or bring another antecedent assertion to the front
      var rem: List[Assertion] = List()
      var f = p :: prem
      while (f != Nil) {
        val x = f.head
        f = f.tail
        val prem = rem ::: f
        x match {
          case LetDeref(a, b, e) =>
            val freshName = freshNamesGen.next
            val yty = b.getType.get
            // b must have a reference type. Otherwise the cast throws, and the fresh cell gets the
            // referenced type.
            val bidt = Some(yty.getRefinedType.asInstanceOf[RefType].t)
            val bid = Id(freshName, bidt)
            val ppr = amsv.visit(e, Map(a -> bid))
            val trans = PointsToTerm(b, bid)
            // Unfolding a deref on the left records the current configuration as an assumption.
            // When heap cells exist and q is still spatial, unfolding happens only if this
            // configuration is not yet assumed, which stops endless unfolding.
            if (ph.isEmpty || isExpression(q)) {
              assumptions = assumptions.put((ph, pcache, delta, sigma, qcache, phi))
              return simulationRecCached(cache, assumptions, trans :: ph, ppr, prem, delta, sigma, q, qrem, phi)
            } else if (!assumptions.contains((ph, pcache, delta, sigma, qcache, phi))) {
              assumptions = assumptions.put((ph, pcache, delta, sigma, qcache, phi))
              return simulationRecCached(cache, assumptions, trans :: ph, ppr, prem, delta, sigma, q, qrem, phi)
            }
          case LetDerefTerm(a, b, e) =>
            val freshName = freshNamesGen.next
            val yty = b.getType.get
            val bidt = Some(yty.getRefinedType.asInstanceOf[RefType].t)
            val bid = Id(freshName, bidt)
            val ppr = amsv.visit(e, Map(a -> bid))
            val trans = PointsToTerm(b, bid)
            if (ph.isEmpty || isExpression(q)) {
              assumptions = assumptions.put((ph, pcache, delta, sigma, qcache, phi))
              return simulationRecCached(cache, assumptions, trans :: ph, ppr, prem, delta, sigma, q, qrem, phi)
            } else if (!assumptions.contains((ph, pcache, delta, sigma, qcache, phi))) {
              assumptions = assumptions.put((ph, pcache, delta, sigma, qcache, phi))
              return simulationRecCached(cache, assumptions, trans :: ph, ppr, prem, delta, sigma, q, qrem, phi)
            }
          case _ =>
            // A non-deref assertion other than p is brought to the front and retried. The
            // comparison is structural, so a remainder equal to p is skipped.
            if (x != p)
              return simulationRecCached(cache, assumptions, ph, x, prem, delta, sigma, q, qrem, phi)
        }
        rem = rem :+ x
      }

      // This is the fallback. It tries each cell and adds address equality to phi as an
      // obligation. If that makes the assumptions contradictory, the goal becomes false, with phi
      // {false}. The result is true if any cell succeeds.
      q match {
        case LetDeref(a, x, qp) if !ph.isEmpty =>
          ph.exists { t =>
            val phiP = phi + ConstraintRelational("=", t.t, x)
            val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta),
              ConstraintAnd(rSigma, ConstraintAndSet(phiP))), BoolConstraint(false))
            res match {
              case None | Some(false) =>
                simulationRecCached(cache, assumptions, ph.diff(List(t)), p, prem, delta, t.t :: sigma,
                  amsv.visit(qp, Map(a -> t.y)), qrem, phiP)
              case Some(true) =>
                simulationRecCached(cache, assumptions, ph.diff(List(t)), p, prem, delta, t.t :: sigma,
                  BoolAssertion(false), Nil, Set(BoolConstraint(false)))
            }
          }
        case LetDerefTerm(a, x, qp) if !ph.isEmpty =>
          ph.exists { t =>
            val phiP = phi + ConstraintRelational("=", t.t, x)
            val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta),
              ConstraintAnd(rSigma, ConstraintAndSet(phiP))), BoolConstraint(false))
            res match {
              case None | Some(false) =>
                simulationRecCached(cache, assumptions, ph.diff(List(t)), p, prem, delta, t.t :: sigma,
                  amsv.visit(qp, Map(a -> t.y)), qrem, phiP)
              case Some(true) =>
                simulationRecCached(cache, assumptions, ph.diff(List(t)), p, prem, delta, t.t :: sigma,
                  BoolAssertion(false), Nil, Set(BoolConstraint(false)))
            }
          }
        case _ =>
          // the remaining antecedent must be inconsistent
          unionFindSMT.checkValidImplication(ConstraintAnd(p, ConstraintAnd(ConstraintAndSet(delta), rSigma)), BoolConstraint(false)).get
      }

    } else {
      println("Removing Assumption Equalities", Level.DEBUG)
      // cdelta omits the identifier equalities, so they are not re-read as substitutions.
      simulationRecCached(theCache, theAssumptions, ph.map(transmsv.subst(theta, _).asInstanceOf[PointsToTerm]), amsv.visit(p, theta), prem.map(amsv.visit(_, theta)), cdelta.map(cmsv.subst(theta, _)), sigma.map(tmsv.subst(theta, _)), amsv.visit(q, theta), qrem.map(amsv.visit(_, theta)), phi.map(cmsv.subst(theta, _)))
    }

  }
}
