/*
 * Decides whether assertion p is simulated by assertion q by recursive case analysis over a state
 * tuple (p, delta, sigma, q, phi, r). At each step it first unfolds If, Let, dereference and
 * recursor forms on the right, then the same forms on the left, and finally falls back to validity
 * checks sent through unionFindSMT. A cache of visited tuples, plus separate assumption sets for
 * right and left recursor unfoldings, let repeated states close the proof. The assumption sets
 * compare tuples with isLeftSimilarTerm and isRightSimilarTerm. Those tests unify one assertion
 * component and then search variable renamings, each checked by the solver. impliesImpl must run
 * first, because it creates the name generator that left dereference unfolding draws from.
 */
package funspec.lts

import java.io.PrintWriter

import funspec._
import funspec.assertion._
import funspec.constraint._
import funspec.implicits._
import funspec.ttype.AssertionType
import funspec.transition.PointsToTerm

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.smt.SMTSolver

/**
  * Simulation checker between assertions that keeps a cache of visited
  * states and separate assumption sets for left and right recursor unfoldings.
  */
class SimulationPIOptLR(solver: SMTSolver) extends AssertionSimulator {
  import AssertionImplicits._
  import ConstraintImplicits._
  import TransitionImplicits._
  /**
   * Stays null until impliesImpl assigns it, so simulationRecCached must not reach a left LetDeref
   * or LetDerefTerm before that.
   */
  var freshNamesGen : Generator = null
  /**
   * Every validity query in this class goes through this one wrapper around the solver.
   */
  val unionFindSMT =  new UnionFindSMT(solver)

