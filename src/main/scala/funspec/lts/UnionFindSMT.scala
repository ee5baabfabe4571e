package funspec.lts

import funspec.assertion.{Id, Identifier, NullLit, Term}
import funspec.constraint.{BoolConstraint, Constraint, ConstraintAnd, ConstraintAndSet, ConstraintDistinct, ConstraintEqs, ConstraintNot, ConstraintOr, ConstraintOrSet, ConstraintRelational}
import funspec.implicits.ConstraintImplicits
import funspec.implicits.ConstraintImplicits.ConstraintSet2SMTFormulaSet
import scala.smt.{SMTResult, SMTSolver}
import scalax.collection.UnionFind
import scalax.util.Debuggable
import scala.collection.mutable

class UnionFindSMT(solver: SMTSolver) extends Debuggable {

  import funspec.implicits.ConstraintImplicits.Constraint2SMTFormula

  /**
   * Naive Approach to check satisfiable union, the assumption is that everything is distinct by default
   * and the diffMap can have repeated elements for simplicity
   *
   * @param unionFind UnionFind structure
   * @param diffMap Difference map as an adjacency list
   * @return boolean indicating whether the collection is satisfiable or not
   */
  protected def checkSatisfiableUnion(unionFind: UnionFind[Identifier],
                                      diffMap: mutable.Map[Identifier, mutable.Set[Identifier]]): Boolean = {
    // Repeated entries and both directions of a pair are tolerated, since each is only a check.
    diffMap.forall({ case (id, set) =>
      set.forall({ otherId =>
        val xRepr = unionFind.find(id)
        val yRepr = unionFind.find(otherId)

        (xRepr, yRepr) match {
          // An identifier is never different from itself; otherwise a pair where either side was
          // never added to the union find cannot contradict an equality, so it counts as satisfiable.
          case _ if id == otherId => false
          case (None, None) | (None, _) | (_, None) => true
          case _ => xRepr != yRepr // if equals then false
        }
      })
    })
  }

  /**
   * Checks satisfiability of the constraint set, tries its best to be precise or it returns None (if it can't be certain)
   *
   * @param a Constraints to be checked
   * @return Optional boolean (None indicates it can't be decided, unknown)
   */
  def checkSatisfiable(a: Set[Constraint]): Option[Boolean] = {
    // An explicit false conjunct is unsatisfiable without building any structure.
    if (a.contains(BoolConstraint(false)))
      return Some(false)
    val (unionFind, diffMap, _, rem) = makeUnionFind(a)
    val checkSat = checkSatisfiableUnion(unionFind, diffMap)

    if (checkSat) {
      if (rem.isEmpty)
        Some(checkSat)
      else {
        // Some constraints lie outside the union find, so the solver judges the whole set; a
        // solver None stays unknown.
        solver.checkSatTemp(a) match {
          case None => None
          case Some(b) => Some(b == SMTResult.SAT)
        }
      }
    } else {
      Some(false)
    }
  }

  /**
   * Check if the equality is valid in the union find structure
   *
   * @param x           First identifier
   * @param y           Second identifier
   * @param unionFind   Union find structure
   * @return            true if both identifiers have the same representative
   */
  protected def checkEqualityUnion(x: Identifier, y: Identifier, unionFind: UnionFind[Identifier]): Boolean = {
    val xRepr = unionFind.find(x)
    val yRepr = unionFind.find(y)
    (xRepr, yRepr) match {
      // An identifier is equal to itself; otherwise one absent from the union find is never
      // reported equal to anything.
      case _ if x == y => true
      case (None, None) | (None, _) | (_, None) => false
      case _ => xRepr == yRepr
    }
  }

