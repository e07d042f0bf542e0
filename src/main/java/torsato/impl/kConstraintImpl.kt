/*
 * A persisted, time-aware model element with four attributes (name, confident, verbatim and
 * generated_KMF_ID) and no references. Each attribute has a public property whose getter and
 * setter first call checkLazyLoad, and a private internal_ setter. That setter refuses writes on
 * read-only elements, skips unchanged values and fires a SET ModelEvent unless the element is in
 * resolution. generated_KMF_ID also serves as the element's key, so changing it resets the cached
 * path and key, re-indexes the element in its parent and in elements that point at it, and cleans
 * caches. reflexiveMutator routes generic writes by attribute name to the same internal setters,
 * and almost all other container behaviour is forwarded to KMFContainerPersistenceImpl.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap
import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kConstraint
import torsato.util.Constants
import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.TimeTransaction
import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.events.ModelEvent
import org.kevoree.modeling.api.persistence.PersistenceKMFFactory
import org.kevoree.modeling.api.time.TimeTree
import org.kevoree.modeling.api.time.blob.EntityMeta
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ElementAttributeType
import org.kevoree.modeling.api.util.ModelAttributeVisitor
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * Holds only the element's own state and attribute logic; the shared container behaviour is taken
 * from KMFContainerPersistenceImpl, which the overrides at the end call explicitly through
 * super<KMFContainerPersistenceImpl>.
 */
class kConstraintImpl : KMFContainerPersistenceImpl<kConstraint>, kConstraint {
    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    /**
     * Keyed by each element that points at this one, with a set of reference names as the value;
     * delete advertises the removal while this map is still filled and only clears it afterwards.
     */
    override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap()
    override var internal_deleteInProgress: Boolean = false
    override var internal_is_deleted: Boolean = false
    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null
    /**
     * When inResolution is true, the internal setters write the backing field but fire no events,
     * and a key change then neither resets caches nor re-indexes.
     */
    override var isResolved: Boolean = true
    override var inResolution: Boolean = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty: Boolean = false
    override var meta: EntityMeta? = null
    /**
     * key_cache is filled lazily by internalGetKey; both caches are set to null when
     * generated_KMF_ID changes outside resolution.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null
    /**
     * The time point this instance belongs to; it has no default and is only set by the
     * constructor.
     */
    override var now: Long
    override var is_root: Boolean = false

    constructor(now: Long) {
        this.now = now
    }

    /**
     * Order matters: the element is removed from its factory and referrers are told about the
     * REMOVE before the inbound map is cleared. The unset command then detaches the element from
     * its container, if it has one, and the deleted flag is set last. Throws if originFactory is
     * null.
     */
    override fun delete() {
        checkLazyLoad()
        internal_deleteInProgress = true
        originFactory!!.remove(this)
        advertiseInboundRefs(ActionType.REMOVE, this)
        internal_inboundReferences.clear()
        internal_unsetCmd?.run()
        internal_is_deleted = true
    }

    /**
     * Goes through the public property, so the read-only check and events apply as for a plain
     * assignment; returning this allows chained with-calls.
     */
    override fun withName(p: String): kConstraint {
        this.name = p
        return this
    }

    // attribute storage, written directly so that the public setters are not re-entered
    private var _name: String? = Constants.STRING_DEFAULTVAL