  /**
   * The debugger is also passed to unionFindSMT, so the solver traces go to the same writer.
   */
  override def setDebugger(debuggerOut : PrintWriter) = {
    super.setDebugger(debuggerOut)
    unionFindSMT.setDebugger(debuggerOut)
  }

  
  /**
   * Hashes only the p component, ignoring the other five. Tuples with alike left assertions
   * therefore share a bucket, and isLeftSimilarTerm makes the real decision.
   */
  def leftSimilarityHashCodeTerm(t: (Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])) = Assertion.hashIgnoreFNNT(t._1)
  /**
   * True when the p components of e and t unify after joint alpha conversion, and some
   * type-respecting renaming theta of e's remaining variables makes t's delta imply e's delta with
   * theta applied.
   */
  def isLeftSimilarTerm(e: (Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm]), t: (Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])) : Boolean = {
    // Both assertions are converted in one call, so that their bound names are made consistent
    // before unification compares them.
    val conv = Conversion.alpha[Assertion,Assertion](Seq(e._1, t._1))
    val nap = conv(0)
    val np = conv(1)
    // Variables of e come from its p, delta, sigma and r components only; its q and phi are not
    // included.
    val fv = afvv.visit(e._1) ++ e._2.flatMap(cfvv.visit(_)) ++ e._3.flatMap(tfvv.visit(_)).toSet ++ e._6.flatMap(transfvv.visit(_))
    // If the assertions cannot unify, no renaming is tried and the tuples are not similar.
    unifier.unify(nap, np) match {
      case None => false
      case Some(x) =>
        val assertionsFV = afvv.visit(nap) ++ afvv.visit(np)
        // Unifier entries are kept only when their key is an Identifier in either converted
        // assertion and also one of e's variables. These become fixed bindings, and no search is
        // run over them.
        val fixedSubstMapHelper = x.filter(p=>p._1.isInstanceOf[Identifier] && assertionsFV.contains(p._1.asInstanceOf[Identifier]))
        val fixedSubstMap = fixedSubstMapHelper.filter(p=>p._1.isInstanceOf[Identifier] && fv.contains(p._1.asInstanceOf[Identifier])).map(p=>(p._1.asInstanceOf[Identifier],p._2))

        // The unfixed variables are grouped by type. getType.get throws for any variable that has
        // no type.
        val ctyGroups = mutable.HashMap[AssertionType,mutable.Set[Identifier]]()
        val remainingfv = fv -- fixedSubstMap.map(_._1).toSet
        remainingfv foreach {
          v =>
            val ty = v.getType.get
            ctyGroups.get(ty) match {
              case None => ctyGroups.put(ty,mutable.HashSet[Identifier]() += v)
              case Some(s) => s += v
            }
        }

        // The candidate targets are t's variables from p, delta, sigma, q and r, also grouped by
        // type.
        val nfv = afvv.visit(t._1) ++ t._2.flatMap(cfvv.visit(_)) ++ t._3.flatMap(tfvv.visit(_)).toSet ++ afvv.visit(t._4)++ t._6.flatMap(transfvv.visit(_))
        val tyGroups = mutable.HashMap[AssertionType,mutable.Set[Identifier]]()
        val remainingnfv = nfv
        remainingnfv foreach {
          v =>
            val ty = v.getType.get
            tyGroups.get(ty) match {
              case None => tyGroups.put(ty,mutable.HashSet[Identifier]() += v)
              case Some(s) => s += v
            }
        }

        // enumerate every type-respecting mapping of the remaining free variables of e onto those of t
        {
          // thetaL holds one entry per type of e. Each entry lists the ways to send that type's
          // variables to t's variables of the same type.
          var thetaL : ListBuffer[ListBuffer[ListBuffer[(String,Identifier)]]] = ListBuffer[ListBuffer[ListBuffer[(String,Identifier)]]]()
          for((ty,vars) <- ctyGroups) {
            val thetaTyL : ListBuffer[ListBuffer[(String,Identifier)]] = ListBuffer[ListBuffer[(String,Identifier)]]()
            tyGroups.get(ty) match {
              case Some(s) =>
                val allList = ListBuffer[ListBuffer[(String,Identifier)]]()
                // Example: vars {a, b} and s {x, y} give allList [[(a,x),(a,y)], [(b,x),(b,y)]]
                // and llimit [1, 1]. A counter sequence [0, 1] then yields a->x, b->y. Nothing
                // here stops two variables from choosing the same target.
                for(varr <- vars) {
                  val list = ListBuffer[(String,Identifier)]()
                  for(e <- s) {
                    list += ((varr.getName,e))
                  }
                  allList += list
                }
                val llimit = allList.map(l=>l.size-1)
                val lcounter = new SpecialCounter(llimit)
                while(lcounter.hasNext) {
                  val seq = lcounter.next
                  val jointThetaL : ListBuffer[(String,Identifier)] = ListBuffer[(String,Identifier)]()
                  for(idx <- Range(0,seq.length)) {
                    val ey = allList(idx)(seq(idx))
                    jointThetaL += ey
                  }
                  thetaTyL += jointThetaL
                }

              // If t has no variable of this type, the type adds an empty candidate list.
              case None =>
            }
            thetaL += thetaTyL
          }

          val limit = thetaL.map(l=>l.size-1)
          val counter = new SpecialCounter(limit)

          // Each final theta starts from the fixed unifier bindings, keyed by name. It then adds
          // one per-type choice for each position of the outer counter sequence.
          val finalThetaL : ListBuffer[Map[String,Term]] = ListBuffer()
          while(counter.hasNext) {
            val seq = counter.next
            val jointThetaL : mutable.Map[String,Term] = mutable.Map[String,Term]()
            for(p<-fixedSubstMap) {
              jointThetaL += (p._1.getName -> p._2)
            }
            for(idx <- Range(0,seq.length)) {
              val listTy = thetaL(idx)
              val ey = listTy(seq(idx))
              jointThetaL ++= ey
            }
            finalThetaL += jointThetaL.toMap
          }
          // Every substituted component of e is computed. Only fadelta enters the solver check,
          // and the first theta that passes returns true.
          for(theta <- finalThetaL) {
            val fap = amsv.visit(e._1,theta)
            val fadelta = e._2.map(cmsv.visit(_,theta))
            val faq = amsv.visit(e._4,theta)
            val faphi = e._5.map(cmsv.visit(_,theta))
            val far = e._6.map(transmsv.visit(_,theta))

            // The implication is t's delta implies e's delta renamed. An undecided result (None)
            // makes .get throw.
            if(unionFindSMT.checkValidImplication(new ConstraintAndSet(t._2), new ConstraintAndSet(fadelta)).get) {
              return true
            }

          }
        }
        // Reached when unification succeeded but no enumerated theta satisfied the implication.
        return false
    }
  }
  /**
   * The mirror of the left hash, taken only on the q component.
   */
  def rightSimilarityHashCodeTerm(t: (Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])) = Assertion.hashIgnoreFNNT(t._4)
  /**
   * The mirror of isLeftSimilarTerm for the q side. Variables come from e's q, phi, sigma and r,
   * and candidates from t's q, phi, sigma and r (not t's p). Each renaming is tested on phi rather
   * than delta.
   */
  def isRightSimilarTerm(e: (Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm]), t: (Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])) : Boolean = {
    val conv = Conversion.alpha[Assertion,Assertion](Seq(e._4, t._4))
    val naq = conv(0)
    val nq = conv(1)
    val fv = afvv.visit(e._4) ++ e._5.flatMap(cfvv.visit(_)) ++ e._3.flatMap(tfvv.visit(_)).toSet ++ e._6.flatMap(transfvv.visit(_))
    // A failed unification of the q components means the tuples are not similar.
    unifier.unify(naq, nq) match {
      case None => false
      case Some(x) =>
        val assertionsFV = afvv.visit(naq) ++ afvv.visit(nq)
        val fixedSubstMapHelper = x.filter(p=>p._1.isInstanceOf[Identifier] && assertionsFV.contains(p._1.asInstanceOf[Identifier]))
        val fixedSubstMap = fixedSubstMapHelper.filter(p=>p._1.isInstanceOf[Identifier] && fv.contains(p._1.asInstanceOf[Identifier])).map(p=>(p._1.asInstanceOf[Identifier],p._2))

        val ctyGroups = mutable.HashMap[AssertionType,mutable.Set[Identifier]]()
        val remainingfv = fv -- fixedSubstMap.map(_._1).toSet
        remainingfv foreach {
          v =>
            val ty = v.getType.get
            ctyGroups.get(ty) match {
              case None => ctyGroups.put(ty,mutable.HashSet[Identifier]() += v)
              case Some(s) => s += v
            }
        }

        // t's p and delta are not candidate sources here, unlike the left variant, which also
        // draws on t's q.
        val nfv = afvv.visit(t._4) ++ t._5.flatMap(cfvv.visit(_)) ++ t._3.flatMap(tfvv.visit(_)).toSet ++ t._6.flatMap(transfvv.visit(_))
        val tyGroups = mutable.HashMap[AssertionType,mutable.Set[Identifier]]()
        val remainingnfv = nfv
        remainingnfv foreach {
          v =>
            val ty = v.getType.get
            tyGroups.get(ty) match {
              case None => tyGroups.put(ty,mutable.HashSet[Identifier]() += v)
              case Some(s) => s += v
            }
        }

        // enumerate every type-respecting mapping of the remaining free variables of e onto those of t
        {
          var thetaL : ListBuffer[ListBuffer[ListBuffer[(String,Identifier)]]] = ListBuffer()
          for((ty,vars) <- ctyGroups) {
            val thetaTyL : ListBuffer[ListBuffer[(String,Identifier)]] = ListBuffer()
            tyGroups.get(ty) match {
              case Some(s) =>
                val allList = ListBuffer[ListBuffer[(String,Identifier)]]()
                for(varr <- vars) {
                  val list = ListBuffer[(String,Identifier)]()
                  for(e <- s) {
                    list += ((varr.getName,e))
                  }
                  allList += list
                }
                val llimit = allList.map(l=>l.size-1)
                val lcounter = new SpecialCounter(llimit)
                while(lcounter.hasNext) {
                  val seq = lcounter.next
                  val jointThetaL : ListBuffer[(String,Identifier)] = ListBuffer()
                  for(idx <- Range(0,seq.length)) {
                    val ey = allList(idx)(seq(idx))
                    jointThetaL += ey
                  }
                  thetaTyL += jointThetaL
                }

              case None =>
            }
            thetaL += thetaTyL
          }

          val limit = thetaL.map(l=>l.size-1)
          val counter = new SpecialCounter(limit)

          val finalThetaL : ListBuffer[Map[String,Term]] = ListBuffer()
          while(counter.hasNext) {
            var seq = counter.next
            var jointThetaL : mutable.Map[String,Term] = mutable.Map()
            for(p<-fixedSubstMap) {
              jointThetaL += (p._1.getName -> p._2)
            }
            for(idx <- Range(0,seq.length)) {
              val listTy = thetaL(idx)
              val ey = listTy(seq(idx))
              jointThetaL ++= ey
            }
            finalThetaL += jointThetaL.toMap
          }

          // Only faphi is used below. The other substituted components do not affect the result.
          for(theta <- finalThetaL) {
            val fap = amsv.visit(e._1,theta)
            val fadelta = e._2.map(cmsv.visit(_,theta))
            val faq = amsv.visit(e._4,theta)
            val faphi = e._5.map(cmsv.visit(_,theta))
            val far = e._6.map(transmsv.visit(_,theta))

            // The check is whether t's delta plus e's phi renamed by theta implies t's phi. The
            // first theta that passes ends the search with true.
            if(unionFindSMT.checkValidImplication(new ConstraintAndSet(t._2 ++ faphi), new ConstraintAndSet(t._5)).get) {
              return true
            }

          }
        }
        return false
    }
  }

  /** Entry function for when P => Q and we want to check P <= Q
    */
  final def impliesImpl(p: Assertion, q: Assertion) : Boolean = {
    // The generator is built from the names that anv reports for both assertions. It is created
    // before any dereference unfolding asks it for fresh names.
    freshNamesGen = new Generator(anv.visit(p) ++ anv.visit(q))
    // The cache uses SimilaritySet's own hash and similarity. The two assumption sets use the left
    // and right tests defined above.
    val cache = {
      implicit val similarityHashCode : ((Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])) => Int
      = SimilaritySet.similarityHashCode
      implicit val similarityModConstraint : (
        (Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm]),
          (Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])) => Boolean 
      = SimilaritySet.isSimilar
      new SimilaritySet[(Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])]
    }
    val leftAssumptions = new SimilaritySet[(Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])]()(
      leftSimilarityHashCodeTerm,
      isLeftSimilarTerm
    )
    val rightAssumptions = new SimilaritySet[(Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])]()(
      rightSimilarityHashCodeTerm,
      isRightSimilarTerm
    )
    // The search starts with empty constraints, an empty dereference list and no points-to facts.
    // Both orbit budgets start at 1.
    simulationRecCached(cache,
      leftAssumptions,
      rightAssumptions,
      p,Set[Constraint](),List[Term](),q,Set[Constraint](), List[PointsToTerm](),1,1)
  }

  /** Checks if p <= q with constraints about introduced variables
    *  and their relation to encountered ones (r)
    *
    *  Two sets of assumptions are maintained, one for left unfolds
    *  and one for right unfolds.
    */
  def simulationRecCached(
        theCache:SimilaritySet[(Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])],
        theLeftAssumptions:SimilaritySet[(Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])],
        theRightAssumptions:SimilaritySet[(Assertion,Set[Constraint],List[Term],Assertion,Set[Constraint],List[PointsToTerm])],
        p:Assertion,delta:Set[Constraint],sigma:List[Term],q:Assertion,
        phi:Set[Constraint],r:List[PointsToTerm],
        maxLeftOrbit:Int,
        maxRightOrbit:Int) : Boolean = {


    // all dereferenced terms are pairwise distinct and non-null
    lazy val sigmaCons = ConstraintDistinctTerm(sigma)
    // rSigma conjoins the simplified distinctness constraint with a non-null test for each term in
    // sigma. For sigma = [a, b] it becomes a != null and (b != null and distinct(a, b)). Being
    // lazy, it is built only if a branch needs it.
    lazy val sigmaConsSimpl = csimplifier.visit(sigmaCons)
    lazy val rSigma : Constraint = sigma.foldRight(sigmaConsSimpl)((id,acc) => ConstraintAnd(ConstraintNot(ConstraintRelational("=",id,NullLit(id.getType))),acc))

    p match {
      // A false left side is simulated by any q.
      case BoolAssertion(false) => return true;
      case _ =>
    }

    (p,q) match {
      // When both sides are plain expressions, the answer is the single check x with delta and
      // rSigma implies y with phi. .get throws if the solver gives no answer.
      case (x,y) if isExpression(x) && isExpression(y) => 
        return unionFindSMT.checkValidImplication(
          ConstraintAnd(x, ConstraintAnd(ConstraintAndSet(delta),rSigma)),
          ConstraintAnd(y, ConstraintAndSet(phi))).get
      case _ =>
    }

    // If delta with rSigma already implies false, the current branch is vacuous and succeeds.
    // Some(false) or None falls through to unfolding.
    val res = unionFindSMT.checkValidImplication(new ConstraintAnd(ConstraintAndSet(delta),rSigma),BoolConstraint(false))

    res match {
      case Some(true) => return true;
      case _ =>
    }

    // The orbit budgets limit how often a repeated assumption can be unfolded again. A side that
    // is already a plain expression has nothing left to unfold, so its budget drops to 0.
    var nextLeftOrbit = maxLeftOrbit
    var nextRightOrbit = maxRightOrbit
    if(isExpression(p)) nextLeftOrbit = 0
    if(isExpression(q)) nextRightOrbit = 0
    var leftAssumptions = theLeftAssumptions
    var rightAssumptions = theRightAssumptions

    // A tuple similar to any visited tuple closes the branch with true. Otherwise the tuple is
    // recorded, and the result of put replaces the local set.
    val key = (p,delta,sigma,q,phi,r)
    var cache = theCache
    if(cache.contains(key)) {
      return true
    } else {
      cache = cache.put(key)
    }

    // A key that repeats a left or right assumption ends the search only when p is not an
    // expression and both budgets have reached 0.
    if(leftAssumptions.contains(key)) {
      if(!isExpression(p)) {
        if(nextLeftOrbit <= 0 && nextRightOrbit <= 0) {
          return true
        }
      }
    }

    if(rightAssumptions.contains(key)) {
      if(!isExpression(p)) {
        if(nextLeftOrbit <= 0 && nextRightOrbit <= 0) {
          return true
        }
      }
    }

    // Right-side forms are unfolded before left-side ones.
    q match {
      // The then branch adds c to both delta and phi, and the else branch adds its negation. The
      // else branch is explored only when the then branch succeeds.
      case If(c,q1,q2) => {
        val ec : Constraint = c
        val notec : Constraint = ConstraintNot(ec)
        // q => if c then q1 else q2
        // need: q => q1 or c ^ q=>q1 or (not c ^ q => q2) then q => if c then q1 else q2
        val thenR = simulationRecCached(cache,leftAssumptions,rightAssumptions,
          p,delta+ec,sigma,q1,phi+ec,r,nextLeftOrbit,nextRightOrbit)
        if(thenR) {
          val elseR = simulationRecCached(cache,leftAssumptions,rightAssumptions,
            p,delta+notec,sigma,q2,phi+notec,r,nextLeftOrbit,nextRightOrbit)
          return elseR
        } else {
          return false
        }
      }
      case Let(x,t,q) =>
        // The Let is removed by substituting t for x in q.
        val qpr = amsv.visit(q,Map(x->t))
        return simulationRecCached(cache,leftAssumptions,rightAssumptions,
          p,delta,sigma,qpr,phi,r,nextLeftOrbit,nextRightOrbit)
      // When this key was already assumed on the right, the right budget drops by one, never below
      // 0. The key is recorded and the recursor is applied to its arguments.
      case RecApp(recursor: Recursor,l) =>
        if(rightAssumptions.contains(key)) {
          if(nextRightOrbit > 0)
            nextRightOrbit = nextRightOrbit - 1
        }
        cache = cache.put(key)
        rightAssumptions = rightAssumptions.put(key)
        return simulationRecCached(cache,leftAssumptions,rightAssumptions,
          p,delta,sigma,recursor(l),phi,r,nextLeftOrbit,nextRightOrbit)
      // The first points-to fact whose address provably equals y binds x to that fact's content,
      // and that fact is removed from r. If no fact matches, control leaves the match and
      // continues to the left-side cases.
      case LetDeref(x, y, a) =>
        if(!r.isEmpty) {
          for(t <- r) {
            unionFindSMT.checkValidImplication(
              new ConstraintAnd(ConstraintAndSet(delta),rSigma),ConstraintRelational("=",t.t,y)) match {
              case Some(true) =>
                return simulationRecCached(cache,leftAssumptions,rightAssumptions,
                  p,delta,sigma,amsv.visit(a,Map(x->t.y)),phi,r diff List(t),nextLeftOrbit,nextRightOrbit)
              case _ =>
            }
          }
        }
      case LetDerefTerm(x, y, a) =>
        if(!r.isEmpty) {
          for(t <- r) {
            unionFindSMT.checkValidImplication(
              new ConstraintAnd(ConstraintAndSet(delta), rSigma),ConstraintRelational("=",t.t,y)) match {
              case Some(true) =>
                return simulationRecCached(cache,leftAssumptions,rightAssumptions,
                  p,delta,sigma,amsv.visit(a,Map(x->t.y)),phi,r diff List(t),nextLeftOrbit,nextRightOrbit)
              case _ =>
            }
          }
        }
      case _ =>
    }

    p match {
      case If(c,p1,p2) => {
        // if c then p1 else p2 => q
        // need: p1=>q or c ^ p1=>q or (not c ^ p2 => q) then if c then p1 else p2 => q
        val ec : Constraint = c
        val notec : Constraint = ConstraintNot(ec)
        val thenR = simulationRecCached(cache,leftAssumptions,rightAssumptions,
          p1,delta+ec,sigma,q,phi+ec,r,nextLeftOrbit,nextRightOrbit)
        if(thenR) {
          val elseR = simulationRecCached(cache,leftAssumptions,rightAssumptions,
            p2,delta+notec,sigma,q,phi+notec,r,nextLeftOrbit,nextRightOrbit)
          return elseR
        } else {
          return false
        }
      }
      // The Let is removed by substituting t for x in p.
      case Let(x,t,p) =>
        val ppr = amsv.visit(p,Map(x->t))
        return simulationRecCached(cache,leftAssumptions,rightAssumptions,
          ppr,delta,sigma,q,phi,r,nextLeftOrbit,nextRightOrbit)
      // A fresh identifier gets the type that y's refined RefType points to; the cast throws for
      // any other type. y joins sigma, so rSigma then requires it to be non-null and distinct.
      // PointsToTerm(y, xid) joins r for later right-side dereferences to consume.
      case LetDerefTerm(x, y, a) =>
        val freshName = freshNamesGen.next
        val xid = Id(freshName,Some(y.getType.get.getRefinedType.asInstanceOf[ttype.RefType].t))
        val ap = amsv.visit(a,Map(x->xid))
        val trans = PointsToTerm(y,xid)
        return simulationRecCached(cache,leftAssumptions,rightAssumptions,
          ap,delta,y::sigma,q,phi,trans::r,nextLeftOrbit,nextRightOrbit)
      case LetDeref(x, y, a) =>
        val freshName = freshNamesGen.next
        val xid = Id(freshName,Some(y.getType.get.getRefinedType.asInstanceOf[ttype.RefType].t))
        val ap = amsv.visit(a,Map(x->xid))
        val trans = PointsToTerm(y,xid)
        return simulationRecCached(cache,leftAssumptions,rightAssumptions,
          ap,delta,y::sigma,q,phi,trans::r,nextLeftOrbit,nextRightOrbit)
      // This mirrors the right recursor case, using the left budget and the left assumption set.
      case RecApp(recursor: Recursor,l) =>
        if(leftAssumptions.contains(key)) {
          if(nextLeftOrbit > 0)
            nextLeftOrbit = nextLeftOrbit - 1
        }
        cache = cache.put(key)
        leftAssumptions = leftAssumptions.put(key)
        return simulationRecCached(cache,leftAssumptions,rightAssumptions,
          recursor(l),delta,sigma,q,phi,r,nextLeftOrbit,nextRightOrbit)
      case _ =>
    }

    // Reached only after p has no unfoldable form left. Each points-to fact is tried in turn, and
    // exists stops at the first success. If equating the fact's address with y contradicts the
    // context, q becomes false under phi = {false}. Otherwise x takes the fact's content and the
    // equality joins phi.
    q match {
      case LetDeref(x,y,a) =>
        if(!r.isEmpty) {
          return r.exists(t=>{
            val phiP = phi + ConstraintRelational("=",t.t,y)
            val res = unionFindSMT.checkValidImplication(
              ConstraintAnd(ConstraintAndSet(delta),
                ConstraintAnd(rSigma,ConstraintAndSet(phiP))),BoolConstraint(false))
            res match {
              case Some(true) => 
                simulationRecCached(cache,leftAssumptions,rightAssumptions,
                  p,delta,sigma,BoolAssertion(false),Set(BoolConstraint(false)),r diff List(t),
                  nextLeftOrbit,nextRightOrbit)
              case _ =>
                val ap = amsv.visit(a,Map(x->t.y))
                simulationRecCached(cache,leftAssumptions,rightAssumptions,
                  p,delta,sigma,ap,phiP,r diff List(t),nextLeftOrbit,nextRightOrbit)
                }})
        }
      case LetDerefTerm(x,y,a) =>
        if(!r.isEmpty) {
          return r.exists(t=>{
            val phiP = phi + ConstraintRelational("=",t.t,y)
            val res = unionFindSMT.checkValidImplication(
              ConstraintAnd(ConstraintAndSet(delta),
                ConstraintAnd(rSigma,ConstraintAndSet(phiP))),BoolConstraint(false))
            res match {
              case Some(true) => 
                simulationRecCached(cache,leftAssumptions,rightAssumptions,
                  p,delta,sigma,BoolAssertion(false),Set(BoolConstraint(false)),r diff List(t),
                  nextLeftOrbit,nextRightOrbit)
              case _ =>
                val ap = amsv.visit(a,Map(x->t.y))
                simulationRecCached(cache,leftAssumptions,rightAssumptions,
                  p,delta,sigma,ap,phiP,r diff List(t),nextLeftOrbit,nextRightOrbit)
                }})
        }
      case _ =>
    }

    // With nothing left to unfold, p holds only if p with delta and rSigma is unsatisfiable. .get
    // throws on an undecided result.
    unionFindSMT.checkValidImplication(
      ConstraintAnd(p,ConstraintAnd(ConstraintAndSet(delta),rSigma)),BoolConstraint(false)).get
  }

}
