/*
 * Decides whether assertion p implies assertion q. It unfolds both sides into path constraints and
 * points-to facts, then sends the leaf checks to an SMT-backed union-find. impliesImpl sets up a
 * fresh-name generator and two similarity sets, then calls simulationRecCached.
 * simulationRecCached unfolds the left side first, then the right side. After that it pairs
 * right-hand dereferences with the points-to facts gathered from the left, backtracking over the
 * candidates. Recursive applications on the left are recorded so that revisiting them closes the
 * proof. isLeftSimilar decides assumption hits by unifying left assertions, trying renamings of
 * variables of the same type and checking that the constraints imply each other.
 */
package funspec.lts

import java.io.PrintWriter

import funspec.Conversion
import funspec.assertion._
import funspec.constraint.{BoolConstraint, Constraint, ConstraintAnd, ConstraintAndSet, ConstraintDistinct, ConstraintNot, ConstraintRelational}
import funspec.implicits.{AssertionImplicits, ConstraintImplicits, TransitionImplicits}
import funspec.implicits.AssertionImplicits._
import funspec.transition.PointsTo
import funspec.ttype.{AssertionType, BoolType, RefType}

import scala.collection.mutable

import scala.smt.SMTSolver

class SimulationPILeftRecCached(solver: SMTSolver) extends AssertionSimulator {
  import scala.collection.mutable.{ListBuffer, Map => MMap, Set => MSet, HashSet => MHashSet}

  /**
   * Stays null until impliesImpl assigns it, so simulationRecCached must only run after that,
   * because its Let and LetDeref cases draw names from it.
   */
  var freshNamesGen:Generator = null

  /**
   * One solver wrapper shared by every validity and unsatisfiability check in this class.
   */
  var unionFindSMT = new UnionFindSMT(solver)

  /**
   * Also forwards the writer to the union-find wrapper, so its solver queries are logged alongside
   * this class's output.
   */
  override def setDebugger(debuggerOut:PrintWriter) = {
    super.setDebugger(debuggerOut)
    unionFindSMT.setDebugger(debuggerOut)
  }

  /* cache stuff */
  def leftSimilarityHashCode(t:(Assertion, Set[Constraint], List[Identifier], Assertion, Set[Constraint], List[PointsTo])) = {
    // Hashes only the left assertion, so entries whose left sides agree under hashIgnoreFN share a
    // bucket and isLeftSimilar makes the final decision.
    Assertion.hashIgnoreFN(t._1)
  }

