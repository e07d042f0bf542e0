/*
 * Stores one element with five nullable attributes (name, confident, verbatim, generated_KMF_ID
 * and value) and plugs them into the KMFContainer persistence machinery. Each getter calls
 * checkLazyLoad before returning its backing field. Each setter, and each with* builder through
 * it, goes to an internal_* function that checks read-only state, ignores an unchanged value,
 * stores the new one and fires a SET event unless the element is in resolution. Changing
 * generated_KMF_ID also drops the path and key caches and re-indexes the element in its parent and
 * in elements that point to it. reflexiveMutator sends attribute writes by name to the same
 * internal functions, and most other container members forward to KMFContainerPersistenceImpl.
 */
package torsato.impl

import java.util.Date

import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kInteger
import torsato.util.Constants

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.events.ModelEvent
import org.kevoree.modeling.api.persistence.PersistenceKMFFactory
import org.kevoree.modeling.api.time.blob.EntityMeta
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ElementAttributeType
import org.kevoree.modeling.api.util.ModelAttributeVisitor
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * The constructor only sets now; every other piece of state starts from the field initializers
 * declared in the class body.
 */
class kIntegerImpl(override var now: Long) : KMFContainerPersistenceImpl<kInteger>, kInteger {

    /**
     * Each with* builder assigns through the property setter, so read-only checks and events still
     * apply, and it returns this for chaining, e.g. kIntegerImpl(t).withName("a").withValue(3).
     */
    override fun withName(p: String): kInteger {
        name = p
        return this
    }

    override var name: String?
        get() {
            // checkLazyLoad runs before the backing field is read, so whatever the persistence
            // base does there happens before the value is returned.
            checkLazyLoad()
            return _name
        }
        set(iP) {
            checkLazyLoad()
            // Public assignment always fires events; only reflexiveMutator can pass fireEvent as
            // false.
            internal_name(iP, true)

        }

    /**
     * Order matters: the read-only check comes first, so a read-only element throws even when the
     * new value equals the old one.
     */
    private fun internal_name(iP: String?, fireEvent: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Compares against the getter, not _name, so checkLazyLoad runs again; an equal value,
        // including null replacing null, changes nothing and fires no event.
        if (iP != name) {
            // The path is captured before the write so the event reports where the element was
            // when the change happened.
            val oldPath = path()
            val kmf_previousVal = _name
            _name = iP
            // During resolution the value is stored silently, with no event whatever fireEvent
            // says.
            if (!inResolution && fireEvent) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withConfident(p: Boolean): kInteger {
        confident = p
        return this
    }

    override var confident: Boolean?
        get() {
            checkLazyLoad()
            return _confident
        }
        set(iP) {
            checkLazyLoad()
            internal_confident(iP, true)

        }

    private fun internal_confident(iP: Boolean?, fireEvent: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Boolean? equality, so setting false over null counts as a change and fires an event.
        if (iP != confident) {
            val oldPath = path()
            val kmf_previousVal = _confident
            _confident = iP
            if (!inResolution && fireEvent) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_confident, confident, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withVerbatim(p: String): kInteger {
        verbatim = p
        return this
    }

    override var verbatim: String?
        get() {
            checkLazyLoad()
            return _verbatim
        }
        set(iP) {
            checkLazyLoad()
            internal_verbatim(iP, true)

        }

    private fun internal_verbatim(iP: String?, fireEvent: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Same rules as the name setter: a read-only check, a no-op on an equal value and an event
        // suppressed during resolution.
        if (iP != verbatim) {
            val oldPath = path()
            val kmf_previousVal = _verbatim
            _verbatim = iP
            if (!inResolution && fireEvent) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_verbatim, verbatim, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withGenerated_KMF_ID(p: String): kInteger {
        generated_KMF_ID = p
        return this
    }

    override var generated_KMF_ID: String?
        get() {
            checkLazyLoad()
            return _generated_KMF_ID
        }
        set(iP) {
            checkLazyLoad()
            internal_generated_KMF_ID(iP, true)

        }

    /**
     * Unlike the other setters, this one also updates the indexes, because internalGetKey builds
     * the key from this ID.
     */
    private fun internal_generated_KMF_ID(iP: String?, fireEvent: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != generated_KMF_ID) {
            val oldPath = path()
            // The old key is read before the caches are cleared, so it may be the cached value;
            // the parent and inbound references need it to find the old index entry.
            val oldId = internalGetKey()
            // Clearing both caches makes the next path() and internalGetKey() calls compute again
            // from the new ID; during resolution the caches are kept.
            if (!inResolution) {
                path_cache = null
                key_cache = null
            }
            // The container and the reference name are captured before the ID changes, while they
            // still describe the current placement.
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()
            //START OPERATION
            val kmf_previousVal = _generated_KMF_ID
            _generated_KMF_ID = iP
            if (!inResolution) {
                if (fireEvent) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal, this, oldPath))
                }
                //UPDATE OPPOSITE
                if (previousParent != null) {
                    // The !! means a container whose getRefInParent returns null makes this throw
                    // a NullPointerException here.
                    previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
                }
                // Elements that point here are told to re-index from oldId as well.
                this.advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
                if (fireEvent) {
                    // A second event follows, carrying the new path as its value and the old path
                    // as the previous one, then a cache-cleaning visit runs on this element.
                    fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, this.path(), null, this, oldPath))
                }

                // CLEAN CACHE TOO
                this.visit(cleanCacheVisitor, true, true, false);
            }
        }
    }

