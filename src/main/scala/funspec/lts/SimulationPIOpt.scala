/*
 * Decides whether one assertion implies another by building a simulation between them. impliesImpl
 * seeds a fresh-name generator and two similarity sets, then simulationRecCached keeps rewriting a
 * configuration of left assertion, left constraints, dereferenced terms, right assertion, right
 * constraints and pending points-to facts. Left rules split conditionals, substitute lets, unfold
 * recursors and turn dereferences into fresh variables plus recorded facts. Right rules consume
 * those facts once the solver proves the addresses equal. Configurations already visited are
 * accepted when isSimilarTerm finds a renaming onto a cached one, and all logical questions go
 * through one shared UnionFindSMT.
 */
package funspec.lts

import funspec.assertion._
import funspec.constraint._
import funspec.transition._
import scalax.util.Debuggable
import scala.smt.SMTSolver
import scala.collection.mutable

import funspec.ttype._

/**
 * Implements AssertionSimulator's impliesImpl by simulation; the solver is reached only through
 * unionFindSMT.
 */
class SimulationPIOpt(solver: SMTSolver) extends AssertionSimulator with Debuggable {

  import funspec.implicits.ConstraintImplicits._
  import funspec.implicits.AssertionImplicits._
  import funspec.implicits.TransitionImplicits._
  import funspec.Conversion
  /**
   * Sends the debug output of this simulator and of its unionFindSMT to the same writer.
   */
  override def setDebugger(debuggerOut: java.io.PrintWriter) = {
    super[Debuggable].setDebugger(debuggerOut)
    unionFindSMT.setDebugger(debuggerOut)
  }
 
  /**
   * A configuration is (left assertion p, left constraints delta, dereferenced terms sigma, right
   * assertion q, right constraints phi, pending points-to facts r).
   */
  type SimulationConfiguration = (Assertion, Set[Constraint], List[Term], Assertion, Set[Constraint], List[PointsToTerm])  