  /**
   * Returns true when e equals t. It also returns true when the two left assertions unify after
   * alpha conversion and some type-preserving renaming of e's free variables makes t's constraints
   * imply e's renamed constraints.
   */
  def isLeftSimilar(e:(Assertion, Set[Constraint], List[Identifier], Assertion, Set[Constraint], List[PointsTo]),
                t:(Assertion, Set[Constraint], List[Identifier], Assertion, Set[Constraint], List[PointsTo])): Boolean = {

    if(e != t){ // in theory, Assertion should have proper equality, so leave this check
      // The result is indexed, with position 0 and position 1 holding the converted forms of e._1
      // and t._1 respectively.
      val conv = Conversion.alpha(
        e._1, t._1
      )
      val nap = conv(0); val np = conv(1)
      // Collects the free variables of e from its left assertion, its left constraints, its sigma
      // list and both ends of its points-to facts.
      val fv:Set[Identifier] =
        AssertionImplicits.afvv.visit(e._1) ++
          e._2.flatMap(ConstraintImplicits.cfvv.visit(_)) ++ e._3.toSet ++
          e._6.flatMap(TransitionImplicits.transfvv.visit(_))

      // None means the left assertions cannot be matched, so the entries are not similar. Some
      // gives the substitution used to fix part of the renaming.
      AssertionImplicits.unifier.unify(nap, np) match {
        case Some(x) =>
          val assertionsFV =
            AssertionImplicits.afvv.visit(nap) ++ AssertionImplicits.afvv.visit(np)

          // Keeps only the unifier pairs whose key is an Identifier that is free in either
          // converted assertion.
          val fixedSubstMapHelper =
            x.filter {
              case (x:Identifier, y) => assertionsFV.contains(x)
              case _ => false
            }

          // Narrows this to identifier-to-identifier pairs whose key is free in e. These pairs are
          // forced into every candidate renaming below.
          val fixedSubstMap:Map[Identifier, Identifier] =
            fixedSubstMapHelper.filter {
              case (x:Identifier, y:Identifier) => fv.contains(x)
              case _ => false
            }.map(p => (p._1.asInstanceOf[Identifier], p._2.asInstanceOf[Identifier]))

          // group the remaining free variables of e in categories based on their type
          val ctyGroups = mutable.HashMap[AssertionType, MSet[Identifier]]()
          // The variables of e that the unifier left unmapped are grouped by type. getType().get
          // throws if one of them has no type.
          val remainingfv = fv -- fixedSubstMap.map(x => x._1).toSet

          remainingfv.foreach { v => {
            val ty = v.getType().get
            ctyGroups.get(ty) match {
              case None =>
                ctyGroups.put(ty, MHashSet[Identifier]() += v)
              case Some(group) =>
                group += v
            }
          }
          }

          // variables of t
          val nfv =
            AssertionImplicits.afvv.visit(t._1) ++
              t._2.flatMap(ConstraintImplicits.cfvv.visit(_)) ++ t._3.toSet ++
              t._6.flatMap(TransitionImplicits.transfvv.visit(_))

          val tyGroups = mutable.HashMap[AssertionType, MSet[Identifier]]()
          // Targets that the fixed map already uses are removed from t's side before grouping, so
          // candidates come only from the unmatched variables of t.
          val remainingnfv = nfv -- fixedSubstMap.map(x => x._2).toSet

          remainingnfv.foreach { v => {
            val ty = v.getType().get
            tyGroups.get(ty) match {
              case None =>
                tyGroups.put(ty, MHashSet[Identifier]() += v)
              case Some(group) =>
                group += v
            }
          }
          }

          // theta is cty -> ty
          // thetaTy is just for the variables of a certain ty

          val thetaL = ListBuffer[ListBuffer[ListBuffer[(String, Identifier)]]]()
          //we iterate over ctyGroups as we need to map each of its variables.
          for ((ty, vars) <- ctyGroups) {

              // Each variable of e of this type gets one list of candidate pairs, with one pair
              // for every variable of t of the same type. For example, e-vars {a,b} and t-vars
              // {u,v} give [[(a,u),(a,v)],[(b,u),(b,v)]]. Two variables may be mapped to the same
              // target.
              val thetaTyL = ListBuffer[ListBuffer[(String, Identifier)]]()

              tyGroups.get(ty) match {
                case Some(x) => {

                  val allList = ListBuffer[ListBuffer[(String, Identifier)]]()
                  for (varr <- vars) {
                    val list = ListBuffer[(String, Identifier)]()
                    for (ident <- x) {
                      list += ((varr.getName, ident))
                    }
                    allList += list
                  }

                  // Gives the last valid index of each candidate list, which is the bound for
                  // SpecialCounter.
                  val llimit = allList map {
                    _.size - 1
                  }
                  // enumerate every combination of candidate mappings
                  val lcounter = new SpecialCounter(llimit)
                  while (lcounter.hasNext) {
                    val seq = lcounter.next()
                    val jointThetaL = ListBuffer[(String, Identifier)]()
                    for (idx <- Range(0, seq.length)) {
                      jointThetaL += allList(idx)(seq(idx))
                    }
                    thetaTyL += jointThetaL
                  }
                }
                case None => ()

              }
              thetaL += thetaTyL
          }

          // One bound per type group, so each counter value picks one joint choice from every
          // group.
          val limit = thetaL map {
            _.size-1
          }

          val counter = new SpecialCounter(limit)

          // Every final theta is keyed by variable name. It combines the fixed unifier pairs with
          // one chosen mapping per type group.
          val finalThetaL = ListBuffer[Predef.Map[String, Identifier]]()
          while(counter.hasNext) {
            val seq = counter.next()
            val jointThetaL = MMap[String, Identifier]()
            fixedSubstMap.foreach{
              pr => jointThetaL += ((pr._1.getName, pr._2))
            }
            for(idx <- Range(0, seq.length)){
              jointThetaL ++= thetaL(idx)(seq(idx))
            }
            finalThetaL += jointThetaL.toMap
          }

          for(theta <- finalThetaL) {

            val fae = AssertionImplicits.amsv.visit(e._1, theta)
            val fadelta = e._2.map(c => ConstraintImplicits.cmsv.visit(c, theta))
            val faq = AssertionImplicits.amsv.visit(e._4, theta)
            val faphi = e._5.map(c => ConstraintImplicits.cmsv.visit(c, theta))
            var far = e._6

            // Points-to facts are renamed by comparing the names of their endpoints, because theta
            // is keyed by name.
            for ((idsk, tsv) <- theta) {
                far = far.map(t => {
                  var ntx = t.x
                  var nty = t.y
                  if(t.x.getName == idsk)
                    ntx = tsv
                  if(t.y.getName == idsk)
                    nty = tsv
                  PointsTo(ntx, nty)
                })
            }

            // Only t's constraints implying e's renamed constraints decide the match. An undecided
            // solver result (None) makes .get throw.
            if(unionFindSMT.checkValidImplication(ConstraintAndSet(t._2), ConstraintAndSet(fadelta)).get){ // add also check for trans and phi
              return true
            }
          }

          // No candidate renaming worked, so the entries are treated as not similar.
          false
        case None => false
      }
    }
    else{
      true
    }
    }

