/*
 * Decides whether one assertion implies another by a recursive simulation over a six-part state:
 * pending points-to facts (ph), the left assertion p, its path constraints delta, the list of
 * loaded terms sigma, the right assertion q, and its constraints phi. impliesImpl seeds a
 * fresh-name generator and two similarity sets, then calls simulationRecCached. That method
 * unfolds If, Let and recursor applications on the right before the left, and matches loads on the
 * right against pending left loads. Each path ends in an SMT implication or unsatisfiability check
 * through unionFindSMT. A state similar to one already recorded counts as proved, which lets
 * repeated recursor unfoldings close; isSimilarTerm and isLeftSimilarTerm define similarity by
 * unification plus a solver-checked search over type-preserving renamings.
 */
package funspec.lts

import java.io.PrintWriter

import funspec.Conversion.alpha
import funspec.assertion._
import funspec.constraint._
import funspec.implicits.AssertionImplicits._
import funspec.implicits.ConstraintImplicits._
import funspec.implicits.TransitionImplicits._
import funspec.transition.PointsToTerm
import funspec.ttype.{AssertionType, RefType}
import scala.smt.SMTSolver

/**
 * Decides implication between assertions by simulating the left assertion with the right one.
 */
class SimulationPINew(solver: SMTSolver) extends AssertionSimulator {
  // Define a fresh names generator
  var freshNamesGen: Generator = _

  /**
   * Wraps the same solver, and every validity and unsatisfiability test below goes through it.
   * checkValidImplication returns an Option, and the code counts only Some(true) as a proof.
   */
  val unionFindSMT = new UnionFindSMT(solver)

  /**
   * Forwards the writer to unionFindSMT as well, so its solver queries are traced to the same
   * output.
   */
  override def setDebugger(debuggerOut: PrintWriter) = {
    super.setDebugger(debuggerOut)
    unionFindSMT.setDebugger(debuggerOut)
  }