   // Similarity Caching functions
  def similarityHashCodeTerm(t: SimulationConfiguration) = Assertion.hashIgnoreFNNT(t._1, t._4)
  /**
   * Succeeds when some renaming theta of e's free variables maps e onto t. It first unifies the
   * alpha-converted p with t's p and q with t's q, keeping the unifier bindings as a fixed part.
   * It then tries every type-respecting assignment of e's remaining free variables to t's free
   * variables.
   */
  def isSimilarTerm(e: SimulationConfiguration, t: SimulationConfiguration): Boolean = {
    val conv = Conversion.alpha(e._1, e._4, t._1, t._4)
    val nap = conv(0)
    val naq = conv(1)
    val np = conv(2)
    val nq = conv(3)
    // Free variables of e come from p, delta, sigma and r; q and phi are not scanned here.
    val fv = afvv.visit(e._1) ++ e._2.flatMap(cfvv.visit(_)) ++ e._3.flatMap(tfvv.visit(_)).toSet ++ e._6.flatMap(transfvv.visit(_))
    (unifier.unify(nap, np), unifier.unify(naq, nq)) match {
      case (Some(x), Some(y)) =>
        // we restrict the domain to be only the free variables of the assertions in p,q
        val assertionsFVP: Set[Identifier] = afvv.visit(nap) ++ afvv.visit(np)
        // Only bindings whose key is an identifier free in the two p assertions count; the next
        // lines do the same for q.
        val xFree = x.filter(p => p._1.isInstanceOf[Identifier] && assertionsFVP.contains(p._1.asInstanceOf[Identifier]))
        val assertionsFVQ: Set[Identifier] = afvv.visit(naq) ++ afvv.visit(nq)
        val yFree = y.filter(p => p._1.isInstanceOf[Identifier] && assertionsFVQ.contains(p._1.asInstanceOf[Identifier]))
        // we check for conflict on every abstraction variable.
        for ((k,v) <- xFree;
          z <- yFree.get(k)) {if (z != v) { return false } }
        // The loop above has already returned false if the two unifiers bind a shared variable
        // differently, so merging both maps here cannot keep a conflicting pair.
        val resMap = ((xFree ++ yFree).filter(p => p._1.isInstanceOf[Identifier] &&
          (assertionsFVP.contains(p._1.asInstanceOf[Identifier]) || assertionsFVQ.contains(p._1.asInstanceOf[Identifier]))))
        val fixedSubstMap: Map[Identifier, Term] = resMap.map(p => (p._1.asInstanceOf[Identifier], p._2))
        val ctyGroups = mutable.HashMap[AssertionType, mutable.Set[Identifier]]()
        // Variables fixed by unification are removed and the rest are grouped by type;
        // getType().get throws for an identifier without a type.
        val remainingfv = fv -- fixedSubstMap.map(_._1).toSet
        for (v <- remainingfv) {
          val ty = v.getType().get
          ctyGroups.get(ty) match {
            case None =>
              ctyGroups.put(ty, mutable.HashSet[Identifier]() += v)
            case Some(x) =>
              x += v
          }
        }

        // Candidate targets are all free variables of t, including those of its q.
        val nfv = afvv.visit(t._1) ++ t._2.flatMap(cfvv.visit(_)) ++ t._3.flatMap(tfvv.visit(_)).toSet ++ afvv.visit(t._4) ++ t._6.flatMap(transfvv.visit(_))
        val tyGroups = mutable.HashMap[AssertionType, mutable.Set[Identifier]]()
        val remainingnfv = nfv
        for (v <- remainingnfv) {
          val ty = v.getType().get
          tyGroups.get(ty) match {
            case None =>
              tyGroups.put(ty, mutable.HashSet[Identifier]() += v)
            case Some(x) =>
              x += v
          }
        }
        // Special Counter
        val thetaL = mutable.ListBuffer[mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]]()
        // For each type, builds one list of (name, target) pairs per unbound variable of e. For
        // example, unbound a and b of one type with targets x, y and z give two lists of three
        // pairs each.
        for ((ty, vars) <- ctyGroups) {
          val thetaTyL = mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]()
          tyGroups.get(ty) match {
            case Some(x) =>
              val allList = mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]()
              for (varr <- vars) {
                val list = mutable.ListBuffer[(String, Identifier)]()
                for (id <- x) {
                  list += ((varr.getName(), id))
                }
                allList += list
              } 
              // Limits are the largest index of each list, so the example above gives [2, 2]. Each
              // sequence picks one pair per variable; for instance, [1, 0] takes the second pair
              // of the first list and the first pair of the second.
              val llimit = allList.map(_.size - 1)
              val lcounter = new funspec.lts.SpecialCounter(llimit)
              while (lcounter.hasNext) {
                val seq = lcounter.next()
                val jointThetaL = mutable.ListBuffer[(String, Identifier)]()
                for (idx <- Range(0, seq.length)) {
                  val ey = allList(idx)(seq(idx))
                  jointThetaL += ey
                }
                thetaTyL += jointThetaL
              }
              thetaL += thetaTyL
            // A type with no candidate target still adds an empty choice list, which keeps thetaL
            // aligned with ctyGroups.
            case None =>
              // no variables of this type on the other side
              thetaL += thetaTyL
          }
        }
        // Actual Loop
        val limit = thetaL.map(_.size - 1)
        // The outer counter picks one assignment per type group, and each pick is joined with the
        // fixed bindings into one substitution keyed by variable name.
        val counter = new funspec.lts.SpecialCounter(limit)
        val finalThetaL = mutable.ListBuffer[Map[String, Term]]()
        while (counter.hasNext) {
          val seq = counter.next()
          // need to accumulate
          
          val jointThetaL = mutable.Map[String, Term]()
          for (p <- fixedSubstMap) {
            jointThetaL += ((p._1.getName(), p._2))
          }
          for (idx <- Range(0, seq.length)) {
            jointThetaL ++= thetaL(idx)(seq(idx))
          }
          finalThetaL += jointThetaL.toMap
        }
        // Accepts a theta when t's delta implies theta(delta), t's delta plus theta(phi) implies
        // t's phi, theta(q) equals t's q, and every fact of theta(r) occurs in t's r, with diff
        // counting duplicates.
        for (theta <- finalThetaL) {
          val fap = amsv.visit(e._1, theta)
          val fadelta = e._2.map(cmsv.visit(_, theta))
          val faq = amsv.visit(e._4, theta)
          val faphi = e._5.map(cmsv.visit(_, theta))
          val far = e._6.map(transmsv.visit(_, theta))
          // Solver answers are unwrapped with get, so an undecided implication raises an
          // exception.
          if (unionFindSMT.checkValidImplication(ConstraintAndSet(t._2), ConstraintAndSet(fadelta)).get &&
              unionFindSMT.checkValidImplication(ConstraintAndSet(t._2 ++ faphi), ConstraintAndSet(t._5)).get &&
              faq == t._4 && far.diff(t._6).isEmpty) {
            return true
          }
        }
        return false
      // If either unification fails, no renaming can exist.
      case _ => return false
    }
  }

  /**
   * Hashes only the left assertion, so configurations that differ only on the right share a
   * bucket.
   */
  def leftSimilarityHashCodeTerm(t: SimulationConfiguration) = Assertion.hashIgnoreFNNT(t._1)

  /**
   * Weaker similarity used for the assumptions set. Only the left assertions are unified, and a
   * renaming is accepted once t's delta implies the renamed delta.
   */
  def isLeftSimilarTerm(e: SimulationConfiguration, t: SimulationConfiguration): Boolean = {
    val conv = Conversion.alpha(e._1, t._1)
    val nap = conv(0)
    val np = conv(1)
    val fv = afvv.visit(e._1) ++ e._2.flatMap(cfvv.visit(_)) ++ e._3.flatMap(tfvv.visit(_)).toSet ++ e._6.flatMap(transfvv.visit(_))
    unifier.unify(nap, np) match {
      case Some(x) =>
        val assertionsFV: Set[Identifier] = afvv.visit(nap) ++ afvv.visit(np)
        // Fixed bindings must be identifiers free in both p assertions and also free in e itself.
        val fixedSubstMapHelper = x.filter(p => p._1.isInstanceOf[Identifier] && assertionsFV.contains(p._1.asInstanceOf[Identifier]))
        val fixedSubstMap = (fixedSubstMapHelper.filter(p => p._1.isInstanceOf[Identifier] && fv.contains(p._1.asInstanceOf[Identifier])))
                                .map(p => (p._1.asInstanceOf[Identifier], p._2))
        val ctyGroups = mutable.HashMap[AssertionType, mutable.Set[Identifier]]()
        val remainingfv = fv -- fixedSubstMap.map(_._1).toSet
        for (v <- remainingfv) {
          val ty = v.getType().get
          ctyGroups.get(ty) match {
            case None =>
              ctyGroups.put(ty, mutable.HashSet[Identifier]() += v)
            case Some(x) =>
              x += v
          }
        }
        // From here on this repeats isSimilarTerm's grouping by type and its enumeration with
        // SpecialCounter.
        val nfv = afvv.visit(t._1) ++ t._2.flatMap(cfvv.visit(_))++ t._3.flatMap(tfvv.visit(_)).toSet ++ afvv.visit(t._4) ++ t._6.flatMap(transfvv.visit(_))
        val tyGroups = mutable.HashMap[AssertionType, mutable.Set[Identifier]]()
        val remainingnfv = nfv
        for (v <- remainingnfv) {
          val ty = v.getType().get
          tyGroups.get(ty) match {
            case None =>
              tyGroups.put(ty, mutable.HashSet[Identifier]() += v)
            case Some(x) =>
              x += v
          }
        }
        // Special Counter
        val thetaL = mutable.ListBuffer[mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]]()
        for ((ty, vars) <- ctyGroups) {
          val thetaTyL = mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]()
          tyGroups.get(ty) match {
            case Some(x) =>
              val allList = mutable.ListBuffer[mutable.ListBuffer[(String, Identifier)]]()
              for (varr <- vars) {
                val list = mutable.ListBuffer[(String, Identifier)]()
                for (id <- x) {
                  list += ((varr.getName(), id))
                }
                allList += list
              } 
              val llimit = allList.map(_.size - 1)
              val lcounter = new funspec.lts.SpecialCounter(llimit)
              while (lcounter.hasNext) {
                val seq = lcounter.next()
                val jointThetaL = mutable.ListBuffer[(String, Identifier)]()
                for (idx <- Range(0, seq.length)) {
                  val ey = allList(idx)(seq(idx))
                  jointThetaL += ey
                }
                thetaTyL += jointThetaL
              }
              thetaL += thetaTyL
            case None =>
              // no variables of this type on the other side
              thetaL += thetaTyL
          }
        }
        // Actual Loop
        val limit = thetaL.map(_.size - 1)
        val counter = new funspec.lts.SpecialCounter(limit)
        val finalThetaL = mutable.ListBuffer[Map[String, Term]]()
        while (counter.hasNext) {
          val seq = counter.next()
          // need to accumulate
          
          val jointThetaL = mutable.Map[String, Term]()
          for (p <- fixedSubstMap) {
            jointThetaL += ((p._1.getName(), p._2))
          }
          for (idx <- Range(0, seq.length)) {
            jointThetaL ++= thetaL(idx)(seq(idx))
          }
          finalThetaL += jointThetaL.toMap
        }
        for (theta <- finalThetaL) {
          val fap = amsv.visit(e._1, theta)
          val fadelta = e._2.map(cmsv.visit(_, theta))
          val faq = amsv.visit(e._4, theta)
          val faphi = e._5.map(cmsv.visit(_, theta))
          val far = e._6.map(transmsv.visit(_, theta))
          // Only the first check of isSimilarTerm is kept; the other renamed components computed
          // above play no part in the decision.
          if (unionFindSMT.checkValidImplication(ConstraintAndSet(t._2), ConstraintAndSet(fadelta)).get) {
            return true
          }
        }
        return false
      case None => return false
    }
  }

  /**
   * Reset on every impliesImpl call so that names for dereferenced values are fresh with respect
   * to the current p and q.
   */
  var freshNamesGen: Generator = null

  // Main Entry point
  override final def impliesImpl(p: Assertion, q: Assertion): Boolean = {
    // The generator is built from the names collected from both assertions.
    freshNamesGen = new funspec.lts.Generator(anv.visit(p) ++ anv.visit(q))
    // caches and assumptions
    val cache = new SimilaritySet[SimulationConfiguration]()(similarityHashCodeTerm, isSimilarTerm)
    // Holds configurations at which a left dereference was already taken, compared with left
    // similarity only.
    val leftCache = new SimilaritySet[SimulationConfiguration]()(leftSimilarityHashCodeTerm, isLeftSimilarTerm)
    // The search starts with empty constraints, no dereferenced terms and no pending facts.
    simulationRecCached(cache, leftCache, p, Set[Constraint](), Nil, q, Set[Constraint](), Nil)
  }
  
  /**
   * Shared by every recursive step, and setDebugger reaches it too.
   */
  val unionFindSMT = new UnionFindSMT(solver)
  /**
   * Returns true when every path from the configuration closes. A path closes through infeasible
   * left constraints, a similar cached configuration, a false left side, an expression-level
   * implication, or rules that rewrite p or q and recurse.
   */
  def simulationRecCached(theCache: SimilaritySet[SimulationConfiguration], theAssumptions: SimilaritySet[SimulationConfiguration], p: Assertion, delta: Set[Constraint], sigma: List[Term], q: Assertion, phi: Set[Constraint], r: List[PointsToTerm]): Boolean = {
    var assumptions = theAssumptions
    var cache = theCache  
    lazy val sigmaCons = ConstraintDistinctTerm(sigma)
    lazy val sigmaConsSimpl = csimplifier.visit(sigmaCons)
    // Requires each dereferenced term to be non-null and, through the simplified
    // ConstraintDistinctTerm, the terms to be pairwise distinct. For sigma = [a, b] this gives a
    // != null and (b != null and the simplified distinctness of a and b).
    lazy val rSigma: Constraint = sigma.foldRight(sigmaConsSimpl)((id, acc) => ConstraintAnd(ConstraintNot(ConstraintRelational("=", id, NullLit(id.getType()))), acc))
  
    // When delta and rSigma imply false, the path cannot occur and is accepted; Some(false) or
    // None lets the search continue.
    val res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), BoolConstraint(false))
       
    res match {
      case Some(true) => return true
      case _ => ()
    }
       

    // Checked before any rule, so a repeated or similar configuration is accepted instead of being
    // unfolded forever; otherwise it is recorded for the calls below.
    if (cache.contains((p, delta, sigma, q, phi, r))) {
      return true
    } else {
      cache = cache.put((p, delta, sigma, q, phi, r))
    }

    p match {
      case BoolAssertion(false) => return true
      case _ => ()
    }

    // Branch conditions are pushed into both delta and phi, so here p with delta and rSigma must
    // imply q with phi.
    if (isExpression(p) && isExpression(q)) {
      // both sides are expressions: decide by a single implication check
      return unionFindSMT.checkValidImplication(ConstraintAnd(p, ConstraintAnd(ConstraintAndSet(delta), rSigma)), ConstraintAnd(q, ConstraintAndSet(phi))).get
    }
    
    // Pick actions on p
    p match {
      // S-Cond
      case If(c, tthen, eelse) =>
        val ec: Constraint = c
        val notec = ConstraintNot(ec)
        // The else branch is explored only after the then branch succeeds, and each branch assumes
        // its condition on both sides.
        val thenR = simulationRecCached(cache, assumptions, tthen, delta + ec, sigma, q, phi + ec, r)
        if (thenR) {
          return simulationRecCached(cache, assumptions, eelse, delta + notec, sigma, q, phi + notec, r)
        } else {
          return false
        }
      // S-LetC
      case Let(x, t, a) =>
        // Let is handled by substituting t for x in the body.
        val ppr = amsv.visit(a, Map((x, t)))
        return simulationRecCached(cache, assumptions, ppr, delta, sigma, q, phi, r)
      // S-Pre
      case LetDerefTerm(x, e, a) =>
        // Each dereference gets a new name from freshNamesGen, so it cannot collide with an
        // existing variable.
        val freshName = freshNamesGen.next
        // The fresh variable takes the pointee type; the cast throws ClassCastException unless e's
        // refined type is a RefType.
        val xid = Id(freshName, Some(e.getType().get.getRefinedType().asInstanceOf[RefType].t))
        val ppr = amsv.visit(a, Map((x, xid)))
        // Puts the fact e -> xid into r for the right side to consume, and e joins sigma so that
        // it is non-null and distinct from earlier dereferenced terms.
        val trans = PointsToTerm(e, xid)
        // While facts are pending and q is not an expression, a left dereference is taken only if
        // no left-similar configuration is in assumptions. Otherwise control drops to the
        // right-hand rules.
        if ((!r.isEmpty) && (!isExpression(q))) {
          if (!assumptions.contains((p, delta, sigma, q, phi, r))) {
            assumptions = assumptions.put((p, delta, sigma, q, phi, r))
            return simulationRecCached(cache, assumptions, ppr, delta, e :: sigma, q, phi, trans :: r)
          }
          // assumption has been added already; go on with the rules on q
        } else {
          // When r is empty or q is an expression, the dereference is always taken and the
          // configuration is still recorded as an assumption.
          assumptions = assumptions.put((p, delta, sigma, q, phi, r))
          return simulationRecCached(cache, assumptions, ppr, delta, e :: sigma, q, phi, trans :: r)
        }
      // S-Pre*
      case LetDeref(x, y, a) =>
        val freshName = freshNamesGen.next
        // Works like S-Pre, with the identifier y as the dereferenced term.
        val xid = Id(freshName, Some(y.getType().get.getRefinedType().asInstanceOf[RefType].t))
        val ppr = amsv.visit(a, Map((x, xid)))
        val trans = PointsToTerm(y, xid)
        if ((!r.isEmpty) && (!isExpression(q))) {
          if (!assumptions.contains((p, delta, sigma, q, phi, r))) {
            assumptions = assumptions.put((p, delta, sigma, q, phi, r))
            return simulationRecCached(cache, assumptions, ppr, delta, y :: sigma, q, phi, trans :: r)
          }
          // assumption has been added already; go on with the rules on q
        } else {
          assumptions = assumptions.put((p, delta, sigma, q, phi, r))
          return simulationRecCached(cache, assumptions, ppr, delta, y :: sigma, q, phi, trans :: r)
        }
      // S-FixLHS
      case RecApp(recursor: Recursor, l) => // (A-val[v/X])w ->* a   implies  A(v)w -> a
        // Unfolds a recursive application by applying the recursor to its arguments.
        return simulationRecCached(cache, assumptions, recursor(l), delta, sigma, q, phi, r)
      case _ => ()
    }
    // Pick actions on q
    q match {
      // S-CondR
      case If(c, tthen, eelse) =>
        val ec: Constraint = c
        val notec = ConstraintNot(ec)
        // Right-side conditionals split like left ones, with the condition added to delta and phi
        // in each branch.
        val thenR = simulationRecCached(cache, assumptions, p, delta + ec, sigma, tthen, phi + ec, r)
        if (thenR) {
          return simulationRecCached(cache, assumptions, p, delta + notec, sigma, eelse, phi + notec, r)
        } else {
          return false
        }
      // S-LetCR
      case Let(x, t, a) =>
        val qpr = amsv.visit(a, Map((x, t)))
        return simulationRecCached(cache, assumptions, p, delta , sigma, qpr, phi, r)
      // Unfolds a recursive application on the right.
      case RecApp(recursor: Recursor, l) =>
        return simulationRecCached(cache, assumptions, p, delta , sigma, recursor(l), phi, r)
      // S-Prem
      case LetDeref(x, y, a) if !r.isEmpty =>
        // Consumes the first pending fact whose address the left constraints prove equal to y, and
        // binds x to that fact's value; r.diff removes one occurrence. If no address is proved
        // equal, control falls through to the stop rule.
        for (pt <- r) {
          val res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), ConstraintRelational("=", pt.t, y))
          res match {
            case Some(true) =>
              return simulationRecCached(cache, assumptions, p, delta , sigma, amsv.visit(a, Map((x, pt.y))), phi, r.diff(List(pt)))
            case _ => ()
          }
        }
      case LetDerefTerm(x, e, a) if !r.isEmpty =>
        for (pt <- r) {
          val res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), ConstraintRelational("=", pt.t, e))
          res match {
            case Some(true) =>
              return simulationRecCached(cache, assumptions, p, delta , sigma, amsv.visit(a, Map((x, pt.y))), phi, r.diff(List(pt)))
            case _ => ()
          }
        }
      case _ => ()
    }
  
    // Stop rule
    q match {
      // When no address equality could be proved, tries each pending fact as a guess by adding its
      // equality to phi; exists returns true on the first branch that succeeds.
      case LetDeref(x, y, a) if !r.isEmpty =>
        return r.exists(pt => {
          val phiP = phi + ConstraintRelational("=", pt.t, y)
          // If the guessed equality contradicts delta, rSigma and phi, the right side of that
          // branch becomes false with phi {false}; otherwise the fact is consumed as in S-Prem.
          val res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), ConstraintAnd(rSigma, ConstraintAndSet(phiP))), BoolConstraint(false))
          res match {
            case None =>
              simulationRecCached(cache, assumptions, p, delta, sigma, amsv.visit(a, Map((x, pt.y))), phiP, r.diff(List(pt)))
            case Some(false) =>
              simulationRecCached(cache, assumptions, p, delta, sigma, amsv.visit(a, Map((x, pt.y))), phiP, r.diff(List(pt)))
            case Some(true) =>
              simulationRecCached(cache, assumptions, p, delta, sigma, BoolAssertion(false), Set[Constraint](BoolConstraint(false)), r.diff(List(pt)))
          }
        })
      case LetDerefTerm(x, e, a) if !r.isEmpty =>
        return r.exists(pt => {
          val phiP = phi + ConstraintRelational("=", pt.t, e)
          val res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), ConstraintAnd(rSigma, ConstraintAndSet(phiP))), BoolConstraint(false))
          res match {
            case None =>
              simulationRecCached(cache, assumptions, p, delta, sigma, amsv.visit(a, Map((x, pt.y))), phiP, r.diff(List(pt)))
            case Some(false) =>
              simulationRecCached(cache, assumptions, p, delta, sigma, amsv.visit(a, Map((x, pt.y))), phiP, r.diff(List(pt)))
            case Some(true) =>
              simulationRecCached(cache, assumptions, p, delta, sigma, BoolAssertion(false), Set[Constraint](BoolConstraint(false)), r.diff(List(pt)))
          }
        })
      // With no rule left, the final check accepts only when p with delta and rSigma is
      // unsatisfiable, and its get raises if the solver cannot decide.
      case _ => ()
    }
    
    // S-Stop
    unionFindSMT.checkValidImplication(ConstraintAnd(p, ConstraintAnd(ConstraintAndSet(delta), rSigma)), BoolConstraint(false)).get
  }
}