  /**
   * Names are generated from everything anv collects in p and q. The search starts with empty
   * constraints, sigma and points-to list, and with one extra orbit allowed.
   */
  final override def impliesImpl(p:Assertion, q:Assertion) = {
    freshNamesGen = new Generator(AssertionImplicits.anv.visit(p) ++ AssertionImplicits.anv.visit(q))
    // Exact-style memo of goals that are already being unfolded, compared by
    // SimilaritySet.isSimilar.
    val cache = new SimilaritySet[(Assertion, Set[Constraint], List[Identifier], Assertion, Set[Constraint], List[PointsTo])]()(SimilaritySet.similarityHashCode(_), (k1, k2) => SimilaritySet.isSimilar(k1,k2))
    // Assumption set compared by isLeftSimilar, which lets a renamed variant of a recorded goal
    // count as a hit.
    val leftCache = new SimilaritySet[(Assertion, Set[Constraint], List[Identifier], Assertion, Set[Constraint], List[PointsTo])]()(leftSimilarityHashCode, isLeftSimilar)

    simulationRecCached(cache, leftCache, p, Set(), List(), q, Set(), List(), 1)
  }

  /**
   * delta and phi collect the constraints for the left and right sides. sigma lists the pointers
   * dereferenced on the left. r holds the points-to facts that the right side still has to
   * consume. maxLeftOrbit limits how many assumption hits are unfolded again.
   */
  protected def simulationRecCached(
                                     theCache: SimilaritySet[(Assertion, Set[Constraint], List[Identifier], Assertion, Set[Constraint], List[PointsTo])],
                                     theAssumptions: SimilaritySet[(Assertion, Set[Constraint], List[Identifier], Assertion, Set[Constraint], List[PointsTo])],
                                     p:Assertion, delta:Set[Constraint], sigma:List[Identifier], q:Assertion, phi:Set[Constraint], r:List[PointsTo], maxLeftOrbit: Int):Boolean = {
    // pointers in sigma are interpreted as distinct
    lazy val sigmaCons = ConstraintDistinct(sigma)
    lazy val sigmaConsSimpl = ConstraintImplicits.csimplifier.visit(sigmaCons)

    // Each sigma pointer is required to be non-null, joined to the distinctness constraint. For
    // example, [a,b] gives a!=NULL and (b!=NULL and the simplified distinct(a,b)).
    lazy val rSigma = sigma.foldRight[Constraint](sigmaConsSimpl){
      (id, acc) => {
        // id != NULL && acc
        ConstraintAnd(
          ConstraintNot(
            ConstraintRelational("=",
              id,
              NullLit(id.getType()))), acc)
      }
    }

    /* look at the atoms */
    if(p.isInstanceOf[BoolAssertion] && !p.asInstanceOf[BoolAssertion].b == true) return true
    // delta /\ r_sigma => false. If delta is false, then we are done
    var res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), BoolConstraint(false))
    // The left context is infeasible, so the implication holds vacuously.
    if(res == Some(true)) return true

    // The same goal is already being unfolded higher up, so it is closed coinductively.
    if(theCache.contains((p, delta, sigma, q, phi, r))) return true
    var assumptions = theAssumptions
    var nextOrbit = maxLeftOrbit
    // An assumption hit spends one orbit and keeps unfolding. Starting from 1, the first hit goes
    // on with 0 and a later hit returns true. The count passes down the whole path and is not
    // tracked per goal.
    if(assumptions.contains((p, delta, sigma, q, phi, r))) {
      if(nextOrbit > 0)
        nextOrbit = nextOrbit - 1
      else
        return true
    }
    var cache = theCache

    // When neither side has anything to unfold, it checks that p, delta and rSigma together imply
    // q and phi.
    if(isExpression(p) && isExpression(q)) return unionFindSMT.checkValidImplication(
      ConstraintAnd(
        p, ConstraintAnd(ConstraintAndSet(delta), rSigma)), ConstraintAnd(q, ConstraintAndSet(phi))).get

    /* step cases */
    // unfold left hand-side first
    p match {
      // Both branches must hold. The condition or its negation goes into delta and phi alike, so
      // the two sides stay aligned.
      case If(c, tthen, eelse) => {
        val ec:Constraint = c
        val notec = ConstraintNot(ec)
        return (simulationRecCached(cache, assumptions, tthen, delta + ec, sigma, q, phi + ec, r, nextOrbit) &&
          simulationRecCached(cache, assumptions, eelse, delta + notec, sigma, q, phi + notec, r, nextOrbit))
      }
      // x is replaced by a fresh identifier, and the equation with e is recorded on both sides so
      // the right side can use it.
      case Let(x, e, pp) => {
        val freshName = freshNamesGen.next()
        val xid = Id(freshName, e.getType())
        val ppr = AssertionImplicits.amsv.visit(pp, Map(x -> xid))
        val xeqe:Constraint = BinaryTerm("=", xid, e, Some(BoolType))
        return simulationRecCached(cache, assumptions, ppr, delta + xeqe, sigma, q, phi + xeqe, r, nextOrbit)
      }
      // The fresh variable takes its type from y's refined reference type, and the cast fails if
      // that type is not a RefType. y joins sigma, and y pointing to the fresh variable is queued
      // in r.
      case LetDeref(x, y, pp) => {
        val freshName = freshNamesGen.next()
        val yty = y.getType().get
        val xidt = Some(yty.getRefinedType().asInstanceOf[RefType].t)
        val xid = Id(freshName, xidt)
        val ppr = AssertionImplicits.amsv.visit(pp, Map(x -> xid))
        val trans = PointsTo(y, xid)
        return simulationRecCached(cache, assumptions, ppr, delta, y :: sigma, q, phi, trans :: r, nextOrbit)
      }
      // The same as LetDeref, restricted to dereferences whose pointer term is an identifier.
      case LetDerefTerm(x, y:Identifier, pp) => {
        val freshName = freshNamesGen.next()
        val yty = y.getType().get
        val xidt = Some(yty.getRefinedType().asInstanceOf[RefType].t)
        val xid = Id(freshName, xidt)
        val ppr = AssertionImplicits.amsv.visit(pp, Map(x -> xid))
        val trans = PointsTo(y, xid)
        return simulationRecCached(cache, assumptions, ppr, delta, y :: sigma, q, phi, trans :: r, nextOrbit)
      }
      // The goal is recorded in both sets before unfolding, so reaching it again through the
      // recursor ends at the cache or assumption checks.
      case RecApp(recursor: Recursor, l) => {
        cache = cache.put((p, delta, sigma, q, phi, r))
        assumptions = assumptions.put((p, delta, sigma, q, phi, r))
        return simulationRecCached(cache, assumptions, recursor(l), delta, sigma, q, phi, r, nextOrbit)
      }
      case _ => () // fall to the next match
    }
    // unfold right hand-side now
    q match {
      // The right branches are split under the same shared condition. Both must follow from p.
      case If(c, tthen, eelse) => {
        val ec:Constraint = c
        val notec = ConstraintNot(ec)
        return (simulationRecCached(cache, assumptions, p, delta + ec, sigma, tthen, phi + ec, r, nextOrbit) &&
          simulationRecCached(cache, assumptions, p, delta + notec, sigma, eelse, phi + notec, r, nextOrbit))
      }
      case Let(x, e, qp) => {
        val freshName = freshNamesGen.next()
        val xid = Id(freshName, e.getType())
        val qpr = AssertionImplicits.amsv.visit(qp, Map(x -> xid))
        val xeqe:Constraint = BinaryTerm("=", xid, e, Some(BoolType))
        return simulationRecCached(cache, assumptions, p, delta + xeqe, sigma, qpr, phi + xeqe, r, nextOrbit)
      }
      // Right-hand recursion is unfolded without being recorded. Only left-hand applications close
      // cycles.
      case RecApp(recursor: Recursor, l) => {
        return simulationRecCached(cache, assumptions, p, delta, sigma, recursor(l), phi, r, nextOrbit)
      }
      case _ => ()
    }
    q match {
      // Greedy step: the first queued fact whose source provably equals y is consumed, and x is
      // bound to its target. Later candidates are not tried if that branch fails.
      case LetDeref(x, y, qp) if !r.isEmpty => {
        for(t <- r) {
          val res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), ConstraintRelational("=", t.x, y))
          if(res == Some(true)) {
            return simulationRecCached(cache, assumptions, p, delta, sigma, AssertionImplicits.amsv.visit(qp, Map(x -> t.y)), phi, r diff List(t), nextOrbit)
          }
        }
      }
      case LetDerefTerm(x, y:Identifier, qp) if !r.isEmpty => {
        for(t <- r) {
          val res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), rSigma), ConstraintRelational("=", t.x, y))
          if(res == Some(true)) {
            return simulationRecCached(cache, assumptions, p, delta, sigma, AssertionImplicits.amsv.visit(qp, Map(x -> t.y)), phi, r diff List(t), nextOrbit)
          }
        }
      }
      case _ => ()
    }

    /* backtracking */
    // check backtracking for the points-tos
    q match {
      // No equality was provable, so each fact is tried in turn, and exists stops at the first
      // branch that succeeds. A consistent equality is assumed in phi and the fact is consumed.
      case LetDeref(x, y, qp) if !r.isEmpty => {
        return r.exists((t) => {
          // generate equality
          val phiP = phi + ConstraintRelational("=", t.x, y)
          val res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), ConstraintAnd(rSigma, ConstraintAndSet(phiP))), BoolConstraint(false))
          // push equality to backtracking. If delta /\ Phi is sat...
          if(res.isEmpty || res == Some(false))
            simulationRecCached(cache, assumptions, p, delta, sigma, AssertionImplicits.amsv.visit(qp, Map(x -> t.y)), phiP, r diff List(t), nextOrbit)
          else // else drop this r from the list
            // An inconsistent pairing replaces the goal and phi with false, so that branch
            // succeeds only through the later checks on the left side.
            simulationRecCached(cache, assumptions, p, delta, sigma, BoolAssertion(false), Set(BoolConstraint(false)), r diff List(t), nextOrbit)
        })
      }
      case LetDerefTerm(x, y:Identifier, qp) if !r.isEmpty => {
        return r.exists((t) => {
          // generate equality
          val phiP = phi + ConstraintRelational("=", t.x, y)
          val res = unionFindSMT.checkValidImplication(ConstraintAnd(ConstraintAndSet(delta), ConstraintAnd(rSigma, ConstraintAndSet(phiP))), BoolConstraint(false))
          // push equality to backtracking. If delta /\ Phi is sat...
          if(res.isEmpty || res == Some(false))
            simulationRecCached(cache, assumptions, p, delta, sigma, AssertionImplicits.amsv.visit(qp, Map(x -> t.y)), phiP, r diff List(t), nextOrbit)
          else // else drop this r from the list
            simulationRecCached(cache, assumptions, p, delta, sigma, BoolAssertion(false), Set(BoolConstraint(false)), r diff List(t), nextOrbit)
        })
      }
      // Everything that falls past these matches reaches the final check, which succeeds only when
      // p with delta and rSigma is unsatisfiable.
      case _ => ()
    }

    // check inconsistency for p, delta, i.e., delta unsat
    return unionFindSMT.checkValidImplication(ConstraintAnd(p, ConstraintAnd(ConstraintAndSet(delta), rSigma)), BoolConstraint(false)).get
  }

}
