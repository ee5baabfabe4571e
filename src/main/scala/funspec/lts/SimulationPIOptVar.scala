/*
 * Decides whether one assertion implies another by simulating both side by side. impliesImpl seeds
 * fresh names and two similarity sets, then simulationRecCached walks the two assertions. It
 * unfolds conditionals, lets, dereferences and recursor applications on the left first and on the
 * right after. Along the way it carries left constraints, dereferenced terms, right constraints
 * and pending points-to facts. Facts from left dereferences are consumed by right dereferences,
 * either when an SMT check proves the match or by case-splitting over the candidates. A state
 * similar to one already cached closes its branch as proved, and leaves are closed by SMT validity
 * or unsatisfiability checks.
 */
package funspec.lts

import java.io.PrintWriter

import funspec.Conversion
import funspec.assertion._
import funspec.constraint._
import funspec.implicits.ConstraintImplicits._
import funspec.implicits.AssertionImplicits._
import funspec.implicits.TransitionImplicits._
import funspec.transition.PointsToTerm
import funspec.ttype.{BoolType, RefType}
import scalax.util.Debuggable

class SimulationPIOptVar(solver:scala.smt.SMTSolver) extends AssertionSimulator with Debuggable {

  /**
   * Null until impliesImpl assigns it, so every Let or dereference step in simulationRecCached
   * depends on impliesImpl having run first; the names it yields bind the fresh identifiers
   * introduced during unfolding.
   */
  var freshNamesGen: Generator = null
  /**
   * Every validity and unsatisfiability check in this class goes through this one wrapper around
   * the given solver.
   */
  val unionFindSMT = new UnionFindSMT(solver)

  /**
   * Forwards the same writer to unionFindSMT so that solver-level debug output goes to the same
   * place as this simulator's.
   */
  override def setDebugger(debuggerOut: PrintWriter) {
    super.setDebugger(debuggerOut)
    unionFindSMT.setDebugger(debuggerOut)

  }