  /**
   * Hash for the full-state cache: only p and q (tuple fields 2 and 5) feed it, the same two
   * fields isSimilarTerm unifies; constraints, ph and sigma are left to the similarity test
   * itself.
   */
  def similarityHashCodeTerm(t: (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint])) = {
    // Compute hash ignoring fold names and nnt
    Assertion.hashIgnoreFNNT(t._2, t._5)
  }

  /**
   * True when some substitution theta for the free variables of e turns e's components into ones
   * that t subsumes; simulationRecCached then treats the state as already proved.
   */
  def isSimilarTerm(e: (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint]), t: (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint])): Boolean = {
    // Check for alpha-equivalence up to fold names and nnt
    val conv = alpha(e._2, e._5, t._2, t._5)
    // conv holds the converted forms of the four arguments in argument order, so nap and naq come
    // from e and np and nq from t.
    val nap = conv(0)
    val naq = conv(1)
    val np = conv(2)
    val nq = conv(3)
    // Free variables of the two assertions and constraints
    val fv = afvv.visit(e._2) ++ e._3.flatMap(cfvv.visit(_)) ++ e._4.flatMap(tfvv.visit(_)).toSet ++ e._1.flatMap(transfvv.visit(_))
    // Provide a unifier of the assertions
    val mapOptP = unifier.unify(nap, np)
    // Both pairs must unify; if either unifier is None the match falls to the final case and
    // returns false.
    val mapOptQ = unifier.unify(naq, nq)
    (mapOptP, mapOptQ) match {
      case (Some(x), Some(y)) =>
        // Filter out substitutions of free variables in p and q (value of x,y)
        val assertionsFVP = afvv.visit(nap) ++ afvv.visit(np)
        // Only identifier keys that are free in the unified pair are kept, so unifier bindings for
        // other terms never reach theta.
        val xFree = x.filter({ case (k, v) => k.isInstanceOf[Identifier] && assertionsFVP.contains(k.asInstanceOf[Identifier]) })

        val assertionsFVQ = afvv.visit(naq) ++ afvv.visit(nq)
        val yFree = y.filter({ case (k, v) => k.isInstanceOf[Identifier] && assertionsFVQ.contains(k.asInstanceOf[Identifier]) })

        // Check for compatible unification, i.e. no [a -> b] and [a -> c], b != c
        xFree.foreach({ p =>
          // If the two unifiers send the same variable to different terms, e.g. x to a in one and
          // x to b in the other, no single theta serves both. The return exits isSimilarTerm
          // itself, not just the lambda.
          yFree.get(p._1) match {
            case Some(z) => if (z != p._2) return false
            case _ => ()
          }
        })

        // Restrict x and y to free variables of the assertions
        val resMap = (xFree ++ yFree).filter({ case (k, v) => k.isInstanceOf[Identifier] && (assertionsFVP.contains(k.asInstanceOf[Identifier]) || assertionsFVQ.contains(k.asInstanceOf[Identifier])) })

        // Keep map of free var to substituted value
        val fixedSubstMap: Map[funspec.assertion.Identifier, Term] = resMap.map(p => (p._1.asInstanceOf[Identifier], p._2))

        // Find variable mapping candidates
        // Remove all free variables we know the substitution for already
        // CTypes -> Var
        val ctyGroups = scala.collection.mutable.HashMap[AssertionType, scala.collection.mutable.Set[Identifier]]()
        // fv covers e's p, delta, sigma and ph but not its q or phi. Identifiers already fixed by
        // unification are removed, and the rest are bucketed by type so they are only renamed to
        // same-typed variables; getType.get needs every such identifier to carry a type.
        var remainingfv = fv -- fixedSubstMap.map(_._1).toSet

        for (v <- remainingfv) {
          val ty = v.getType.get
          ctyGroups.get(ty) match {
            case None => ctyGroups.put(ty, scala.collection.mutable.HashSet[Identifier]() += v)
            case Some(x) => x += v
          }
        }

        // Rename targets are all free variables of t, including those of its q, grouped by type
        // the same way.
        val nfv = afvv.visit(t._2) ++ t._3.flatMap(cfvv.visit(_)) ++ t._4.flatMap(tfvv.visit(_)).toSet ++ afvv.visit(t._5) ++ t._1.flatMap(transfvv.visit(_))
        // CTypes -> NewVar
        val tyGroups = scala.collection.mutable.HashMap[AssertionType, scala.collection.mutable.Set[Identifier]]()
        var remainingnfv = nfv

        for (v <- remainingnfv) {
          val ty = v.getType.get
          tyGroups.get(ty) match {
            case None => tyGroups.put(ty, scala.collection.mutable.HashSet[Identifier]() += v)
            case Some(x) => x += v
          }
        }

        // Create all type preserving var -> var |-> map
        var thetaL = scala.collection.mutable.ListBuffer[scala.collection.mutable.ListBuffer[scala.collection.mutable.ListBuffer[(String, Identifier)]]]()
        // For each type, allList holds one candidate list per e variable, pairing its name with
        // every t variable of that type, and each counter sequence picks one entry per list.
        // Example: e has Int variables x, y and t has u, v, w, so llimit is [2, 2] and the
        // sequence [0, 2] gives x to u and y to w.
        for ((k, vars) <- ctyGroups) {
          var thetaTyL = scala.collection.mutable.ListBuffer[scala.collection.mutable.ListBuffer[(String, Identifier)]]()
          tyGroups.get(k) match {
            case Some(x) =>
              var allList = scala.collection.mutable.ListBuffer[scala.collection.mutable.ListBuffer[(String, Identifier)]]()
              for (v <- vars) {
                var list = scala.collection.mutable.ListBuffer[(String, Identifier)]()
                for (e <- x) {
                  list += ((v.getName, e))
                }
                allList += list
              }
              val llimit: scala.collection.mutable.ListBuffer[Int] = allList.map(e => e.size - 1)
              val lcounter = new SpecialCounter(llimit)
              while (lcounter.hasNext) {
                val seq = lcounter.next()
                var jointThetaL = scala.collection.mutable.ListBuffer[(String, Identifier)]()
                for (idx <- 0 until seq.length) {
                  val ey = allList(idx)(seq(idx))
                  jointThetaL +=(ey)
                }
                thetaTyL += jointThetaL
              }
              thetaL += thetaTyL
            // With no t variable of this type, an empty group is still appended, so thetaL keeps
            // one entry per type of e.
            case None => thetaL += thetaTyL
          }
        }

        // Second level: the counter picks one per-type renaming from each group, and each
        // combination becomes one candidate theta keyed by variable name.
        val limit: scala.collection.mutable.ListBuffer[Int] = thetaL.map(e => e.size - 1)

        val counter = new SpecialCounter(limit)

        var finalThetaL = scala.collection.mutable.ListBuffer[scala.collection.immutable.Map[String, Term]]()

        while (counter.hasNext) {
          val seq = counter.next()
          var jointThetaL = scala.collection.mutable.Map[String, Term]()
          // Fixed substitutions go in first; remainingfv excluded those identifiers, so the
          // renamings added after them are for other variables.
          for (p <- fixedSubstMap) {
            jointThetaL += ((p._1.getName, p._2))
          }
          for (idx <- 0 until seq.length) {
            val ey = thetaL(idx)(seq(idx))
            jointThetaL ++= ey
          }
          finalThetaL += jointThetaL.toMap
        }

        // Candidates are tried in turn, and the first that passes returns true. A theta passes
        // when t's delta implies theta(e's delta), t's delta plus theta(e's phi) implies t's phi,
        // theta(e's q) equals t's q syntactically, and theta(e's ph) has no entry left after
        // multiset difference with t's ph. Calling .get on a None answer throws
        // NoSuchElementException.
        finalThetaL.foreach(theta => {
          val fap = amsv.visit(e._2, theta)
          val fadelta = e._3.map(cmsv.visit(_, theta))
          val faq = amsv.visit(e._5, theta)
          val faphi = e._6.map(cmsv.visit(_, theta))
          val far = e._1.map(transmsv.visit(_, theta))
          // new p implies old p
          if (unionFindSMT.checkValidImplication(ConstraintAndSet(t._3), ConstraintAndSet(fadelta)).get &&
            // old q implies new q
            unionFindSMT.checkValidImplication(ConstraintAndSet(t._3 ++ faphi), ConstraintAndSet(t._6)).get)
            if (faq == t._5 &&
              // new ph implies old ph
            far.diff(t._1).isEmpty) {
              return true
            }
        })
        false
      // Reached when either unification fails.
      case _ => false
    }
  }

  /**
   * Hash for the assumptions set: only p contributes, matching isLeftSimilarTerm, which compares
   * just the left assertions.
   */
  def leftSimilarityHashCodeTerm(t: (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint])) = {
    // Compute hash ignoring fold names and nnt
    Assertion.hashIgnoreFNNT(t._2)
  }

  /**
   * Weaker form of isSimilarTerm: only the p fields are converted and unified, and a theta
   * succeeds as soon as t's delta implies theta applied to e's delta; t's q, phi, sigma and ph
   * only widen the pool of rename targets.
   */
  def isLeftSimilarTerm(e: (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint]), t: (List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint])): Boolean = {
    // Check for alpha-equivalence up to fold names and nnt
    val conv = alpha(e._2, t._2)
    val nap = conv(0)
    val np = conv(1)
    // Free variables of the two assertions and constraints
    val fv = afvv.visit(e._2) ++ e._3.flatMap(cfvv.visit(_)) ++ e._4.flatMap(tfvv.visit(_)).toSet ++ e._1.flatMap(transfvv.visit(_))
    // Provide a unifier of the assertions
    val mapOpt = unifier.unify(nap, np)
    mapOpt match {
      case Some(x) =>
        // Filter out substitutions of free variables in p and q (value of x,y)
        val assertionsFV = afvv.visit(nap) ++ afvv.visit(np)
        val fixedSubstMapHelper = x.filter({ case (k, v) => k.isInstanceOf[Identifier] && assertionsFV.contains(k.asInstanceOf[Identifier]) })
        // Bindings are kept only for identifiers that are free in the unified pair and also free
        // in e's p, delta, sigma or ph.
        val fixedSubstMap: Map[funspec.assertion.Identifier, Term] = fixedSubstMapHelper.filter({ case (k, v) => k.isInstanceOf[Identifier] && fv.contains(k.asInstanceOf[Identifier]) }).map(p => (p._1.asInstanceOf[Identifier], p._2))

        // Find variable mapping candidates
        // Remove all free variables we know the substitution for already
        // CTypes -> Var
        val ctyGroups = scala.collection.mutable.HashMap[AssertionType, scala.collection.mutable.Set[Identifier]]()
        // Candidate renamings are built exactly as in isSimilarTerm.
        var remainingfv = fv -- fixedSubstMap.map(_._1).toSet

        for (v <- remainingfv) {
          val ty = v.getType.get
          ctyGroups.get(ty) match {
            case None => ctyGroups.put(ty, scala.collection.mutable.HashSet[Identifier]() += v)
            case Some(x) => x += v
          }
        }

        val nfv = afvv.visit(t._2) ++ t._3.flatMap(cfvv.visit(_)) ++ t._4.flatMap(tfvv.visit(_)).toSet ++ afvv.visit(t._5) ++ t._1.flatMap(transfvv.visit(_))
        // CTypes -> NewVar
        val tyGroups = scala.collection.mutable.HashMap[AssertionType, scala.collection.mutable.Set[Identifier]]()
        var remainingnfv = nfv

        for (v <- remainingnfv) {
          val ty = v.getType.get
          tyGroups.get(ty) match {
            case None => tyGroups.put(ty, scala.collection.mutable.HashSet[Identifier]() += v)
            case Some(x) => x += v
          }
        }

        // Create all type preserving var -> var |-> map
        var thetaL = scala.collection.mutable.ListBuffer[scala.collection.mutable.ListBuffer[scala.collection.mutable.ListBuffer[(String, Identifier)]]]()
        for ((k, vars) <- ctyGroups) {
          var thetaTyL = scala.collection.mutable.ListBuffer[scala.collection.mutable.ListBuffer[(String, Identifier)]]()
          tyGroups.get(k) match {
            case Some(x) =>
              var allList = scala.collection.mutable.ListBuffer[scala.collection.mutable.ListBuffer[(String, Identifier)]]()
              for (v <- vars) {
                var list = scala.collection.mutable.ListBuffer[(String, Identifier)]()
                for (e <- x) {
                  list += ((v.getName, e))
                }
                allList += list
              }
              val llimit: scala.collection.mutable.ListBuffer[Int] = allList.map(e => e.size - 1)
              val lcounter = new SpecialCounter(llimit)
              while (lcounter.hasNext) {
                val seq = lcounter.next()
                var jointThetaL = scala.collection.mutable.ListBuffer[(String, Identifier)]()
                for (idx <- 0 until seq.length) {
                  val ey = allList(idx)(seq(idx))
                  jointThetaL +=(ey)
                }
                thetaTyL += jointThetaL
              }
              thetaL += thetaTyL
            case None => thetaL += thetaTyL
          }
        }

        val limit: scala.collection.mutable.ListBuffer[Int] = thetaL.map(e => e.size - 1)

        val counter = new SpecialCounter(limit)

        var finalThetaL = scala.collection.mutable.ListBuffer[scala.collection.immutable.Map[String, Term]]()

        while (counter.hasNext) {
          val seq = counter.next()
          var jointThetaL = scala.collection.mutable.Map[String, Term]()
          for (p <- fixedSubstMap) {
            jointThetaL += ((p._1.getName, p._2))
          }
          for (idx <- 0 until seq.length) {
            val ey = thetaL(idx)(seq(idx))
            jointThetaL ++= ey
          }
          finalThetaL += jointThetaL.toMap
        }

        // Only the constraint test decides here: the first theta whose image of e's delta follows
        // from t's delta returns true.
        finalThetaL.foreach(theta => {
          val fap = amsv.visit(e._2, theta)
          val fadelta = e._3.map(cmsv.visit(_, theta))
          val faq = amsv.visit(e._5, theta)
          val faphi = e._6.map(cmsv.visit(_, theta))
          val far = e._1.map(transmsv.visit(_, theta))
          // new p implies old p
          if (unionFindSMT.checkValidImplication(ConstraintAndSet(t._3), ConstraintAndSet(fadelta)).get) {
            return true
          }
        })
        false
      case _ => false
    }
  }

  /**
   * Fresh names must avoid every name in p and q, so the generator is rebuilt for each query; the
   * similarity sets are also new per call. The search starts with nothing pending, no constraints
   * and no loaded terms.
   */
  final override def impliesImpl(p: Assertion, q: Assertion): Boolean = {
    freshNamesGen = new Generator(anv.visit(p) ++ anv.visit(q))

    // cache records every state entered and matches by isSimilarTerm; leftCache is passed as the
    // assumptions set, which records states where a left load was taken and matches by
    // isLeftSimilarTerm.
    val cache = new SimilaritySet[(List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint])]()(similarityHashCodeTerm, isSimilarTerm)

    val leftCache = new SimilaritySet[(List[PointsToTerm], Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint])]()(leftSimilarityHashCodeTerm, isLeftSimilarTerm)

    simulationRecCached(cache, leftCache, List(), p, Set[Constraint](), List(), q, Set[Constraint]())
  }

  def simulationRecCached(
                           theCache: SimilaritySet[(List[PointsToTerm], Assertion, Set[funspec.constraint.Constraint], List[funspec.assertion.Term], Assertion, Set[funspec.constraint.Constraint])],
                           theAssumptions: SimilaritySet[(List[PointsToTerm], Assertion, Set[funspec.constraint.Constraint], List[funspec.assertion.Term], Assertion, Set[funspec.constraint.Constraint])],
                           ph: List[PointsToTerm], p: Assertion, delta: Set[Constraint], sigma: List[Term], q: Assertion, phi: Set[Constraint]
                         ): Boolean = {
    // rSigma says the loaded terms are pairwise distinct and each is non-null. For sigma = [a, b]
    // the fold gives not(a = null) and (not(b = null) and the simplified distinctness constraint
    // on a, b).
    lazy val sigmaCons = ConstraintDistinctTerm(sigma)
    lazy val sigmaConsSimpl = csimplifier.visit(sigmaCons)
    lazy val rSigma: Constraint = sigma.foldRight[Constraint](sigmaConsSimpl)((id, r) => ConstraintAnd(ConstraintNot(ConstraintRelational("=", id, NullLit(id.getType))), r))

    // If delta with rSigma is unsatisfiable, the state is unreachable and trivially simulated;
    // this test runs before the cache, so such states are never stored.
    val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), BoolConstraint(false))

    if (res == Some(true))
      return true

    var assumptions = theAssumptions
    var cache = theCache
    // A state similar to one on record counts as proved, which closes the search when unfolding
    // repeats a shape. The set returned by put is what the deeper calls below receive.
    if (cache.contains((ph, p, delta, sigma, q, phi)))
      return true
    else
      cache = cache.put((ph, p, delta, sigma, q, phi))

    p match {
      // valid trace: false
      case BoolAssertion(false) => return true
      case _ => ()
    }

    // Once q is a plain expression, nothing on the right will load again, so all pending targets
    // move into sigma, where rSigma makes them non-null and mutually distinct.
    if (isExpression(q) && ph.nonEmpty) {
      return simulationRecCached(cache, assumptions, List(), p, delta, ph.map(_.t) ::: sigma, q, phi)
    }

    (p, q) match {
      // valid trace: p and delta and R implies q
      case (p, q) if isExpression(p) && isExpression(q) =>
        // Both sides are expressions: the left expression with delta and rSigma must imply the
        // right expression together with phi.
        return unionFindSMT.checkValidImplication(ConstraintAnd(p, ConstraintAnd(ConstraintAndSet(delta), rSigma)), ConstraintAnd(q, ConstraintAndSet(phi))).get
      case _ => ()
    }

    q match {
      // A right-hand If is split before anything on the left. Both branches must hold, each with
      // its condition (or its negation) added to delta and phi alike, and the else branch is tried
      // only after the then branch succeeds.
      case If(e, tthen, eelse) =>
        val ec: Constraint = e
        val notec = ConstraintNot(ec)

        val thenR = simulationRecCached(cache, assumptions, ph, p, delta + ec, sigma, tthen, phi + ec)
        if (thenR) {
          val elseR = simulationRecCached(cache, assumptions, ph, p, delta + notec, sigma, eelse, phi + notec)
          return elseR
        }
        else
          return false
      case Let(x, e, qp) =>
        // Let is resolved by substituting e for x in the body, not by adding an equation.
        val qpr: Assertion = amsv.visit(qp, Map[String, Term](x -> e))

        return simulationRecCached(cache, assumptions, ph, p, delta, sigma, qpr, phi)
      case RecApp(recursor: Recursor, args) =>
        // A recursor application is unfolded by applying it to its arguments; the cache check
        // above is what stops endless unfolding.
        return simulationRecCached(cache, assumptions, ph, p, delta, sigma, recursor(args), phi)
      case _ => ()
    }

    // At this point q is no longer an If, Let or recursor application, so left-side splits below
    // always meet an already unfolded q.
    p match {
      // Non-deterministic choice trace: if e && phiTrue then p else p' ~> q, phi = if e && phiTrue then q else q' if can emulate both paths
      case If(e, tthen, eelse) =>
        val ec: Constraint = e
        val notec = ConstraintNot(ec)

        // The same q must simulate both left branches, each under its own branch condition.
        val thenR = simulationRecCached(cache, assumptions, ph, tthen, delta + ec, sigma, q, phi + ec)
        if (thenR) {
          val elseR = simulationRecCached(cache, assumptions, ph, eelse, delta + notec, sigma, q, phi + notec)
          return elseR
        }
        else
          return false
      // Let trace
      case Let(x, e, pp) =>
        val ppr: Assertion = amsv.visit(pp, Map[String, Term](x -> e))

        return simulationRecCached(cache, assumptions, ph, ppr, delta, sigma, q, phi)
      case RecApp(recursor: Recursor, args) =>
        return simulationRecCached(cache, assumptions, ph, recursor(args), delta, sigma, q, phi)
      // Program may fail or allocation may happen in the future trace: assume allocation that can lead to a valid trace
      case _ => ()
    }

    // A right load first tries the pending left loads. A pending term whose address t.t is
    // provably equal to x under delta and rSigma is consumed: it leaves ph, its address joins
    // sigma, and a becomes t.y. If none is proved equal, control falls through to the left-load
    // cases.
    q match {
      // Program proceeds with a loading trace 1: sigma push, check
      case LetDeref(a, x, qp) if ph.nonEmpty =>
        //TODO: Add symmetric rule 4
        for (t <- ph) {
          val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), ConstraintRelational("=", t.t, x))

          if (res == Some(true)) {
            // Only the first provably equal pending term is used; no other candidate is tried at
            // this step.
            return simulationRecCached(cache, assumptions, ph.diff(List(t)), p, delta, t.t :: sigma, amsv.visit(qp, Map[String, Term](a -> t.y)), phi)
          }
        }
      // Program proceeds with a loading trace 2: sigma push, check
      case LetDerefTerm(a, x, qp) if ph.nonEmpty =>
        //TODO: Add symmetric rule 4
        for (t <- ph) {
          val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), ConstraintRelational("=", t.t, x))

          if (res == Some(true)) {
            return simulationRecCached(cache, assumptions, ph.diff(List(t)), p, delta, t.t :: sigma, amsv.visit(qp, Map[String, Term](a -> t.y)), phi)
          }
        }
      case _ => ()
    }

    p match {
      // Program doesn't have to allocate trace 1, create fresh term, push to ph
      case LetDeref(b, y, pr) =>
        // A left load introduces a fresh identifier for the value read, typed as the target of y's
        // reference type, and records y pointing to it in ph. The refined type of y must be a
        // RefType, or the cast throws.
        val freshName = freshNamesGen.next()
        val bidt = Some(y.getType.get.getRefinedType.asInstanceOf[RefType].t)
        val bid = funspec.assertion.Id(freshName, bidt)
        val ppr = amsv.visit(pr, Map[String, Term](b -> bid))
        val trans = PointsToTerm(y, bid)
        // With ph empty or q already an expression, the step is always taken. Otherwise it is
        // taken only if no similar assumption is recorded, which keeps ph from growing through
        // repeated left loads; when refused, control falls to the right-load cases below.
        if (ph.isEmpty || isExpression(q)) {
          assumptions = assumptions.put(ph, p, delta, sigma, q, phi)
          return simulationRecCached(cache, assumptions, trans :: ph, ppr, delta, sigma, q, phi)
        }
        else if (!assumptions.contains((ph, p, delta, sigma, q, phi))) {
          assumptions = assumptions.put(ph, p, delta, sigma, q, phi)
          return simulationRecCached(cache, assumptions, trans :: ph, ppr, delta, sigma, q, phi)
        }
      // Program doesn't have to allocate trace 2, create fresh term, push to ph
      case LetDerefTerm(b, y, pr) =>
        val freshName = freshNamesGen.next()
        val bidt = Some(y.getType.get.getRefinedType.asInstanceOf[RefType].t)
        val bid = funspec.assertion.Id(freshName, bidt)
        val ppr = amsv.visit(pr, Map[String, Term](b -> bid))
        val trans = PointsToTerm(y, bid)
        if (ph.isEmpty || isExpression(q)) {
          assumptions = assumptions.put(ph, p, delta, sigma, q, phi)
          return simulationRecCached(cache, assumptions, trans :: ph, ppr, delta, sigma, q, phi)
        }
        else if (!assumptions.contains((ph, p, delta, sigma, q, phi))) {
          assumptions = assumptions.put(ph, p, delta, sigma, q, phi)
          return simulationRecCached(cache, assumptions, trans :: ph, ppr, delta, sigma, q, phi)
        }
      case _ => ()
    }

    q match {
      // Specification can load trace 1: If theres an alias, use it, otherwise fail
      case LetDeref(a, x, qp) if ph.nonEmpty =>
        // Right load without a proven alias: each pending term is tried as the alias by adding t.t
        // = x to phi, and the step succeeds if any choice does.
        return ph.exists(t => {
          val phiP = phi + ConstraintRelational("=", t.t, x)
          val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), ConstraintAnd(rSigma, ConstraintAndSet(phiP))), BoolConstraint(false))
          // An undecided answer (None) is treated like a satisfiable one, so the alias is still
          // followed with a bound to t.y.
          if (res == None || res == Some(false))
            simulationRecCached(cache, assumptions, ph.diff(List(t)), p, delta, t.t :: sigma, amsv.visit(qp, Map[String, Term](a -> t.y)), phiP)
          else
            // If the alias contradicts delta and rSigma, this choice continues with q false and
            // phi {false}, making phi itself unsatisfiable.
            simulationRecCached(cache, assumptions, ph.diff(List(t)), p, delta, t.t :: sigma, BoolAssertion(false), Set[Constraint](BoolConstraint(false)))

        })
      // Specification can load trace 2: If theres an alias, use it, otherwise fail
      case LetDerefTerm(a, x, qp) if ph.nonEmpty =>
        return ph.exists(t => {
          val phiP = phi + ConstraintRelational("=", t.t, x)
          val res: Option[Boolean] = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), ConstraintAnd(rSigma, ConstraintAndSet(phiP))), BoolConstraint(false))
          if (res == None || res == Some(false))
            simulationRecCached(cache, assumptions, ph.diff(List(t)), p, delta, t.t :: sigma, amsv.visit(qp, Map[String, Term](a -> t.y)), phiP)
          else
            simulationRecCached(cache, assumptions, ph.diff(List(t)), p, delta, t.t :: sigma, BoolAssertion(false), Set[Constraint](BoolConstraint(false)))

        })
      // When no rule returned, the result below is true only if p with delta and rSigma is
      // unsatisfiable, so a left side that cannot run counts as simulated.
      case _ => ()
    }

    (unionFindSMT.checkValidImplication(ConstraintAnd(p, ConstraintAnd(ConstraintAndSet(delta), rSigma)), BoolConstraint(false))).get
  }
}
