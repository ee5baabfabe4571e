/*
 * Decides whether assertion p implies q by building one constraint through a recursive simulation
 * and asking an SMT solver whether it is valid. impliesImpl seeds the shared fresh-name generator
 * from the identifiers of both assertions, calls simulation with empty contexts, simplifies the
 * result and checks its validity. simulation threads a left path constraint delta, a right path
 * constraint phi, a list sigma of dereferenced identifiers and a list r of recorded points-to
 * facts. It rewrites conditionals, lets and dereferences until both sides are expressions or no
 * rule applies. Right-hand dereferences are matched against r, and a union-find SMT helper prunes
 * matches that contradict the contexts.
 */
package funspec.lts

import funspec.assertion
import funspec.assertion._
import funspec.constraint._
import funspec.constraint.Constraint.{ConstraintBuilder, ConstraintImp}
import funspec.implicits.AssertionImplicits.Term2Constraint
import funspec.transition.PointsTo
import funspec.ttype._
import scala.smt.SMTSolver

/* Algorithm with \Pi as a union-find structure and non-recursive flattering and no rho
 */
class SimulationPINonRec(solver: SMTSolver) extends scalax.util.Debuggable with AssertionSimulator {

  import funspec.implicits.AssertionImplicits._
  import funspec.implicits.ConstraintImplicits._
  import assertion.AssertionOps._

  val unionFindSMT = new UnionFindSMT(solver)
  /**
   * Set only by impliesImpl, but the let and dereference rules in simulation call next() on it, so
   * simulation must not run before impliesImpl.
   */
  var freshNamesGen: Generator = null
  /**
   * Passes the same writer on to unionFindSMT, so the helper logs to the same place.
   */
  override def setDebugger(debuggerOut: java.io.PrintWriter): Unit = {
    super.setDebugger(debuggerOut)
    unionFindSMT.setDebugger(debuggerOut)
  }

  override final def impliesImpl(p: Assertion, q: Assertion): Boolean = {
    freshNamesGen = new Generator(anv.visit(p) ++ anv.visit(q))
    val c =
      simulation(p, BoolConstraint(true), List(), q, BoolConstraint(true), List())
    val cSimpl = csimplifier.visit(c)
    // get throws if the solver gives no answer.
    solver.checkValidTemp(cSimpl).get
  }

