package torsato.factory

import java.util.TreeSet

import torsato.container.KMFContainerPersistenceImpl
import torsato.container.cleanCacheVisitor
import torsato.impl.*
import torsato.kAbstractFeature
import torsato.kAbstractProduct
import torsato.kAnd
import torsato.kBoolean
import torsato.kConstraint
import torsato.kDomain
import torsato.kDouble
import torsato.kEmpty
import torsato.kExtra
import torsato.kInconsistent
import torsato.kInteger
import torsato.kMultiple
import torsato.kProduct
import torsato.kSimple
import torsato.kUnknown
import torsato.kValuedCell
import torsato.kVariabilityConceptRef

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.TimeTransaction
import org.kevoree.modeling.api.TimedContainer
import org.kevoree.modeling.api.persistence.KMFContainerProxy
import org.kevoree.modeling.api.persistence.PersistenceKMFFactory
import org.kevoree.modeling.api.time.TimeTree

/**
 * Where a caller starts: it creates each model class at this factory's time point, roots one
 * element, looks elements up by path and, as its own transaction, gives the same model at other
 * time points. Every time point shares one list of elements, and the time points at which each path
 * was deleted, in memory.
 */
class TorsatoFactory private constructor(val now: Long, private val elements: MutableList<KMFContainer>, private val deletions: MutableMap<String, TreeSet<Long>>) : PersistenceKMFFactory, TimeTransaction {

    constructor(now: Long = 0L) : this(now, ArrayList(), HashMap())

    private fun <T : KMFContainer> create(element: T): T {
        (element as KMFContainerProxy).originFactory = this
        elements.add(element)
        return element
    }

    fun createkAbstractFeature(): kAbstractFeature {
        return create(kAbstractFeatureImpl(now))
    }

    fun createkAbstractProduct(): kAbstractProduct {
        return create(kAbstractProductImpl(now))
    }

    fun createkProduct(): kProduct {
        return create(kProductImpl(now))
    }

    fun createkValuedCell(): kValuedCell {
        return create(kValuedCellImpl(now))
    }

    fun createkConstraint(): kConstraint {
        return create(kConstraintImpl(now))
    }

    fun createkAnd(): kAnd {
        return create(kAndImpl(now))
    }

    fun createkMultiple(): kMultiple {
        return create(kMultipleImpl(now))
    }

    fun createkBoolean(): kBoolean {
        return create(kBooleanImpl(now))
    }

    fun createkInteger(): kInteger {
        return create(kIntegerImpl(now))
    }

    fun createkDouble(): kDouble {
        return create(kDoubleImpl(now))
    }

    fun createkSimple(): kSimple {
        return create(kSimpleImpl(now))
    }

    fun createkEmpty(): kEmpty {
        return create(kEmptyImpl(now))
    }

    fun createkInconsistent(): kInconsistent {
        return create(kInconsistentImpl(now))
    }

    fun createkUnknown(): kUnknown {
        return create(kUnknownImpl(now))
    }

    fun createkExtra(): kExtra {
        return create(kExtraImpl(now))
    }

    fun createkVariabilityConceptRef(): kVariabilityConceptRef {
        return create(kVariabilityConceptRefImpl(now))
    }

    fun createkDomain(): kDomain {
        return create(kDomainImpl(now))
    }

    /**
     * Makes element the root of its tree: its path becomes "/".
     */
    fun root(element: KMFContainer) {
        (element as KMFContainerPersistenceImpl<*>).is_root = true
        element.visit(cleanCacheVisitor, true, true, false)
    }

    /**
     * The element at path at this time point. Where it has no version here but has an earlier
     * one, a new element of the same class, which loads the latest earlier version on first use.
     * Null where the path was deleted after that version and not after this time point.
     */
    override fun lookup(path: String): KMFContainer? {
        val versions = versions(path)
        val here = versions.firstOrNull { timeOf(it) == now }
        if (here != null) {
            return here
        }
        val earlier = versions.filter { timeOf(it) < now }.maxByOrNull { timeOf(it) } ?: return null
        if (deletions[path].orEmpty().any { it > timeOf(earlier) && it <= now }) {
            return null
        }
        val element = create(earlier.javaClass.getConstructor(Long::class.javaPrimitiveType).newInstance(now) as KMFContainerPersistenceImpl<*>)
        element.setOriginPath(path)
        element.isResolved = false
        return element
    }

    /**
     * Takes a deleted element out, and keeps this time point as the end of its path's versions.
     * Its container here loads first, so that it holds this element, which the delete then takes
     * out, rather than an earlier version.
     */
    override fun remove(element: KMFContainer) {
        val path = element.path()
        if (path != "") {
            (lookup(path.substringBeforeLast('/').ifEmpty { "/" }) as KMFContainerProxy?)?.checkLazyLoad()
            deletions.getOrPut(path) { TreeSet() }.add(now)
        }
        elements.remove(element)
    }

    override fun getOriginTransaction(): TimeTransaction {
        return this
    }

    /**
     * The same model at another time point.
     */
    override fun time(time: Long): TorsatoFactory {
        return TorsatoFactory(time, elements, deletions)
    }

    override fun timeTree(path: String): TimeTree {
        return TimeTree(versions(path).mapTo(TreeSet(deletions[path].orEmpty())) { timeOf(it) })
    }

    private fun versions(path: String): List<KMFContainer> {
        return if (path == "") emptyList() else elements.toList().filter { it.path() == path }
    }

    private fun timeOf(element: KMFContainer): Long {
        return (element as TimedContainer<*>).now
    }
}