    /**
     * Every read first calls checkLazyLoad and then returns the backing field as stored; the
     * setter does the same check before delegating to internal_name with events on.
     */
    override var name: String?
        get() {
            checkLazyLoad()
            return _name
        }
        set(value) {
            this.checkLazyLoad()
            internal_name(value, true)
        }
    /**
     * Shared by the property setter, which always passes true, and by reflexiveMutator, which
     * passes its caller's flag. An equal value, including null replacing null, is a no-op and
     * fires nothing.
     */
    private fun internal_name(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        } else {
            if (value != this.name) {
                // The path is read before the write so the event can carry the element's previous
                // location.
                val oldPath = this.path()
                val kmf_previousVal = this._name
                this._name = value
                if (!this.inResolution && fireEvents) {
                    // Arguments are action, kind, attribute name, new value, previous value,
                    // source element and old path.
                    this.fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, this.name, kmf_previousVal, this, oldPath))
                }
            }
        }
    }

    override fun withConfident(p: Boolean): kConstraint {
        this.confident = p
        return this
    }

    private var _confident: Boolean? = Constants.BOOLEAN_DEFAULTVAL

    /**
     * Read and written with the same checkLazyLoad-first pattern as name.
     */
    override var confident: Boolean?
        get() {
            checkLazyLoad()
            return _confident
        }
        set(value) {
            this.checkLazyLoad()
            internal_confident(value, true)
        }
    /**
     * Same flow as internal_name: read-only check, change test, write, then a SET event with the
     * new and previous value unless inResolution is true or fireEvents is false.
     */
    private fun internal_confident(value: Boolean?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        } else {
            // Boolean? equality: null and false are different values here, so setting false over a
            // null value counts as a change.
            if (value != this.confident) {
                val oldPath = this.path()
                val kmf_previousVal = this._confident
                this._confident = value
                if (!this.inResolution && fireEvents) {
                    this.fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_confident, this.confident, kmf_previousVal, this, oldPath))
                }
            }
        }
    }

    override fun withVerbatim(p: String): kConstraint {
        this.verbatim = p
        return this
    }

    private var _verbatim: String? = Constants.STRING_DEFAULTVAL

    override var verbatim: String?
        get() {
            checkLazyLoad()
            return _verbatim
        }
        set(value) {
            this.checkLazyLoad()
            internal_verbatim(value, true)
        }
    /**
     * Same flow as internal_name, applied to _verbatim and reported under Constants.att_verbatim.
     */
    private fun internal_verbatim(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        } else {
            if (value != this.verbatim) {
                val oldPath = this.path()
                val kmf_previousVal = this._verbatim
                this._verbatim = value
                if (!this.inResolution && fireEvents) {
                    this.fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_verbatim, this.verbatim, kmf_previousVal, this, oldPath))
                }
            }
        }
    }

    override fun withGenerated_KMF_ID(p: String): kConstraint {
        this.generated_KMF_ID = p
        return this
    }

    /**
     * Default key: the text of hashCode followed by the current epoch milliseconds. For example, a
     * hashCode of 42 and a time of 1000 give "421000".
     */
    private var _generated_KMF_ID: String? = "" + this.hashCode() + Date().time

    override var generated_KMF_ID: String?
        get() {
            checkLazyLoad()
            return _generated_KMF_ID
        }
        set(value) {
            this.checkLazyLoad()
            internal_generated_KMF_ID(value, true)
        }
    /**
     * Changing the key needs more than a plain SET, because the parent and any referrers index
     * this element by its key.
     */
    private fun internal_generated_KMF_ID(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        } else {
            if (value != this.generated_KMF_ID) {
                val oldPath = this.path()
                // oldPath and oldId must be captured before the caches are cleared and the value
                // is written; afterwards internalGetKey would return the new ID, and the parent
                // and referrers could no longer find their stale entries.
                val oldId = this.internalGetKey()
                if (!this.inResolution) {
                    this.path_cache = null
                    this.key_cache = null
                }
                val previousParent = this.eContainer()
                val previousRefNameInParent = this.getRefInParent()
                val kmf_previousVal = this._generated_KMF_ID
                this._generated_KMF_ID = value
                // During resolution only the value is written: no events, no re-indexing and no
                // cache cleaning.
                if (!this.inResolution) {
                    if (fireEvents) {
                        this.fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, this.generated_KMF_ID, kmf_previousVal, this, oldPath))
                    }
                    // The parent is asked to RENEW_INDEX the reference that holds this element,
                    // with the old key; the !! throws if the element has a parent but no reference
                    // name.
                    if (previousParent != null) {
                        val type = ActionType.RENEW_INDEX
                        previousParent.reflexiveMutator(type, previousRefNameInParent!!, oldId, false, false)
                    }
                    // Referrers recorded in internal_inboundReferences receive the same renewal
                    // with the old key.
                    this.advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
                    if (fireEvents) {
                        // This second event carries the new path as its value and the old path as
                        // its source path.
                        this.fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, this.path(), null, this, oldPath))
                    }
                    // Because visit here only begins and ends this element, the cache-cleaning
                    // visitor reaches this element alone.
                    this.visit(cleanCacheVisitor, true, true, false)
                }
            }
        }
    }

    /**
     * Generic write entry point by attribute name. mutationType does not change the outcome and
     * only appears in the error text, so any action on a known attribute sets it.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        when {
            refName == Constants.att_name -> {
                // as? String turns a non-String value into null, which is then written.
                internal_name(value as? String, fireEvents)
            }
            refName == Constants.att_confident -> {
                // Parsed from text: "true" in any letter case gives true. Anything else gives
                // false, including null, which becomes the text "null".
                internal_confident(value.toString().toBoolean(), fireEvents)
            }
            refName == Constants.att_verbatim -> {
                internal_verbatim(value as? String, fireEvents)
            }
            refName == Constants.att_generated_KMF_ID -> {
                internal_generated_KMF_ID(value as? String, fireEvents)
            }
            else -> {
                // Unknown names, including any reference name, throw because this element has only
                // the four attributes above.
                throw Exception("Can not reflexively $mutationType for $refName on $this")
            }
        }
    }

    /**
     * Returns the cached key, or caches generated_KMF_ID on first use. A null ID leaves the cache
     * null, so it is read again on the next call.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        } else {
            key_cache = this.generated_KMF_ID
            return key_cache
        }
    }

    /**
     * No relation names are handled, so every lookup returns null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when (relationName) {
            else -> {
                return null
            }
        }
    }

    /**
     * With no references to descend into, only beginVisitElem and endVisitElem are called,
     * whatever the flags say.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    /**
     * Each value is read through its getter, so checkLazyLoad runs again per attribute; the visit
     * order is verbatim, confident, generated_KMF_ID, then name.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()
        visitor.visit(verbatim, Constants.att_verbatim, this)
        visitor.visit(confident, Constants.att_confident, this)
        visitor.visit(generated_KMF_ID, Constants.att_generated_KMF_ID, this)
        visitor.visit(name, Constants.att_name, this)
    }

    /**
     * The meta-class name returned is the constant Constants.torsato_kConstraint.
     */
    override fun metaClassName(): String {
        return Constants.torsato_kConstraint
    }

    /**
     * From here on, every override forwards to KMFContainerPersistenceImpl; the super qualifier
     * names which supertype's implementation runs.
     */
    override fun modelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.modelEquals(similarObj)
    }
    override fun deepVisitReferences(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.deepVisitReferences(visitor)
    }
    override fun addModelElementListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.addModelElementListener(lst)
    }
    override fun fireModelEventOnTree(evt: ModelEvent) {
        return super<KMFContainerPersistenceImpl>.fireModelEventOnTree(evt)
    }
    override fun getRefInParent(): String? {
        return super<KMFContainerPersistenceImpl>.getRefInParent()
    }
    override fun addInboundReference(path: KMFContainer, refName: String) {
        return super<KMFContainerPersistenceImpl>.addInboundReference(path, refName)
    }
    override fun internal_visit(visitor: ModelVisitor, internalElem: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
        return super<KMFContainerPersistenceImpl>.internal_visit(visitor, internalElem, recursive, containedReference, nonContainedReference, refName)
    }
    override fun removeInboundReference(path: KMFContainer, refName: String) {
        return super<KMFContainerPersistenceImpl>.removeInboundReference(path, refName)
    }
    override fun visitNotContained(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.visitNotContained(visitor)
    }
    override fun deepModelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.deepModelEquals(similarObj)
    }
    override fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.toTraces(attributes, references)
    }
    /**
     * last, first, previous, next and jump are typed as kConstraint through the type argument of
     * KMFContainerPersistenceImpl.
     */
    override fun last(): kConstraint? {
        return super<KMFContainerPersistenceImpl>.last()
    }
    override fun first(): kConstraint? {
        return super<KMFContainerPersistenceImpl>.first()
    }
    override fun removeModelElementListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.removeModelElementListener(lst)
    }
    override fun findByPath(query: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.findByPath(query)
    }
    override fun removeAllModelTreeListeners() {
        return super<KMFContainerPersistenceImpl>.removeAllModelTreeListeners()
    }
    override fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.createTraces(similarObj, isInter, isMerge, onlyReferences, onlyAttributes)
    }
    /**
     * Consulted by each internal setter; a true result makes the write throw
     * Constants.READ_ONLY_EXCEPTION.
     */
    override fun isReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isReadOnly()
    }
    override fun removeModelTreeListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.removeModelTreeListener(lst)
    }
    override fun select(query: String): List<KMFContainer> {
        return super<KMFContainerPersistenceImpl>.select(query)
    }
    override fun isRoot(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRoot()
    }
    override fun isDeleted(): Boolean {
        return super<KMFContainerPersistenceImpl>.isDeleted()
    }
    override fun visitContained(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.visitContained(visitor)
    }
    override fun removeAllModelElementListeners() {
        return super<KMFContainerPersistenceImpl>.removeAllModelElementListeners()
    }
    override fun jump(time: Long): kConstraint? {
        return super<KMFContainerPersistenceImpl>.jump(time)
    }
    override fun isRecursiveReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRecursiveReadOnly()
    }
    override fun getOriginTransaction(): TimeTransaction {
        return super<KMFContainerPersistenceImpl>.getOriginTransaction()
    }
    override fun setOriginPath(path: String) {
        return super<KMFContainerPersistenceImpl>.setOriginPath(path)
    }
    override fun deepVisitNotContained(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.deepVisitNotContained(visitor)
    }
    override fun previous(): kConstraint? {
        return super<KMFContainerPersistenceImpl>.previous()
    }
    override fun deepVisitContained(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.deepVisitContained(visitor)
    }
    override fun fireModelEvent(evt: ModelEvent) {
        return super<KMFContainerPersistenceImpl>.fireModelEvent(evt)
    }
    override fun setRecursiveReadOnly() {
        return super<KMFContainerPersistenceImpl>.setRecursiveReadOnly()
    }
    override fun advertiseInboundRefs(action: ActionType, value: Any?) {
        return super<KMFContainerPersistenceImpl>.advertiseInboundRefs(action, value)
    }
    /**
     * Used by internal_generated_KMF_ID to find the parent that must re-index this element.
     */
    override fun eContainer(): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.eContainer()
    }
    override fun setInternalRecursiveReadOnly() {
        return super<KMFContainerPersistenceImpl>.setInternalRecursiveReadOnly()
    }
    override fun addModelTreeListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.addModelTreeListener(lst)
    }
    override fun timeTree(): TimeTree {
        return super<KMFContainerPersistenceImpl>.timeTree()
    }
    /**
     * Read before every attribute change so that events report the path the element had before the
     * write.
     */
    override fun path(): String {
        return super<KMFContainerPersistenceImpl>.path()
    }
    /**
     * Called at the start of every getter, setter, delete, visit and visitAttributes in this
     * class.
     */
    override fun checkLazyLoad() {
        return super<KMFContainerPersistenceImpl>.checkLazyLoad()
    }
    override fun setInternalReadOnly() {
        return super<KMFContainerPersistenceImpl>.setInternalReadOnly()
    }
    override fun visitReferences(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.visitReferences(visitor)
    }
    override fun next(): kConstraint? {
        return super<KMFContainerPersistenceImpl>.next()
    }
    override fun relativeLookupFrom(base: KMFContainer, relationInParent: String, key: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.relativeLookupFrom(base, relationInParent, key)
    }
    /**
     * Forwards the new container, its detach command and the reference name; a later key change
     * reads the last two back through eContainer and getRefInParent.
     */
    override fun setEContainer(container: KMFContainer?, unsetCmd: RemoveFromContainerCommand?, refNameInParent: String?) {
        return super<KMFContainerPersistenceImpl>.setEContainer(container, unsetCmd, refNameInParent)
    }
}