  /**
   * Check if c is valid given the union find structure is valid
   *
   * @param unionFind   Union find data structure with representation of ==
   * @param diffMap     Map with representation of !=
   * @param c           Equality to be checked
   * @return            Boolean indicating validity of constraint
   */
  protected def checkValidImplication(unionFind: UnionFind[Identifier],
                        diffMap: mutable.Map[Identifier, mutable.Set[Identifier]],
                        data: mutable.Set[Constraint], c: Constraint): Option[Boolean] = {
    // assumptions in the union find structure and diff map are valid (and consistent)
    c match {

      case BoolConstraint(b) =>
        // A true consequent is left undecided here, so it is collected and passed to the solver
        // instead.
        if(b) None
        else Some(!checkSatisfiableUnion(unionFind, diffMap))

      case c: ConstraintEqs =>
        checkValidImplicationUnionSolver(unionFind, diffMap, data, c.expand())

      case c: ConstraintDistinct =>
        checkValidImplicationUnionSolver(unionFind, diffMap, data, c.expand())

      case ConstraintAnd(l, r) =>
        val checkValidLeft = checkValidImplication(unionFind, diffMap, data, l)
        val checkValidRight = checkValidImplication(unionFind, diffMap, data, r)

        // Any refuted conjunct refutes the conjunction, and both must be proved to prove it;
        // otherwise it is unknown.
        if (checkValidLeft.contains(false) || checkValidRight.contains(false)) Some(false)
        else if(checkValidLeft.contains(true) && checkValidRight.contains(true)) Some(true)
       else None

      case ConstraintOr(l, r) =>
        val checkValidLeft = checkValidImplication(unionFind, diffMap, data, l)
        val checkValidRight = checkValidImplication(unionFind, diffMap, data, r)

        // One proved disjunct proves the disjunction; a disjunct that does not follow alone does
        // not refute it, so otherwise it is unknown.
        if (checkValidLeft.contains(true) || checkValidRight.contains(true)) Some(true)
        else None

      case ConstraintRelational("=", x, y) =>
        // null literals are represented by an identifier named null
        var xId: Term = x
        var yId: Term = y
        var mmatch = true
        (x, y) match {
          case (_: Identifier, _: Identifier) =>
          case (lit: NullLit, _: Identifier) => xId = Id("null", lit.getType())
          case (_: Identifier, lit: NullLit) => yId = Id("null", lit.getType())
          case (lit: NullLit, lit1: NullLit) =>
            xId = Id("null", lit.getType())
            yId = Id("null", lit1.getType())
          case _ => mmatch = false
        }
        // mmatch stays true only when both sides are identifiers after the null mapping, so both
        // casts hold.
        if (mmatch) Some(checkEqualityUnion(xId.asInstanceOf[Identifier], yId.asInstanceOf[Identifier], unionFind))
        else None

      case ConstraintNot(ConstraintRelational("=", x, y)) =>
        var xId: Term = x
        var yId: Term = y
        var mmatch = true
        (x, y) match {
          case (_: Identifier, _: Identifier) =>
          case (lit: NullLit, _: Identifier) => xId = Id("null", lit.getType())
          case (_: Identifier, lit: NullLit) => yId = Id("null", lit.getType())
          case (lit: NullLit, lit1: NullLit) =>
            xId = Id("null", lit.getType())
            yId = Id("null", lit1.getType())
          case _ => mmatch = false
        }
        if(!mmatch)
          None
        else {
          // A disequality recorded between any members of the two classes proves validity.
          def rep(i: Identifier): Identifier = unionFind.find(i).getOrElse(i)
          val rx = rep(xId.asInstanceOf[Identifier])
          val ry = rep(yId.asInstanceOf[Identifier])
          Some(diffMap.exists { case (k, s2) => rep(k) == rx && s2.exists(v => rep(v) == ry) })
        }

      case _ =>
        None // Constraint not supported
     }
  }

  /**
   * Check if b is valid given the union find structure is valid
   *
   * @param unionFind   Union find data structure with representation of ==
   * @param diffMap     Map with representation of !=
   * @param b           Constraint to be checked
   * @return            Boolean indicating validity of constraint
   */
  protected def checkValidImplicationUnionSolver(unionFind: UnionFind[Identifier],
                                                 diffMap: mutable.Map[Identifier, mutable.Set[Identifier]],
                                                 data: mutable.Set[Constraint], b: Constraint): Option[Boolean] = {
    checkValidImplicationUnionSolver(unionFind, diffMap, data, Set(b))
  }