  //Six => (p, delta, sigma, q, phi, r)
  type Six = (Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint], List[PointsToTerm])

  /**
   * Hashes only the left and right assertions, so states that differ just in constraints,
   * dereferenced terms or pending facts share a bucket and are told apart by isSimilarTerm.
   */
  def similarityHashCodeTerm(t: Six) = {
    Assertion.hashIgnoreFNNT(t._1, t._4)
  }

  /**
   * True when some substitution for e's free variables makes e cover t. Both assertion pairs are
   * alpha-converted together and unified, the fixed bindings from the two unifications must agree,
   * and every remaining variable of e is tried against each variable of t with the same type. A
   * candidate succeeds when t's delta implies e's delta, t's delta with e's phi implies t's phi,
   * e's right assertion becomes equal to t's, and e's pending facts all occur in t's.
   */
  def isSimilarTerm(e: Six, t: Six): Boolean = {

    //Alpha
    val conv = Conversion.alpha(Seq(e._1, e._4, t._1, t._4))
    val nap: Assertion = conv(0)
    val naq: Assertion = conv(1)
    val np: Assertion = conv(2)
    val nq: Assertion = conv(3)

    // Free variables of e's left assertion, delta, sigma and pending facts; the substitutions
    // built below must cover these.
    val fv: Set[Identifier] = afvv.visit(e._1) ++ e._2.flatMap(cfvv.visit(_)) ++ e._3.flatMap(tfvv.visit(_)).toSet ++ e._6.flatMap(transfvv.visit(_))

    //find mapping between p and left of e , <> q and right of e
    val mapOptP = unifier.unify(nap, np)
    val mapOptQ = unifier.unify(naq, nq)
    // Both unifications must succeed; otherwise the method falls through to false.
    if (mapOptP != None && mapOptQ != None) {
      val x = mapOptP.get
      val assertionsFVP = afvv.visit(nap) ++ afvv.visit(np)
      // Keeps only bindings whose key is an identifier free in the two assertions, dropping any
      // other bindings the unifier produced.
      val xFree = x.filter {
        p => p._1.isInstanceOf[Identifier] && assertionsFVP.contains(p._1.asInstanceOf[Identifier])
      }
      val y = mapOptQ.get
      val assertionsFVQ = afvv.visit(naq) ++ afvv.visit(nq)
      val yFree = y.filter {
        p => p._1.isInstanceOf[Identifier] && assertionsFVQ.contains(p._1.asInstanceOf[Identifier])
      }
      // A variable bound by both unifications must get the same term; for example x -> a from the
      // left pair and x -> b from the right pair rejects the pair at once.
      for (p <- xFree) {
        yFree.get(p._1) match {
          case Some(z) =>
            if (z != p._2) {
              //mapping from left and right conflict
              return false
            }
          case _ =>
        }
      }
      // Conflicts were rejected above, so where both maps bind a key the values are equal and the
      // merge order does not matter.
      val resMap = (xFree ++ yFree).filter {
        p => p._1.isInstanceOf[Identifier] && (assertionsFVP.contains(p._1.asInstanceOf[Identifier]) || assertionsFVQ.contains(p._1.asInstanceOf[Identifier]))
      }

      val fixedSubstMap = resMap.map(p => (p._1.asInstanceOf[Identifier], p._2))

      //Group by Type
      val ctyGroups = new collection.mutable.HashMap[funspec.ttype.AssertionType, collection.mutable.HashSet[Identifier]]()
      // Variables already fixed by unification are not enumerated. The rest are grouped by type,
      // so each is paired only with t's variables of that type; getType.get throws for an untyped
      // identifier.
      val remainingfv = fv -- fixedSubstMap.map(x => x._1).toSet
      for (v <- remainingfv) {
        val ty = v.getType.get
        ctyGroups.get(ty) match {
          case None =>
            ctyGroups.put(ty, new collection.mutable.HashSet[Identifier]() += v)
          case Some(xs) => xs += v
        }
      }
      // Unlike fv, t's candidate targets also include the free variables of its right assertion.
      val nfv = afvv.visit(t._1) ++ t._2.flatMap(cfvv.visit(_)) ++ t._3.flatMap(tfvv.visit(_)).toSet ++ afvv.visit(t._4) ++ t._6.flatMap(transfvv.visit(_))

      //Group by Type
      val tyGroups = new collection.mutable.HashMap[funspec.ttype.AssertionType, collection.mutable.HashSet[Identifier]]()
      val remainingnfv = nfv
      for (v <- remainingnfv) {
        val ty = v.getType.get
        tyGroups.get(ty) match {
          case None =>
            tyGroups.put(ty, new collection.mutable.HashSet[Identifier]() += v)
          case Some(xs) => xs += v
        }
      }

      //ListBuffer [ w, v ] , ListBuffer [ x, z ] , ListBuffer [ y ] , ListBuffer [ ]
      val thetaL = new collection.mutable.ListBuffer[
        collection.mutable.ListBuffer[
          collection.mutable.ListBuffer[(String, Identifier)]]]()

      //ListBuffer [ (a , w) , (a, v) ]
      //ListBuffer [ (b , x) , (b, z) ]
      //ListBuffer [ (c , y) ]
      //ListBuffer [ ]
      for ((ty, fvar) <- ctyGroups) {
        // For one type, builds one candidate list per e variable, then takes one entry from each
        // list per counter step. With a and b against w and v, the lists are [(a,w),(a,v)] and
        // [(b,w),(b,v)], and the step [1,0] yields (a,v),(b,w).
        val thetaTyL = new collection.mutable.ListBuffer[
          collection.mutable.ListBuffer[(String, Identifier)]]()
        // A type present in e but absent in t adds an empty entry list for that type.
        tyGroups.get(ty) match {
          case Some(vars) =>
            val allList = new collection.mutable.ListBuffer[
              collection.mutable.ListBuffer[(String, Identifier)]]()
            for (varr <- fvar) {
              val list = new collection.mutable.ListBuffer[(String, Identifier)]()
              for (e <- vars) list += ((varr.getName, e))
              allList += list
            }
            val llimit = allList.map(x => x.size - 1)
            val lcounter = new SpecialCounter(llimit)
            while (lcounter.hasNext) {
              val seq = lcounter.next
              val jointThetaL = new collection.mutable.ListBuffer[(String, Identifier)]
              for (idx <- 0 until seq.length) {
                val ey = allList(idx)(seq(idx))
                jointThetaL += ey
              }
              thetaTyL += jointThetaL
            }
          case None =>
        }
        thetaL += thetaTyL
      }

      // ListBuffer [ (a , w) , (a, v) ] , ListBuffer [ (b , x) , (b, z) ] , ListBuffer [ (c , y) ] , ListBuffer [ ]
      // ListBuffer [ (a , w) , (a, v) ] , ListBuffer [ (b , x) , (b, z) ] , ListBuffer [ (c , y) ] , ListBuffer [ ]
      val limit = thetaL.map(x => x.size - 1)
      //limit = [ 1 , 1 , 0 , 0 ]
      val counter = new SpecialCounter(limit)
      // Each counter step picks one per-type combination from thetaL and merges it with the fixed
      // bindings into a name-keyed substitution.
      val finalThetaL = new collection.mutable.ListBuffer[Map[String, Term]]()
      while (counter.hasNext) {
        val seq = counter.next
        val jointThetaL = collection.mutable.Map[String, Term]()
        fixedSubstMap.foreach(p => jointThetaL += ((p._1.getName, p._2)))
        for (idx <- 0 until seq.length) {
          val ey = thetaL(idx)(seq(idx))
          jointThetaL ++= ey
        }
        finalThetaL += jointThetaL.toMap
      }

      // Substitutions are tried in order, and the first that passes every check returns true; if
      // none does, the method ends with false. The two implications are asked of unionFindSMT, and
      // .get throws if it gives no answer.
      for (theta <- finalThetaL) {
        val fapsi = amsv.visit(e._1, theta)
        val fadelta = e._2.map(x => cmsv.visit(x, theta))
        val faphia = amsv.visit(e._4, theta)
        val faphi = e._5.map(x => cmsv.visit(x, theta))
        val far = e._6.map(x => transmsv.visit(x, theta))

        //Unbounded Var: delta implies adelta
        if (unionFindSMT.checkValidImplication(ConstraintAndSet(t._2), ConstraintAndSet(fadelta)).get) {
          // unbounded Var: aphi implies phi
          if (unionFindSMT.checkValidImplication(ConstraintAndSet(t._2 ++ faphi), ConstraintAndSet(t._5)).get) {
            // The right assertion must match exactly after substitution. Because diff removes
            // matched occurrences one at a time, each of e's pending facts must appear in t at
            // least as often.
            if (faphia == t._4 && far.diff(t._6).isEmpty) {
              return true
            }
          }
        }
      }
    }
    false
  }

  /**
   * Bucket key for the left-only set: only the left assertion is hashed.
   */
  def leftSimilarityHashCodeTerm(t: Six) = {
    Assertion.hashIgnoreFNNT(t._1)
  }

  /**
   * Looser form of isSimilarTerm used for the assumptions set. Only the left assertions are
   * unified, fixed bindings are kept only for e's own free variables, and a substitution succeeds
   * as soon as t's delta implies e's substituted delta.
   */
  def isLeftSimilarTerm(e: Six, t: Six): Boolean = {

    val conv = Conversion.alpha(Seq(e._1, t._1))
    val nap: Assertion = conv(0)
    val np: Assertion = conv(1)

    val fv: Set[Identifier] = afvv.visit(e._1) ++ e._2.flatMap(cfvv.visit(_)) ++ e._3.flatMap(tfvv.visit(_)).toSet ++ e._6.flatMap(transfvv.visit(_))

    val mapOpt = unifier.unify(nap, np)
    if (mapOpt != None) {
      val x = mapOpt.get
      val assertionsFV = afvv.visit(nap) ++ afvv.visit(np)
      val fixedSubstMapHelper = x.filter { p => p._1.isInstanceOf[Identifier] && assertionsFV.contains(p._1.asInstanceOf[Identifier]) }

      // Keeps only bindings keyed by variables free in e, since only e's variables are
      // substituted.
      val fixedSubstMap = fixedSubstMapHelper.filter { x => x._1.isInstanceOf[Identifier] && fv.contains(x._1.asInstanceOf[Identifier]) }.map(p => (p._1.asInstanceOf[Identifier], p._2))


      //Group by Type
      val ctyGroups = new collection.mutable.HashMap[funspec.ttype.AssertionType, collection.mutable.HashSet[Identifier]]()
      val remainingfv = fv -- fixedSubstMap.map(x => x._1).toSet
      for (v <- remainingfv) {
        val ty = v.getType.get
        ctyGroups.get(ty) match {
          case None =>
            ctyGroups.put(ty, new collection.mutable.HashSet[Identifier]() += v)
          case Some(xs) => xs += v
        }
      }
      val nfv: Set[Identifier] = afvv.visit(t._1) ++ t._2.flatMap(cfvv.visit(_)) ++ t._3.flatMap(tfvv.visit(_)).toSet ++ afvv.visit(t._4) ++ t._6.flatMap(transfvv.visit(_))

      //Group by Type
      val tyGroups = new collection.mutable.HashMap[funspec.ttype.AssertionType, collection.mutable.HashSet[Identifier]]()
      val remainingnfv = nfv
      for (v <- remainingnfv) {
        val ty = v.getType.get
        tyGroups.get(ty) match {
          case None =>
            tyGroups.put(ty, new collection.mutable.HashSet[Identifier]() += v)
          case Some(xs) => xs += v
        }
      }

      //ListBuffer [ w, v ] , ListBuffer [ x, z ] , ListBuffer [ y ] , ListBuffer [ ]
      val thetaL = new collection.mutable.ListBuffer[
        collection.mutable.ListBuffer[
          collection.mutable.ListBuffer[(String, Identifier)]]]()

      //ListBuffer [ (a , w) , (a, v) ]
      //ListBuffer [ (b , x) , (b, z) ]
      //ListBuffer [ (c , y) ]
      //ListBuffer [ ]
      for ((ty, fvar) <- ctyGroups) {
        val thetaTyL = new collection.mutable.ListBuffer[
          collection.mutable.ListBuffer[(String, Identifier)]]()
        tyGroups.get(ty) match {
          case Some(vars) =>
            val allList = new collection.mutable.ListBuffer[
              collection.mutable.ListBuffer[(String, Identifier)]]()
            for (varr <- fvar) {
              val list = new collection.mutable.ListBuffer[(String, Identifier)]()
              for (e <- vars) list += ((varr.getName, e))
              allList += list
            }
            val llimit = allList.map(x => x.size - 1)
            val lcounter = new SpecialCounter(llimit)
            while (lcounter.hasNext) {
              val seq = lcounter.next
              val jointThetaL = new collection.mutable.ListBuffer[(String, Identifier)]
              for (idx <- 0 until seq.length) {
                val ey = allList(idx)(seq(idx))
                jointThetaL += ey
              }
              thetaTyL += jointThetaL
            }
          case None =>
        }
        thetaL += thetaTyL
      }

      // ListBuffer [ (a , w) , (a, v) ] , ListBuffer [ (b , x) , (b, z) ] , ListBuffer [ (c , y) ] , ListBuffer [ ]
      // ListBuffer [ (a , w) , (a, v) ] , ListBuffer [ (b , x) , (b, z) ] , ListBuffer [ (c , y) ] , ListBuffer [ ]
      val limit = thetaL.map(x => x.size - 1)
      //limit = [ 1 , 1 , 0 , 0 ]
      val counter = new SpecialCounter(limit)
      val finalThetaL = new collection.mutable.ListBuffer[Map[String, Term]]()
      while (counter.hasNext) {
        val seq = counter.next
        val jointThetaL = collection.mutable.Map[String, Term]()
        fixedSubstMap.foreach(p => jointThetaL += ((p._1.getName, p._2)))
        for (idx <- 0 until seq.length) {
          val ey = thetaL(idx)(seq(idx))
          jointThetaL ++= ey
        }
        finalThetaL += jointThetaL.toMap
      }

      for (theta <- finalThetaL) {
        val fapsi = amsv.visit(e._1, theta)
        val fadelta = e._2.map { x => cmsv.visit(x, theta) }
        val faphia = amsv.visit(e._4, theta)
        val faphi = e._5.map(x => cmsv.visit(x, theta))
        val far = e._6.map(x => transmsv.visit(x, theta))

        // No check on phi, the right assertion or pending facts here, which is what makes this
        // looser than isSimilarTerm.
        if (unionFindSMT.checkValidImplication(ConstraintAndSet(t._2), ConstraintAndSet(fadelta)).get) {
          return true
        }
      }
    }
    false
  }

  /**
   * Starts the simulation from empty delta, sigma, phi and pending facts. A new name generator and
   * new similarity sets are made on every call, so nothing carries over between implications; the
   * full-similarity set becomes the cache and the left-similarity set becomes the assumptions.
   */
  final override def impliesImpl(p: Assertion, q: Assertion): Boolean = {

    val leftAssertions = anv.visit(p)
    //Should start with fresh var names!
    freshNamesGen = new Generator(leftAssertions ++ anv.visit(q))
    val cache = new SimilaritySet[Six]()(similarityHashCodeTerm, isSimilarTerm)
    val leftCache = new SimilaritySet[Six]()(leftSimilarityHashCodeTerm, isLeftSimilarTerm)

    simulationRecCached(cache, leftCache, p, Set(), List(), q, Set(), List())
  }

  //Six => (p, delta, sigma, q, phi, r)

  def simulationRecCached(theCache: SimilaritySet[Six],
                          theAssumptions: SimilaritySet[Six],
                          p: Assertion, delta: Set[Constraint], sigma: List[Term],
                          q: Assertion, phi: Set[Constraint], r: List[PointsToTerm]): Boolean = {

    //sigma contains distinct terms which also are different from null
    lazy val sigmaCons = ConstraintDistinctTerm(sigma)
    lazy val sigmaConsSimpl = csimplifier.visit(sigmaCons)
    // rSigma adds that every dereferenced term is non-null on top of their distinctness; for sigma
    // [y1, y2] it is y1 != null and (y2 != null and the simplified distinctness constraint).
    lazy val rSigma = sigma.foldRight(sigmaConsSimpl)((id, rr) =>
      ConstraintAnd(ConstraintNot(ConstraintRelational("=", id, NullLit(id.getType))), rr))

    //Unsatisfiable precondition
    val res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), BoolConstraint(false))
    // If delta with rSigma is unsatisfiable, the state cannot occur and counts as proved; an
    // unknown answer continues.
    res match {
      case Some(true) =>
        return true
      case _ =>
    }

    var assumptions = theAssumptions
    var cache = theCache
    // A state similar to one already cached closes this branch as proved. Otherwise the state is
    // recorded, and the updated cache is passed to every recursive call from here.
    if (cache.contains(p, delta, sigma, q, phi, r)) {
      return true
    } else {
      cache = cache.put(p, delta, sigma, q, phi, r)
    }

    p match {
      // A false left side implies anything.
      case BoolAssertion(false) =>
        return true
      case _ =>
    }

    //Both expressions
    if (isExpression(p) && isExpression(q)) {
      //Instead of syntactic equivalence use the entailment checker
      return unionFindSMT.checkValidImplication(ConstraintAnd(p, ConstraintAnd(ConstraintAndSet(delta), rSigma)),
        ConstraintAnd(q, ConstraintAndSet(phi))).get
    }



    // The left side is unfolded before the right side. Every case returns except a dereference
    // that is not unfolded again, which falls through to the right-side cases.
    p match {
      // Both branches must hold. The condition, or its negation, goes into delta and phi alike so
      // the right side sees the same path, and the else branch is tried only when the then branch
      // succeeds.
      case If(e, tthen, eelse) =>
        val ec: Constraint = e
        val notec = ConstraintNot(ec)
        val thenR = simulationRecCached(cache, assumptions, tthen, delta + ec, sigma, q, phi + ec, r)
        if (thenR) return simulationRecCached(cache, assumptions, eelse, delta + notec, sigma, q, phi + notec, r)
        else return false
      // Binds a fresh identifier in place of the let name, so repeated unfolding cannot capture
      // names, and records the binding as an equation on both sides.
      case Let(x1, xt, a) =>
        val freshName = freshNamesGen.next()
        val xid = Id(freshName, xt.getType)
        val ppr = amsv.visit(a, Map(x1 -> xid))
        val xeqe: Constraint = BinaryTerm("=", xid, xt, Some(BoolType))
        return simulationRecCached(cache, assumptions, ppr, delta + xeqe, sigma, q, phi + xeqe, r)
      // The fresh identifier takes the referent type of e's RefType, and the cast throws for other
      // types. e joins sigma, so it is later assumed non-null and distinct, and the points-to fact
      // is queued in r for the right side to consume.
      case LetDerefTerm(x1, e, a) =>
        val freshName = freshNamesGen.next()
        val yty = e.getType.get
        val xidt = Some(yty.getRefinedType.asInstanceOf[RefType].t)
        val xid = Id(freshName, xidt)
        val ppr = amsv.visit(a, Map(x1 -> xid))
        val trans = PointsToTerm(e, xid)
        // With nothing pending or an expression on the right, unfolding always proceeds. Otherwise
        // a state whose left-similar match is already in assumptions is not unfolded again and
        // falls through to the right-side cases.
        if (r.isEmpty || isExpression(q)) {
          assumptions = assumptions.put(p, delta, sigma, q, phi, r)
          return simulationRecCached(cache, assumptions, ppr, delta, e :: sigma, q, phi, trans :: r)
        }
        else {
          if (!assumptions.contains(p, delta, sigma, q, phi, r)) {
            assumptions = assumptions.put(p, delta, sigma, q, phi, r)
            return simulationRecCached(cache, assumptions, ppr, delta, e :: sigma, q, phi, trans :: r)
          }
        }
      // Same as LetDerefTerm, with an identifier as the dereferenced term.
      case LetDeref(x1, y, a) =>
        val freshName = freshNamesGen.next()
        val yty = y.getType.get
        val xidt = Some(yty.getRefinedType.asInstanceOf[RefType].t)
        val xid = Id(freshName, xidt)
        val ppr = amsv.visit(a, Map(x1 -> xid))
        val trans = PointsToTerm(y, xid)
        if (r.isEmpty || isExpression(q)) {
          assumptions = assumptions.put(p, delta, sigma, q, phi, r)
          return simulationRecCached(cache, assumptions, ppr, delta, y :: sigma, q, phi, trans :: r)
        }
        else {
          if (!assumptions.contains(p, delta, sigma, q, phi, r)) {
            assumptions = assumptions.put(p, delta, sigma, q, phi, r)
            return simulationRecCached(cache, assumptions, ppr, delta, y :: sigma, q, phi, trans :: r)
          }
        }
      // Replaces the application by the recursor's result for these arguments; repeated states are
      // cut off by the cache check above.
      case RecApp(recursor: Recursor, l) =>
        return simulationRecCached(cache, assumptions, recursor(l), delta, sigma, q, phi, r)
      case _ =>
    }

    q match {
      // Mirrors the left If split: both right branches must be shown, with the condition added to
      // delta and phi.
      case If(conds, tthen, eelse) =>
        val ec: Constraint = conds
        val notec = ConstraintNot(ec)
        val thenR = simulationRecCached(cache, assumptions, p, delta + ec, sigma, tthen, phi + ec, r)
        if (thenR) return simulationRecCached(cache, assumptions, p, delta + notec, sigma, eelse, phi + notec, r)
        else return false
      case Let(x1, xt, a) =>
        val freshName = freshNamesGen.next()
        val xid = Id(freshName, xt.getType)
        val qpr = amsv.visit(a, Map(x1 -> xid))
        val xeqe: Constraint = BinaryTerm("=", xid, xt, Some(BoolType))
        return simulationRecCached(cache, assumptions, p, delta + xeqe, sigma, qpr, phi + xeqe, r)
      case RecApp(recursor: Recursor, l) =>
        return simulationRecCached(cache, assumptions, p, delta, sigma, recursor(l), phi, r)
      case _ =>
    }

    //Remove mapsto from right side using underlying entailment checker
    q match {
      // Consumes the first pending fact whose source is provably equal to y under delta and
      // rSigma, binding x1 to that fact's target. If none is provable, the next match case-splits.
      case LetDeref(x1, y, a) if r.nonEmpty =>
        for (t <- r) {
          val res2 = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), ConstraintRelational("=", t.t, y))
          res2 match {
            case Some(true) =>
              return simulationRecCached(cache, assumptions, p, delta, sigma, amsv.visit(a, Map(x1 -> t.y)), phi, r.diff(List(t)))
            case _ =>
          }
        }
      case LetDerefTerm(x1, e, a) if r.nonEmpty =>
        for (t <- r) {
          val res2 = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), ConstraintRelational("=", t.t, e))
          res2 match {
            case Some(true) =>
              return simulationRecCached(cache, assumptions, p, delta, sigma, amsv.visit(a, Map(x1 -> t.y)), phi, r.diff(List(t)))
            case _ =>
          }
        }
      case _ =>
    }

    q match {
      // No pending fact is provably equal, so each is tried as a case by adding t.t = y to phi and
      // continuing. When that equality contradicts the state, the right side becomes false with
      // phi {false}, so that branch succeeds only if the left side is later shown false or
      // unsatisfiable. Any one successful candidate is enough.
      case LetDeref(x1, y, a) if r.nonEmpty =>
        return r.exists { t =>
          val phiP = phi + ConstraintRelational("=", t.t, y)
          val res2 = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), ConstraintAnd(rSigma, ConstraintAndSet(phiP))), BoolConstraint(false))
          res2 match {
            case None | Some(false) =>
              simulationRecCached(cache, assumptions, p, delta, sigma, amsv.visit(a, Map(x1 -> t.y)), phiP, r.diff(List(t)))
            case Some(true) =>
              simulationRecCached(cache, assumptions, p, delta, sigma, BoolAssertion(false), Set(BoolConstraint(false)), r.diff(List(t)))
          }
        }
      case LetDerefTerm(x1, e, a) if r.nonEmpty =>
        return r.exists { t =>
          val phiP = phi + ConstraintRelational("=", t.t, e)
          val res2 = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), ConstraintAnd(rSigma, ConstraintAndSet(phiP))), BoolConstraint(false))
          res2 match {
            case None | Some(false) =>
              simulationRecCached(cache, assumptions, p, delta, sigma, amsv.visit(a, Map(x1 -> t.y)), phiP, r.diff(List(t)))
            case Some(true) =>
              simulationRecCached(cache, assumptions, p, delta, sigma, BoolAssertion(false), Set(BoolConstraint(false)), r.diff(List(t)))
          }
        }
      case _ =>
    }

    // Reached when neither side can be unfolded further: proved only if p with delta and rSigma is
    // unsatisfiable, and .get throws on an unknown answer.
    unionFindSMT.checkValidImplication(ConstraintAnd(p, ConstraintAnd(ConstraintAndSet(delta), rSigma)), BoolConstraint(false)).get
  }

}
