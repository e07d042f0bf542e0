/*
 * Defines a persisted model element with five nullable attributes (name, confident, verbatim,
 * generated_KMF_ID, value) and no references to other elements. Every typed getter and setter
 * first calls checkLazyLoad. Each setter then goes to a private internal_* method, which rejects
 * writes on read-only elements, ignores unchanged values, stores the new value and fires a SET
 * ModelEvent. reflexiveMutator routes generic, name-based updates into those same internal_*
 * methods, so typed and generic writes follow one path. Changing generated_KMF_ID also clears the
 * key and path caches, re-indexes the element in its parent and inbound referrers, and runs
 * cleanCacheVisitor; most remaining container behaviour is delegated to
 * KMFContainerPersistenceImpl.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap

import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kBoolean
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
 * Implements both the persistence container and the kBoolean interface; the delegating overrides
 * further down name KMFContainerPersistenceImpl explicitly with super<...> so its implementation
 * is the one used.
 */
class kBooleanImpl(override var now: Long) : KMFContainerPersistenceImpl<kBoolean>, kBoolean {
    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    /**
     * Maps each referencing container to the reference names that point here; delete notifies
     * these referrers with REMOVE and then clears the map.
     */
    override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
    override var internal_deleteInProgress: Boolean = false
    override var internal_is_deleted: Boolean = false
    override var is_root: Boolean = false
    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null
    override var isResolved: Boolean = true
    /**
     * Checked by every internal setter: while true, no SET events fire, and an ID change neither
     * clears caches nor re-indexes.
     */
    override var inResolution: Boolean = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty: Boolean = false
    override var meta: EntityMeta? = null
    /**
     * Both caches are reset to null when generated_KMF_ID changes outside resolution; key_cache is
     * refilled lazily by internalGetKey.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null
    private var _name: String? = Constants.STRING_DEFAULTVAL
    /**
     * Every attribute follows the same pattern: a private backing field plus a property whose
     * accessors load the object before reading or delegating to internal_*.
     */
    override final var name: String? get() {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        return _name
    }
    set(iP) {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        internal_name(iP, true)
    }
    private var _confident: Boolean? = Constants.BOOLEAN_DEFAULTVAL
    override final var confident: Boolean? get() {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        return _confident
    }
    set(iP) {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        internal_confident(iP, true)
    }
    private var _verbatim: String? = Constants.STRING_DEFAULTVAL
    override final var verbatim: String? get() {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        return _verbatim
    }
    set(iP) {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        internal_verbatim(iP, true)
    }
    /**
     * The default ID concatenates hashCode and the current millisecond time with no separator,
     * e.g. hashCode 42 and time 1000 give "421000".
     */
    private var _generated_KMF_ID: String? = "" + hashCode() + Date().time
    override final var generated_KMF_ID: String? get() {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        return _generated_KMF_ID
    }
    set(iP) {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        internal_generated_KMF_ID(iP, true)
    }
    private var _value: Boolean? = Constants.BOOLEAN_DEFAULTVAL
    override final var value: Boolean? get() {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        return _value
    }
    set(iP) {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        internal_value(iP, true)
    }

    /* 	 * Remove all inclusion reference
     */
    override fun delete() {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        // The flag is raised first, so it is already true while the factory removes the element
        // and referrers are notified.
        internal_deleteInProgress = true
        originFactory!!.remove(this)
        advertiseInboundRefs(ActionType.REMOVE, this)
        internal_inboundReferences.clear()
        // The unset command is only present when a container registered one through setEContainer;
        // running it detaches this element from that container before it is marked deleted.
        if (internal_unsetCmd != null) {
            internal_unsetCmd!!.run()
        }
        internal_is_deleted = true
    }

    /* self fluent method for name */
    override fun withName(p: String): kBoolean {
        // Goes through the property setter rather than internal_name, so lazy loading, the
        // read-only check and events all apply; returns this for chaining.
        name = p
        return this
    }