  /**
   * Check if B is valid given the union find structure is valid
   *
   * @param unionFind   Union find data structure with representation of ==
   * @param diffMap     Map with representation of !=
   * @param b           Constraints to be checked
   * @return            Boolean indicating validity of constraint
   */
  protected def checkValidImplicationUnionSolver(unionFind: UnionFind[Identifier],
                                                 diffMap: mutable.Map[Identifier, mutable.Set[Identifier]],
                                                 data: mutable.Set[Constraint], b: Set[Constraint]): Option[Boolean] = {
    // Lazy, so the copy of data is made only if the solver is actually consulted.
    lazy val a = data.toSet
    // check b (conjunction of constraints), collecting those the union find cannot decide
    val noneSet: mutable.Set[Constraint] = mutable.HashSet()

    b.foreach(c => {

      val res = checkValidImplication(unionFind, diffMap, data, c)
      // This return leaves the whole method, not just the closure, so the first refuted conjunct
      // decides the answer.
      if(res.contains(false)) return Some(false)
      else if(res.isEmpty) noneSet.add(c)

    })

    // all unchecked elements have to be tested at the same time
    noneSet.foreach(_ => {
      // The solver gets every constraint in data as the antecedent and the whole of b as the
      // consequent, not only the undecided ones.
      val imp = Constraint.ConstraintImp(ConstraintAndSet(a), ConstraintAndSet(b))
      val option = solver.checkValidTemp(imp)
      option match {
        case None => return None
        case Some(false) => return Some(false)
        case _ => // Some(true), continue
      }
    })
    Some(true)
  }

  /**
   * Check implication of a => b
   * @param a Antecedent set of constraints (in conjunctive form)
   * @param b Consequent set of constraints (in conjunctive form)
   * @return Boolean indicating (if exact, otherwise None indicates it can't be said)
   */
  def checkValidImplication(a: Set[Constraint], b: Set[Constraint]): Option[Boolean] = {
    // Conjuncts already present in a are trivially implied, so only the rest need checking.
    val newb = b -- a // remove common factors from RHS
    // A false antecedent implies anything.
    if(a.contains(BoolConstraint(false))) {
      Some(true)
    }
    else {
      val (unionFind, diffMap, data, rem) = makeUnionFind(a)
     
      // first check satisfiability (if not satisfiable then we can return true on implication)
      if(!checkSatisfiableUnion(unionFind, diffMap)) {
        Some(true)
      } else {
        val x = checkValidImplicationUnionSolver(unionFind, diffMap, data, newb)
        // A proof from the union find stands even when some antecedents could not be modelled,
        // because extra antecedents only strengthen a.
        if(x.contains(true)) return Some(true)
        // With nothing left outside the structure, a decided answer is returned without calling
        // the solver; an undecided one goes to the solver.
        if(rem.isEmpty && x.isDefined) {
          x
        } else {
          // Uses the full b rather than newb; constraints shared with a are implied either way.
          val imp = Constraint.ConstraintImp(ConstraintAndSet(a), ConstraintAndSet(b))
          solver.checkValidTemp(imp)
        }
      }
    }
  }

  /**
   * Check implication of a => b
   * @param a Antecedent constraint
   * @param b Consequent constraint
   * @return Boolean indicating (if exact, otherwise None indicates it can't be said)
   */
  def checkValidImplication(a: Constraint, b: Constraint): Option[Boolean] = {
    // constraints are in cnf form and then converted to a set

    val converter = ConstraintImplicits.cnfConverter
    val simplifier = ConstraintImplicits.csimplifier

    // Each side is turned into CNF, simplified, then flattened into a set of conjuncts.
    val aSet = converter.toSet(simplifier.visit(converter.visit(a)))
    val bSet = converter.toSet(simplifier.visit(converter.visit(b)))
    checkValidImplication(aSet, bSet)
  }