  /**
   * Returns the constraint that impliesImpl checks for validity. Rules are tried in a fixed order:
   * false on the left, both sides expressions, right if or let, left if, let or dereference, right
   * dereference, then Leak_R.
   */
  def simulation(p: Assertion, delta: Constraint, sigma: List[Identifier], q: Assertion,
                 phi: Constraint, r: List[PointsTo]): Constraint = {

    (p,q) match {
      // [FalseL]
      case (BoolAssertion(false), _) => BoolConstraint(true)
      case _ =>

        // [FlattenE]
        if (isExpression(p) && isExpression(q)) {
          // Every identifier in sigma was dereferenced, so each is asserted non-null and all are
          // asserted distinct. For example, sigma = [a, b] gives not(a = null) and not(b = null)
          // on top of the simplified distinct(a, b).
          val sigmaCons = ConstraintDistinct(sigma)
          val sigmaConsSimpl = csimplifier.visit(sigmaCons)
          val rSigma = sigma.foldRight(sigmaConsSimpl)((id, rest) =>
            ConstraintAnd(ConstraintNot(ConstraintRelational("=", id, NullLit(id.getType))), rest))
          return ConstraintImp(ConstraintAnd(p, ConstraintAnd(delta, rSigma)), ConstraintAnd(q, phi))
        } else (p, q) match {
          // [ElimRIte]
          case (_, If(e, tthen, eelse)) =>
            // A right-hand if is split before any left rule runs. The condition goes into both
            // delta and phi, and the results of the two branches are conjoined.
            val ec: Constraint = e
            val deltae = ConstraintAnd(delta, ec)
            val notec = ConstraintNot(ec)
            val deltane = ConstraintAnd(delta, notec)
            val phie = ConstraintAnd(phi, ec)
            val phine = ConstraintAnd(phi, notec)

            return ConstraintAnd(simulation(p, deltae, sigma, tthen, phie, r),
                            simulation(p, deltane, sigma, eelse, phine, r))

          // [ElimRLet]
          case (_, Let(x, e, qp)) =>
            // x is replaced by a fresh identifier rather than by e, and x = e is recorded in both
            // contexts, so repeated lets binding the same x stay separate.
            val freshName = freshNamesGen.next()
            val xid = Id(freshName, e.getType)
            val qpr = amsv.visit(qp,Map(x -> xid))
            val xeqe = Term2Constraint(BinaryTerm("=",xid,e,Some(BoolType)))
            val deltap = ConstraintAnd(delta, xeqe)
            val phip =  ConstraintAnd(phi, xeqe)
            return simulation(p, deltap, sigma, qpr, phip, r)
          case _ =>
        }

        p match {
          // [ElimLIte]
          case If(e, tthen, eelse) =>
            val ec: Constraint = e
            val deltae = ConstraintAnd(delta, ec)
            val notec = ConstraintNot(ec)
            val deltane = ConstraintAnd(delta, notec)
            val phie = ConstraintAnd(phi, ec)
            val phine = ConstraintAnd(phi, notec)

            return ConstraintAnd(simulation(tthen, deltae, sigma, q, phie, r),
                          simulation(eelse, deltane, sigma, q, phine, r))

          // [ElimLLet]
          case Let(x,e,pp) =>
            val freshName = freshNamesGen.next()
            val xid = Id(freshName, e.getType)
            val ppr = amsv.visit(pp,Map(x -> xid))
            val xeqe = Term2Constraint(BinaryTerm("=",xid,e,Some(BoolType)))
            val deltap = ConstraintAnd(delta, xeqe)
            val phip = ConstraintAnd(phi, xeqe)
            return simulation(ppr, deltap, sigma, q, phip, r)
          // A left dereference adds no constraint of its own. y joins sigma, and PointsTo(y,
          // fresh) joins r, so that later right-hand dereferences can be matched against it.
          case LetDeref(x,y,pp) =>
            val freshName = freshNamesGen.next()
            // The fresh name takes the pointee type; the cast and get throw if y's type does not
            // refine a RefType.
            val xidt = Some(y.getType.get.getRefinedType.asInstanceOf[RefType].t)
            val xid = Id(freshName, xidt)
            val ppr = amsv.visit(pp,Map(x -> xid))
            val trans = PointsTo(y,xid)
            return simulation(ppr, delta, y :: sigma, q, phi, trans :: r)
          case LetDerefTerm(x,e,pp) =>
            e match {
              case id: Identifier =>
                val freshName = freshNamesGen.next()
                val xidt = Some(id.getType.get.getRefinedType.asInstanceOf[RefType].t)
                val xid = Id(freshName, xidt)
                val ppr = amsv.visit(pp, Map(x -> xid))
                val trans = PointsTo(id, xid)
                return simulation(ppr, delta, id :: sigma, q, phi, trans :: r)

              // Dereferencing a non-identifier term falls through to the right-hand rules
              // unchanged.
              case _ =>
            }

          case _ =>
        }

        q match {

          // [Unfold_R]
          case LetDeref(x,y,qp) if r.nonEmpty =>
            // Produces a disjunction with one branch for each recorded points-to fact. For
            // example, r = [PointsTo(a, v1), PointsTo(b, v2)] gives one branch that assumes a = y,
            // replaces x with v1 and keeps r = [PointsTo(b, v2)], and one that assumes b = y and
            // replaces x with v2.
            return ConstraintOrSet(r.map( t => {
              val sigmaCons = ConstraintDistinct(sigma)
              val sigmaConsSimpl = csimplifier.visit(sigmaCons)
              val rSigma = sigma.foldRight(sigmaConsSimpl)((id, rest) =>
                ConstraintAnd(ConstraintNot(ConstraintRelational("=", id, NullLit(id.getType))), rest))
              val phiP = ConstraintAnd(phi, ConstraintRelational("=",t.x,y))
              val res = unionFindSMT.checkValidImplication(ConstraintAnd(delta, ConstraintAnd(rSigma, phiP)),
                BoolConstraint(false))
              // A branch is kept unless the helper proves that the assumed alias contradicts the
              // contexts; an unknown answer (empty) is kept too. A proved contradiction continues
              // with false on the right and phi set to false.
              if(res.isEmpty || res.contains(false)) {
                simulation(p, delta, sigma, amsv.visit(qp,Map(x -> t.y)), phiP, r.diff(List(t)))
              } else {
                simulation(p, delta, sigma, BoolAssertion(false), BoolConstraint(false), r.diff(List(t)))
              }

            }).toSet)

          case LetDerefTerm(x,e,qp) =>
            e match {
              case id: Identifier if r.nonEmpty =>
                return ConstraintOrSet(r.map(t => {
                  val sigmaCons = ConstraintDistinct(sigma)
                  val sigmaConsSimpl = csimplifier.visit(sigmaCons)
                  val rSigma = sigma.foldRight(sigmaConsSimpl)((id, rest) =>
                    ConstraintAnd(ConstraintNot(ConstraintRelational("=", id, NullLit(id.getType))), rest))
                  val phiP = ConstraintAnd(phi, ConstraintRelational("=",t.x,id))
                  val res = unionFindSMT.checkValidImplication(ConstraintAnd(delta, ConstraintAnd(rSigma, phiP)),
                    BoolConstraint(false))
                  if(res.isEmpty || res.contains(false)) {
                    simulation(p, delta, sigma, amsv.visit(qp,Map(x -> t.y)), phiP, r.diff(List(t)))
                  } else {
                    simulation(p, delta, sigma, BoolAssertion(false), BoolConstraint(false), r.diff(List(t)))
                  }
                }).toSet)
              // Non-identifier terms drop through to Leak_R.
              case _ =>
            }
          case _ =>
        }

        // [Leak_R]
        val sigmaCons = ConstraintDistinct(sigma)
        // Also reached by a right-hand dereference when r is empty. The result is valid only if
        // the left side and delta, with every dereferenced identifier non-null and distinct, are
        // unsatisfiable.
        val sigmaConsSimpl = csimplifier.visit(sigmaCons)
        val rSigma = sigma.foldRight(sigmaConsSimpl)((id,rest) =>
          ConstraintAnd(ConstraintNot(ConstraintRelational("=",id,NullLit(id.getType))), rest))
        ConstraintNot(ConstraintAnd(p, ConstraintAnd(delta, rSigma)))
    }
  }
}