    /**
     * fireEvents defaults to true; only reflexiveMutator passes a caller-chosen value.
     */
    private final fun internal_name(iP: String?, fireEvents: Boolean = true) {

        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Compares through the getter, so the value is loaded first; equal values, including null
        // against null, return without any event.
        if (iP != name) {
            // The path is captured before the field changes, so the event carries the new value,
            // the previous value and the path as it was.
            val oldPath = path()
            val kmf_previousVal = _name
            _name = iP
            if ((!inResolution) && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal, this, oldPath))
            }
        }
    }

    /* self fluent method for confident */
    override fun withConfident(p: Boolean): kBoolean {
        confident = p
        return this
    }

    /**
     * Same guard, compare, store and event sequence as internal_name, applied to confident.
     */
    private final fun internal_confident(iP: Boolean?, fireEvents: Boolean = true) {

        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != confident) {
            val oldPath = path()
            val kmf_previousVal = _confident
            _confident = iP
            if ((!inResolution) && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_confident, confident, kmf_previousVal, this, oldPath))
            }
        }
    }

    /* self fluent method for verbatim */
    override fun withVerbatim(p: String): kBoolean {
        verbatim = p
        return this
    }

    /**
     * Same sequence as internal_name, applied to verbatim.
     */
    private final fun internal_verbatim(iP: String?, fireEvents: Boolean = true) {

        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != verbatim) {
            val oldPath = path()
            val kmf_previousVal = _verbatim
            _verbatim = iP
            if ((!inResolution) && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_verbatim, verbatim, kmf_previousVal, this, oldPath))
            }
        }
    }

    /* self fluent method for generated_KMF_ID */
    override fun withGenerated_KMF_ID(p: String): kBoolean {
        generated_KMF_ID = p
        return this
    }

    /**
     * Unlike the other setters, this one changes the element's key, so everything indexed by the
     * old key is updated as well.
     */
    private final fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        // no need to emit Update if no changes !
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != generated_KMF_ID) {
            // clean old path_cache for object
            val oldPath = path()
            // Taken before the new ID is stored, so it is still the old key, whether read from
            // key_cache or computed from the old ID.
            val oldId = internalGetKey()

            if (!inResolution) {
                path_cache = null
                key_cache = null
            }

            // Parent and reference name are read before the change so re-indexing targets the
            // collection that stored the element under oldId.
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()

            val kmf_previousVal = _generated_KMF_ID
            _generated_KMF_ID = iP

            // During resolution only the field is replaced; caches stay set and no parent or
            // referrer is told about the new key.
            if (!inResolution) {
                if (fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal, this, oldPath))
                }

                if (previousParent != null) {
                    // Asks the parent to re-key this child from oldId, with setOpposite and
                    // fireEvents both false; the !! assumes any element with a parent also has a
                    // reference name.
                    previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
                }
                // Referring elements receive the old key so they can re-index their own maps.
                advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
                if (fireEvents) {
                    // path() is recomputed here because path_cache was cleared, so this event
                    // holds the new path as its value and the old path as its origin.
                    fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null, this, oldPath))
                }

                // Because visit on this class only begins and ends this element, the cache cleaner
                // reaches just this element.
                visit(cleanCacheVisitor, true, true, false)
            }
        }
    }

    /* self fluent method for value */
    override fun withValue(p: Boolean): kBoolean {
        value = p
        return this
    }

    /**
     * Same sequence as internal_name, applied to value.
     */
    private final fun internal_value(iP: Boolean?, fireEvents: Boolean = true) {

        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != value) {
            val oldPath = path()
            val kmf_previousVal = _value
            _value = iP
            if ((!inResolution) && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_value, value, kmf_previousVal, this, oldPath))
            }
        }
    }

    /* 	 * Update reflexive mutator
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        // Dispatches on the attribute name; mutationType is only used in the error message for an
        // unknown name.
        when (refName) {
            // as? turns any non-String value into null, so a wrong type clears the attribute
            // rather than throwing.
            Constants.att_name -> internal_name(value as? String, fireEvents)
            // toString().toBoolean() is true only for "true" in any letter case: "TRUE" gives
            // true, while "yes", 1 or null (as "null") give false, so null cannot be stored this
            // way.
            Constants.att_confident -> internal_confident(value.toString().toBoolean(), fireEvents)
            Constants.att_verbatim -> internal_verbatim(value as? String, fireEvents)
            Constants.att_generated_KMF_ID -> internal_generated_KMF_ID(value as? String, fireEvents)
            Constants.att_value -> internal_value(value.toString().toBoolean(), fireEvents)
            else -> throw Exception("Can not reflexively ${mutationType} for $refName on $this")
        }
    }

    /* 	 * Override default getter for meta key value
     */
    override fun internalGetKey(): String? {
        // Caches the ID on first call; the cache stays valid until internal_generated_KMF_ID
        // clears it, so a direct _generated_KMF_ID write would not show here.
        if (key_cache != null) {
            return key_cache
        } else {
            key_cache = generated_KMF_ID
            return key_cache
        }
    }

    /**
     * This class has no relations, so every relation name yields null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when (relationName) {
            else -> return null
        }
    }

    /* 	 * Recursive visitor from reflexive method
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        // With no contained or referenced elements, the visitor only sees this element, whatever
        // the recursion flags say.
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    /* 	 * reflexive visit of Attributes
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        // 1st make sure the object has been loaded
        checkLazyLoad()
        // Attributes are read through the getters in this fixed order: verbatim, confident, ID,
        // name, value.
        visitor.visit(verbatim, Constants.att_verbatim, this)
        visitor.visit(confident, Constants.att_confident, this)
        visitor.visit(generated_KMF_ID, Constants.att_generated_KMF_ID, this)
        visitor.visit(name, Constants.att_name, this)
        visitor.visit(value, Constants.att_value, this)

    }

    override final fun metaClassName(): String {
        return Constants.torsato_kBoolean
    }

    /**
     * From here on, each override forwards to KMFContainerPersistenceImpl by name, and final stops
     * subclasses from replacing that choice.
     */
    override final fun setInternalRecursiveReadOnly() {
        super<KMFContainerPersistenceImpl>.setInternalRecursiveReadOnly()
    }

    override final fun setOriginPath(path: String) {
        super<KMFContainerPersistenceImpl>.setOriginPath(path)
    }

    override final fun modelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.modelEquals(similarObj)
    }

    override final fun isDeleted(): Boolean {
        return super<KMFContainerPersistenceImpl>.isDeleted()
    }

    override final fun timeTree(): TimeTree {
        return super<KMFContainerPersistenceImpl>.timeTree()
    }

    override final fun setInternalReadOnly() {
        super<KMFContainerPersistenceImpl>.setInternalReadOnly()
    }

    override final fun addInboundReference(path: KMFContainer, refName: String) {
        super<KMFContainerPersistenceImpl>.addInboundReference(path, refName)
    }

    override final fun deepModelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.deepModelEquals(similarObj)
    }

    /**
     * Consulted at the start of every internal setter; when true, the setter throws with
     * Constants.READ_ONLY_EXCEPTION.
     */
    override final fun isReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isReadOnly()
    }

    override final fun visitNotContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitNotContained(visitor)
    }

    override final fun removeModelTreeListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.removeModelTreeListener(lst)
    }

    override final fun fireModelEventOnTree(evt: ModelEvent) {
        super<KMFContainerPersistenceImpl>.fireModelEventOnTree(evt)
    }

    override final fun visitReferences(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitReferences(visitor)
    }

    /**
     * The time-navigation methods (jump, last, previous, next, first) return results typed as
     * kBoolean.
     */
    override final fun jump(time: Long): kBoolean? {
        return super<KMFContainerPersistenceImpl>.jump(time)
    }

    override final fun deepVisitContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitContained(visitor)
    }

    override final fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.toTraces(attributes, references)
    }

    override final fun setEContainer(container: KMFContainer?, unsetCmd: RemoveFromContainerCommand?, refNameInParent: String?) {
        super<KMFContainerPersistenceImpl>.setEContainer(container, unsetCmd, refNameInParent)
    }

    override final fun last(): kBoolean? {
        return super<KMFContainerPersistenceImpl>.last()
    }

    override final fun removeAllModelTreeListeners() {
        super<KMFContainerPersistenceImpl>.removeAllModelTreeListeners()
    }

    override final fun isRoot(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRoot()
    }

    /**
     * The ID setter uses this to find the parent that must re-index the element.
     */
    override final fun eContainer(): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.eContainer()
    }

    override final fun findByPath(query: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.findByPath(query)
    }

    /**
     * Called by delete with REMOVE and this element, and by the ID setter with RENEW_INDEX and the
     * old key.
     */
    override final fun advertiseInboundRefs(action: ActionType, value: Any?) {
        super<KMFContainerPersistenceImpl>.advertiseInboundRefs(action, value)
    }

    override final fun deepVisitReferences(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitReferences(visitor)
    }

    override final fun removeModelElementListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.removeModelElementListener(lst)
    }

    override final fun select(query: String): List<KMFContainer> {
        return super<KMFContainerPersistenceImpl>.select(query)
    }

    override final fun removeAllModelElementListeners() {
        super<KMFContainerPersistenceImpl>.removeAllModelElementListeners()
    }

    override final fun previous(): kBoolean? {
        return super<KMFContainerPersistenceImpl>.previous()
    }

    override final fun next(): kBoolean? {
        return super<KMFContainerPersistenceImpl>.next()
    }

    override final fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.createTraces(similarObj, isInter, isMerge, onlyReferences, onlyAttributes)
    }

    override final fun relativeLookupFrom(base: KMFContainer, relationInParent: String, key: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.relativeLookupFrom(base, relationInParent, key)
    }

    /**
     * Read by every setter before it changes a value, so events carry the pre-change path.
     */
    override final fun path(): String {
        return super<KMFContainerPersistenceImpl>.path()
    }

    /**
     * Called at the start of every accessor, delete, visit, visitAttributes and reflexiveMutator
     * so the element is loaded before use.
     */
    override final fun checkLazyLoad() {
        super<KMFContainerPersistenceImpl>.checkLazyLoad()
    }

    /**
     * Receives every SET and RENEW_INDEX event this class builds.
     */
    override final fun fireModelEvent(evt: ModelEvent) {
        super<KMFContainerPersistenceImpl>.fireModelEvent(evt)
    }

    override final fun addModelTreeListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.addModelTreeListener(lst)
    }

    override final fun visitContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitContained(visitor)
    }

    override final fun addModelElementListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.addModelElementListener(lst)
    }

    override final fun first(): kBoolean? {
        return super<KMFContainerPersistenceImpl>.first()
    }

    override final fun isRecursiveReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRecursiveReadOnly()
    }

    override final fun setRecursiveReadOnly() {
        super<KMFContainerPersistenceImpl>.setRecursiveReadOnly()
    }

    override final fun removeInboundReference(path: KMFContainer, refName: String) {
        super<KMFContainerPersistenceImpl>.removeInboundReference(path, refName)
    }

    override final fun internal_visit(visitor: ModelVisitor, internalElem: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
        super<KMFContainerPersistenceImpl>.internal_visit(visitor, internalElem, recursive, containedReference, nonContainedReference, refName)
    }

    override final fun deepVisitNotContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitNotContained(visitor)
    }

    override final fun getOriginTransaction(): TimeTransaction = super<KMFContainerPersistenceImpl>.getOriginTransaction()

    /**
     * Supplies the reference name that the ID setter passes to the parent when re-indexing.
     */
    override final fun getRefInParent(): String? = super<KMFContainerPersistenceImpl>.getRefInParent()
}