    override fun withValue(p: Int): kInteger {
        value = p
        return this
    }

    override var value: Int?
        get() {
            checkLazyLoad()
            return _value
        }
        set(iP) {
            checkLazyLoad()
            internal_value(iP, true)

        }

    private fun internal_value(iP: Int?, fireEvent: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Int? equality: assigning 5 when the value is already 5 does nothing.
        if (iP != value) {
            val oldPath = path()
            val kmf_previousVal = _value
            _value = iP
            if (!inResolution && fireEvent) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_value, value, kmf_previousVal, this, oldPath))
            }
        }
    }

    /**
     * mutationType is used only in the error text; the attribute is chosen by refName alone, and
     * an unknown name throws.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        when (refName) {
            // as? String turns a non-String argument into null, so passing 5 for name sets name to
            // null instead of failing.
            Constants.att_name -> internal_name(value as? String, fireEvents)
            // The value is parsed from its text: "true" in any letter case gives true, while
            // anything else, including null (text "null"), gives false.
            Constants.att_confident -> internal_confident(value.toString().toBoolean(), fireEvents)
            Constants.att_verbatim -> internal_verbatim(value as? String, fireEvents)
            Constants.att_generated_KMF_ID -> internal_generated_KMF_ID(value as? String, fireEvents)
            // "42" parses to 42; null becomes "null", and that text, like any non-integer text,
            // throws NumberFormatException.
            Constants.att_value -> internal_value(value.toString().toInt(), fireEvents)
            else -> throw Exception("Can not reflexively " + mutationType.toString() + " for " + refName + " on " + this)
        }

    }

    /**
     * The key is the ID itself, cached in key_cache; when the ID is null nothing is cached, so
     * every call reads the ID again.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = generated_KMF_ID
        return key_cache
    }

    /**
     * The element has no relations, so every lookup returns null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when (relationName) {
            else -> return null
        }
    }

    /**
     * Only this element is visited; it has no references to walk, so the flags change nothing.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    /**
     * Attributes are read through their getters in this fixed order, so each visit triggers
     * checkLazyLoad.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()
        visitor.visit(verbatim, Constants.att_verbatim, this)
        visitor.visit(confident, Constants.att_confident, this)
        visitor.visit(generated_KMF_ID, Constants.att_generated_KMF_ID, this)
        visitor.visit(name, Constants.att_name, this)
        visitor.visit(value, Constants.att_value, this)
    }

    /**
     * Order: flag deletion in progress, remove from the factory (throws if originFactory is null),
     * tell referrers with REMOVE, forget the referrers, run the unset command that detaches it
     * from its container, then mark it deleted.
     */
    override fun delete() {
        this.checkLazyLoad()
        internal_deleteInProgress = true
        (originFactory!!).remove(this)
        this.advertiseInboundRefs(ActionType.REMOVE, this)
        internal_inboundReferences.clear()
        internal_unsetCmd?.run()
        internal_is_deleted = true
    }

    override fun metaClassName(): String {
        return Constants.torsato_kInteger
    }

    override var internal_eContainer: KMFContainer? = null

    override var internal_containmentRefName: String? = null

    override var internal_unsetCmd: RemoveFromContainerCommand? = null

    override var internal_readOnlyElem: Boolean = false

    override var internal_recursive_readOnlyElem: Boolean = false

    /**
     * Maps each referring element to the names of its references that point here; delete() uses it
     * and then clears it.
     */
    override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()

    override var internal_deleteInProgress: Boolean = false

    override var internal_is_deleted: Boolean = false

    override var is_root: Boolean = false

    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null

    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null

    override var isResolved: Boolean = true

    /**
     * While true, the attribute setters fire no events, and the ID setter neither clears caches
     * nor re-indexes.
     */
    override var inResolution: Boolean = false

    override var originFactory: PersistenceKMFFactory? = null

    override var isDirty: Boolean = false

    override var meta: EntityMeta? = null

    /**
     * Cached path; the ID setter clears it outside resolution so a stale path is not reused.
     */
    override var path_cache: String? = null

    /**
     * Cached key filled by internalGetKey and cleared alongside path_cache.
     */
    override var key_cache: String? = null

    /**
     * This override and all the ones after it, down to select, only forward to the
     * KMFContainerPersistenceImpl implementation.
     */
    override fun deepVisitNotContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitNotContained(visitor)
    }

    override fun setEContainer(container: KMFContainer?, unsetCmd: RemoveFromContainerCommand?, refNameInParent: String?) {
        super<KMFContainerPersistenceImpl>.setEContainer(container, unsetCmd, refNameInParent)
    }

    override fun visitContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitContained(visitor)
    }

    override fun fireModelEventOnTree(evt: ModelEvent) {
        super<KMFContainerPersistenceImpl>.fireModelEventOnTree(evt)
    }

    override fun setInternalReadOnly() {
        super<KMFContainerPersistenceImpl>.setInternalReadOnly()
    }

    override fun isRecursiveReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRecursiveReadOnly()
    }

    override fun setRecursiveReadOnly() {
        super<KMFContainerPersistenceImpl>.setRecursiveReadOnly()
    }

    /**
     * The ID setter and every attribute setter call this before writing, to record the old path
     * for their events.
     */
    override fun path(): String {
        return super<KMFContainerPersistenceImpl>.path()
    }

    override fun addInboundReference(path: KMFContainer, refName: String) {
        super<KMFContainerPersistenceImpl>.addInboundReference(path, refName)
    }

    override fun isReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isReadOnly()
    }

    override fun findByPath(query: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.findByPath(query)
    }

    override fun removeModelElementListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.removeModelElementListener(lst)
    }

    override fun deepModelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.deepModelEquals(similarObj)
    }

    override fun relativeLookupFrom(base: KMFContainer, relationInParent: String, key: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.relativeLookupFrom(base, relationInParent, key)
    }

    override fun checkLazyLoad() {
        super<KMFContainerPersistenceImpl>.checkLazyLoad()
    }

    override fun setInternalRecursiveReadOnly() {
        super<KMFContainerPersistenceImpl>.setInternalRecursiveReadOnly()
    }

    override fun deepVisitContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitContained(visitor)
    }

    override fun visitNotContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitNotContained(visitor)
    }

    override fun removeAllModelElementListeners() {
        super<KMFContainerPersistenceImpl>.removeAllModelElementListeners()
    }

    override fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.toTraces(attributes, references)
    }

    override fun setOriginPath(path: String) {
        super<KMFContainerPersistenceImpl>.setOriginPath(path)
    }

    override fun internal_visit(visitor: ModelVisitor, internalElem: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
        super<KMFContainerPersistenceImpl>.internal_visit(visitor, internalElem, recursive, containedReference, nonContainedReference, refName)
    }

    override fun removeAllModelTreeListeners() {
        super<KMFContainerPersistenceImpl>.removeAllModelTreeListeners()
    }

    override fun deepVisitReferences(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitReferences(visitor)
    }

    override fun addModelElementListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.addModelElementListener(lst)
    }

    override fun removeInboundReference(path: KMFContainer, refName: String) {
        super<KMFContainerPersistenceImpl>.removeInboundReference(path, refName)
    }

    override fun isRoot(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRoot()
    }

    override fun isDeleted(): Boolean {
        return super<KMFContainerPersistenceImpl>.isDeleted()
    }

    override fun eContainer(): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.eContainer()
    }

    override fun addModelTreeListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.addModelTreeListener(lst)
    }

    override fun removeModelTreeListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.removeModelTreeListener(lst)
    }

    override fun modelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.modelEquals(similarObj)
    }

    override fun fireModelEvent(evt: ModelEvent) {
        super<KMFContainerPersistenceImpl>.fireModelEvent(evt)
    }

    override fun getRefInParent(): String? {
        return super<KMFContainerPersistenceImpl>.getRefInParent()
    }

    override fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.createTraces(similarObj, isInter, isMerge, onlyReferences, onlyAttributes)
    }

    override fun visitReferences(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitReferences(visitor)
    }

    override fun advertiseInboundRefs(action: ActionType, value: Any?) {
        super<KMFContainerPersistenceImpl>.advertiseInboundRefs(action, value)
    }

    override fun select(query: String): List<KMFContainer> {
        return super<KMFContainerPersistenceImpl>.select(query)
    }

    /**
     * The backing fields start at the shared defaults in Constants; the getters return them as
     * they are.
     */
    private var _name: String? = Constants.STRING_DEFAULTVAL

    private var _confident: Boolean? = Constants.BOOLEAN_DEFAULTVAL

    private var _verbatim: String? = Constants.STRING_DEFAULTVAL

    /**
     * Built at construction by appending the current time in milliseconds to hashCode(), e.g.
     * hashCode 42 and time 1000 give "421000".
     */
    private var _generated_KMF_ID: String? = "" + hashCode() + Date().time

    private var _value: Int? = Constants.INT_DEFAULTVAL

}