  /**
   * Creates a union find data structure from the constraints in A, updating unionFind and diffMap
   * @param aa constraints in conjunctive form
   * @return Tuple of union find, map from an identifier to a set of identifiers it is different from,
   *         the constraints added to both structures and the remaining constraints
   */
  protected def makeUnionFind(aa: Set[Constraint]): (UnionFind[Identifier],
              mutable.Map[Identifier, mutable.Set[Identifier]],
              mutable.Set[Constraint], mutable.Set[Constraint]) = {

    /**
     * Given rel of the form x = y or x != y, it adds it to the corresponding union find or difference map
     * @param rel Relational predicate of the form x = y or the negation
     * @param unionFind Union find structure corresponding to =
     * @param diffMap Difference map for checking inequality
     */
    def addUnionFindAux(rel: Constraint,
                        unionFind: UnionFind[Identifier],
                        diffMap: mutable.Map[Identifier, mutable.Set[Identifier]], data: mutable.Set[Constraint]): Unit = {
      rel match {
        case eqs: ConstraintEqs =>
          // Multi-way equalities and distinctness expand into pairwise relations, each added on
          // its own.
          eqs.expand().foreach(x => addUnionFindAux(x, unionFind, diffMap, data))

        case dis: ConstraintDistinct =>
          dis.expand().foreach(x => addUnionFindAux(x, unionFind, diffMap, data))

        case ConstraintRelational("=", x, y) =>
          var nx: Term = x
          var ny: Term = y
          var mmatch = true
          (x, y) match {
            case (_: Identifier, _: Identifier) =>
            case (lit: NullLit, _: Identifier) => nx = Id("null", lit.getType())
            case (_: Identifier, lit: NullLit) => ny = Id("null", lit.getType())
            case (lit: NullLit, lit1: NullLit) =>
              nx = Id("null", lit.getType())
              ny = Id("null", lit1.getType())
            case _ => mmatch = false
          }
          if (mmatch) {
            val xId = nx.asInstanceOf[Identifier]
            val yId = ny.asInstanceOf[Identifier]
            // adds itself if not already in union find structure
            val xRepr = unionFind.find(xId)
            val yRepr = unionFind.find(yId)

            (xRepr, yRepr) match {
              // Both ends are registered before the union.
              case (None, None) =>
                unionFind.addElement(xId)
                unionFind.addElement(yId)
              case (None, _) =>
                unionFind.addElement(xId)
              case (_, None) =>
                unionFind.addElement(yId)

              case _ => ()
            }

            unionFind.union(xId, yId)
            data.add(rel)
          }

        case ConstraintNot(ConstraintRelational("=", x, y)) =>
          var nx: Term = x
          var ny: Term = y
          var mmatch = true
          (x, y) match {
            case (_: Identifier, _: Identifier) =>
            case (lit: NullLit, _: Identifier) => nx = Id("null", lit.getType())
            case (_: Identifier, lit: NullLit) => ny = Id("null", lit.getType())
            case (lit: NullLit, lit1: NullLit) =>
              nx = Id("null", lit.getType())
              ny = Id("null", lit1.getType())
            case _ => mmatch = false
          }
          if (mmatch) {
            val xId = nx.asInstanceOf[Identifier]
            val yId = ny.asInstanceOf[Identifier]

            // update difference map
            diffMap.get(xId) match {
              case None => diffMap.put(xId, mutable.Set(yId))
              case Some(s) => s.add(yId)
            }

            diffMap.get(yId) match {
              case None => diffMap.put(yId, mutable.Set(xId))
              case Some(s) => s.add(xId)
            }

            data.add(rel)
          }

        // Callers pass only constraints that isEquation accepts, so this is reached only if that
        // check and this match drift apart.
        case _ => throw new Exception(s"Constraint $rel not supported")
      }
    }

    /**
     * Iterates over A and add all constraints to the union find and diff maps
     * @param a set of constraints (x = y) and !(x = y) for identifiers x, y
     * @param unionFind structure with all ==
     * @param diffMap structure with all !=
     */
    def fillUnionFindAux(a: mutable.Set[Constraint],
                         unionFind: UnionFind[Identifier],
                         diffMap: mutable.Map[Identifier, mutable.Set[Identifier]], data: mutable.Set[Constraint]): Unit = {
      a.foreach(rel => addUnionFindAux(rel, unionFind, diffMap, data))
    }

    def isEquation(c: Constraint): Boolean = {
      c match {
        case ConstraintEqs(_) => true
        case ConstraintDistinct(_) => true
        case ConstraintRelational("=", x, y) =>
          (x, y) match {
            case (_: Identifier, _: Identifier) => true
            case (_: NullLit, _: Identifier) => true
            case (_: Identifier, _: NullLit) => true
            case (_: NullLit, _: NullLit) => true
            case _ => false
          }
        case ConstraintNot(ConstraintRelational("=", x, y)) =>
          (x, y) match {
            case (_: Identifier, _: Identifier) => true
            case (_: NullLit, _: Identifier) => true
            case (_: Identifier, _: NullLit) => true
            case (_: NullLit, _: NullLit) => true
            case _ => false
          }
        case _ => false
      }
    }

    def isDisjunction(c: Constraint): Boolean = {
      c match {
        case ConstraintOr(_, _) => true
        case ConstraintOrSet(_) => true
        case _ => false
      }
    }

    def addConstraint(c: Constraint, filtered: mutable.Set[Constraint], disjunctions: mutable.Set[Constraint], rem: mutable.Set[Constraint]): Unit = {
      c match {
        // Order matters: equations are tried before disjunctions and conjunctions, and anything
        // unmatched goes to rem.
        case BoolConstraint(true) => ()
        case _ if isEquation(c) => filtered.add(c)
        case _ if isDisjunction(c) => disjunctions.add(c)
        case ConstraintAnd(l, r) => addConstraint(l, filtered, disjunctions, rem); addConstraint(r, filtered, disjunctions, rem)
        case ConstraintAndSet(l) => l.foreach(addConstraint(_, filtered, disjunctions, rem))
        // A non-empty rem makes the callers fall back to the solver.
        case _ => rem.add(c)
      }
    }

    // CNF first, so nested conjunctions can be split into separate conjuncts below.
    val a = aa.map(x => ConstraintImplicits.cnfConverter.visit(x))

    val filtered: mutable.Set[Constraint] = mutable.HashSet()
    val disjunctions: mutable.Set[Constraint] = mutable.HashSet()
    val rem: mutable.Set[Constraint] = mutable.HashSet()

    a.foreach(addConstraint(_, filtered, disjunctions, rem))

    val diffMap: mutable.Map[Identifier, mutable.Set[Identifier]] = new mutable.HashMap()
    val unionFind: UnionFind[Identifier] = new UnionFind()
    val data: mutable.Set[Constraint] = mutable.HashSet()

    fillUnionFindAux(filtered, unionFind, diffMap, data)

    // Propagation over disjunctions: if the negation of one side already follows from the
    // structure, the other side must hold and is added, which may settle further disjunctions on
    // the next pass.
    var auxSet = disjunctions
    do {
      var tmpSet: mutable.Set[Constraint] = mutable.HashSet()
      auxSet.foreach({ disj =>
        disj match {
          case ConstraintOr(l, r) =>
            if(checkValidImplicationUnionSolver(unionFind, diffMap, data, ConstraintImplicits.cnfConverter.visit(ConstraintNot(l))).contains(true)) {
              if (isEquation(r))
                addUnionFindAux(r, unionFind, diffMap, data)
              else tmpSet.add(r)
            } else if(checkValidImplicationUnionSolver(unionFind, diffMap, data, ConstraintImplicits.cnfConverter.visit(ConstraintNot(r))).contains(true)) {
              if (isEquation(l))
                addUnionFindAux(l, unionFind, diffMap, data)
              else tmpSet.add(l)
            } else tmpSet.add(disj)
          // Both conjuncts are queued and handled on the next pass.
          case ConstraintAnd(l, r) =>
            tmpSet.add(l)
            tmpSet.add(r)
          // Anything else goes to the union find if it is an equation, and to rem otherwise, so
          // the solver sees it.
          case c if isEquation(c) => addUnionFindAux(c, unionFind, diffMap, data)
          case c => rem.add(c)
        }
      })

      // A pass that changes nothing ends the loop, handing the undecided disjunctions to the
      // solver; without this check, an undecidable disjunction would be re-queued forever.
      if(tmpSet == auxSet) {
        rem ++= auxSet
        auxSet = mutable.HashSet()
      }
      else
        auxSet = tmpSet

    } while(!auxSet.isEmpty)

    (unionFind, diffMap, data, rem)
  }
}
