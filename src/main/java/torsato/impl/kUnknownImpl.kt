/*
 * kUnknownImpl is a model element that can be persisted and loaded lazily, with four attributes
 * (name, confident, verbatim, generated_KMF_ID) and no references. Every getter and setter first
 * calls checkLazyLoad. A setter then goes through a private internal_ method that rejects
 * read-only elements, does nothing when the value is unchanged, stores the value and fires a SET
 * event unless inResolution is set or the caller turned events off. Changing generated_KMF_ID also
 * clears the key and path caches and tells the parent and inbound referrers to re-index under the
 * new key. Most other members delegate explicitly to KMFContainerPersistenceImpl.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap

import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kUnknown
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
 * The constructor takes only the `now` value the interface requires; every other field starts from
 * the defaults below. KMFContainerPersistenceImpl is implemented as an interface here (no
 * constructor call), so its state lives in these overridden vars.
 */
class kUnknownImpl(override var now: Long) : KMFContainerPersistenceImpl<kUnknown>, kUnknown {

    /**
     * Containment state: delete runs internal_unsetCmd to detach the element from its container,
     * and the ID setter reads the parent and the reference name in it through eContainer and
     * getRefInParent.
     */
    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null

    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false

    /**
     * Maps each referring element to the reference names it uses for this one; delete notifies
     * them and then clears the map.
     */
    override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap()
    override var internal_deleteInProgress: Boolean = false
    override var internal_is_deleted: Boolean = false
    override var is_root: Boolean = false
    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null

    /**
     * While inResolution is true, the internal setters store values without firing events,
     * clearing caches or re-indexing.
     */
    override var isResolved: Boolean = true
    override var inResolution: Boolean = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty: Boolean = false
    override var meta: EntityMeta? = null

    /**
     * key_cache is filled lazily by internalGetKey; both caches are reset only when
     * generated_KMF_ID changes outside resolution.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null

    /**
     * The steps run in order: remove from the factory, send REMOVE to inbound referrers before
     * clearing the map (clearing first would leave no one to notify), run the unset command to
     * detach from the container, and only then mark the element deleted. originFactory must be
     * set, or `!!` throws.
     */
    override fun delete() {
        checkLazyLoad()
        internal_deleteInProgress = true
        originFactory!!.remove(this)
        advertiseInboundRefs(ActionType.REMOVE, this)
        internal_inboundReferences.clear()
        val unsetCmd = internal_unsetCmd
        if (unsetCmd != null) {
            unsetCmd.run()
        }
        internal_is_deleted = true
    }

    /**
     * Starts at Constants.STRING_DEFAULTVAL rather than being left unset.
     */
    private var nameValue: String? = Constants.STRING_DEFAULTVAL

    /**
     * Both accessors load lazily first, so a read or a compare never sees a value that has not
     * been loaded yet.
     */
    override var name: String?
        get() {
            checkLazyLoad()
            return nameValue
        }
        set(iP) {
            checkLazyLoad()
            internal_name(iP)
        }

    /**
     * Fluent form of the setter, so calls can be chained; it fires the same events as assigning
     * name.
     */
    override fun withName(p: String): kUnknown {
        name = p
        return this
    }

    /**
     * fireEvents=false lets reflexiveMutator apply values silently. The new value is compared with
     * the current one, so setting "a" when name is already "a" fires nothing, while setting "b"
     * fires SET with new value "b" and previous value "a". oldPath is captured before the store so
     * the event carries the path the element had before the change.
     */
    private fun internal_name(iP: String?, fireEvents: Boolean = true) {

        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (iP != name) {
            val oldPath = path()
            val kmf_previousVal = nameValue
            nameValue = iP

            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal, this, oldPath))
            }
        }
    }

    /**
     * Nullable: assigning null through the property is accepted and stored like any other value.
     */
    private var confidentValue: Boolean? = Constants.BOOLEAN_DEFAULTVAL

    override var confident: Boolean?
        get() {
            checkLazyLoad()
            return confidentValue
        }
        set(iP) {
            checkLazyLoad()
            internal_confident(iP)
        }

    override fun withConfident(p: Boolean): kUnknown {
        confident = p
        return this
    }

    /**
     * Same flow as internal_name. A change from true to null counts as a change and fires SET with
     * previous value true.
     */
    private fun internal_confident(iP: Boolean?, fireEvents: Boolean = true) {

        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (iP != confident) {
            val oldPath = path()
            val kmf_previousVal = confidentValue
            confidentValue = iP

            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_confident, confident, kmf_previousVal, this, oldPath))
            }
        }
    }

    /**
     * Holds the verbatim attribute, starting at the string default.
     */
    private var verbatimValue: String? = Constants.STRING_DEFAULTVAL

    override var verbatim: String?
        get() {
            checkLazyLoad()
            return verbatimValue
        }
        set(iP) {
            checkLazyLoad()
            internal_verbatim(iP)
        }

    override fun withVerbatim(p: String): kUnknown {
        verbatim = p
        return this
    }

    /**
     * Same guard, compare, store and event sequence as the other attribute setters.
     */
    private fun internal_verbatim(iP: String?, fireEvents: Boolean = true) {

        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (iP != verbatim) {
            val oldPath = path()
            val kmf_previousVal = verbatimValue
            verbatimValue = iP

            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_verbatim, verbatim, kmf_previousVal, this, oldPath))
            }
        }
    }

    /**
     * The default ID joins the decimal hashCode and the current epoch milliseconds as text; for
     * example, hashCode 12345 at millis 1000 gives "123451000".
     */
    private var generated_KMF_IDValue: String? = "" + hashCode() + Date().getTime()

    override var generated_KMF_ID: String?
        get() {
            checkLazyLoad()
            return generated_KMF_IDValue
        }
        set(iP) {
            checkLazyLoad()
            internal_generated_KMF_ID(iP)
        }

    override fun withGenerated_KMF_ID(p: String): kUnknown {
        generated_KMF_ID = p
        return this
    }

    /**
     * The ID is also this element's key (see internalGetKey), so a change must move the element in
     * every index that holds it, not just fire an event.
     */
    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {

        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (iP != generated_KMF_ID) {
            val oldPath = path()
            // This must be read before key_cache is cleared. internalGetKey may refill key_cache
            // with the old ID, and the clearing below removes that refill.
            val oldId = internalGetKey()
            if (!inResolution) {
                path_cache = null
                key_cache = null
            }
            // The parent and the reference name are captured before the store so the parent can be
            // told which entry to re-key.
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()
            val kmf_previousVal = generated_KMF_IDValue
            generated_KMF_IDValue = iP

            if (!inResolution) {
                if (fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal, this, oldPath))
                }
                // The parent re-indexes the entry stored under oldId. getRefInParent is assumed
                // non-null whenever there is a parent, and `!!` throws otherwise.
                previousParent?.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
                advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
                if (fireEvents) {
                    // The second event carries the new path() (recomputed now that path_cache is
                    // null) as its value and the old path as its previous location.
                    fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null, this, oldPath))
                }

                // This class's visit reaches only the element itself, so cleanCacheVisitor is
                // applied only to this element here.
                visit(cleanCacheVisitor, true, true, false)
            }
        }
    }


    /**
     * Dispatches by attribute name; mutationType appears only in the error message and setOpposite
     * is not used. String attributes use `as? String`, so a non-String value is stored as null.
     * For confident, toString().toBoolean() turns "TRUE" or "true" into true and anything else,
     * including null (which becomes "null"), into false.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        if (refName == Constants.att_name) {
            internal_name(value as? String, fireEvents)
        } else if (refName == Constants.att_confident) {
            internal_confident(value.toString().toBoolean(), fireEvents)
        } else if (refName == Constants.att_verbatim) {
            internal_verbatim(value as? String, fireEvents)
        } else if (refName == Constants.att_generated_KMF_ID) {
            internal_generated_KMF_ID(value as? String, fireEvents)
        } else {
            throw Exception("Can not reflexively " + mutationType + " for " + refName + " on " + this)
        }
    }

    /**
     * The key is the generated ID. If the ID is null the cache stays null and is recomputed on
     * each call.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = generated_KMF_ID
        return key_cache
    }

    /**
     * The element has no relations, so the when has only its else branch and every lookup returns
     * null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        var elem: KMFContainer? = null
        when (relationName) {
            else -> return elem
        }
    }

    /**
     * With no references to walk, the recursion and reference flags have no effect; the visitor
     * sees only begin and end for this element.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()
        visitor.beginVisitElem(this)

        visitor.endVisitElem(this)
    }

    /**
     * Reports the four attributes in a fixed order (verbatim, confident, generated_KMF_ID, name),
     * reading each through its lazy-loading getter.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()
        visitor.visit(verbatim, Constants.att_verbatim, this)
        visitor.visit(confident, Constants.att_confident, this)
        visitor.visit(generated_KMF_ID, Constants.att_generated_KMF_ID, this)
        visitor.visit(name, Constants.att_name, this)
    }

    /**
     * Returns the meta-class constant, used to identify this element's type.
     */
    override fun metaClassName(): String {
        return Constants.torsato_kUnknown
    }

    /**
     * Naming KMFContainerPersistenceImpl in super<> picks its implementation of a member that more
     * than one supertype provides; the overrides from here down all follow this pattern.
     */
    override public fun getRefInParent(): String? {
        return super<KMFContainerPersistenceImpl>.getRefInParent()
    }

    override public fun modelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.modelEquals(similarObj)
    }

    override public fun timeTree(): TimeTree {
        return super<KMFContainerPersistenceImpl>.timeTree()
    }

    override public fun deepModelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.deepModelEquals(similarObj)
    }

    override public fun visitContained(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.visitContained(visitor)
    }

    override public fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.createTraces(similarObj, isInter, isMerge, onlyReferences, onlyAttributes)
    }

    /**
     * Used by delete (REMOVE with this element) and by the ID setter (RENEW_INDEX with the old
     * key).
     */
    override public fun advertiseInboundRefs(action: ActionType, value: Any?) {
        return super<KMFContainerPersistenceImpl>.advertiseInboundRefs(action, value)
    }

    override public fun addModelTreeListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.addModelTreeListener(lst)
    }

    override public fun addModelElementListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.addModelElementListener(lst)
    }

    override public fun isRecursiveReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRecursiveReadOnly()
    }

    override public fun setInternalRecursiveReadOnly() {
        return super<KMFContainerPersistenceImpl>.setInternalRecursiveReadOnly()
    }

    override public fun deepVisitContained(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.deepVisitContained(visitor)
    }

    override public fun relativeLookupFrom(base: KMFContainer, relationInParent: String, key: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.relativeLookupFrom(base, relationInParent, key)
    }

    override public fun select(query: String): List<KMFContainer> {
        return super<KMFContainerPersistenceImpl>.select(query)
    }

    override public fun setOriginPath(path: String) {
        return super<KMFContainerPersistenceImpl>.setOriginPath(path)
    }

    override public fun deepVisitNotContained(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.deepVisitNotContained(visitor)
    }

    override public fun setRecursiveReadOnly() {
        return super<KMFContainerPersistenceImpl>.setRecursiveReadOnly()
    }

    override public fun eContainer(): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.eContainer()
    }

    /**
     * The time-navigation methods (next, jump, last, first, previous) keep the kUnknown return
     * type while using the shared implementation.
     */
    override public fun next(): kUnknown? {
        return super<KMFContainerPersistenceImpl>.next()
    }

    override public fun isRoot(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRoot()
    }

    override public fun removeInboundReference(path: KMFContainer, refName: String) {
        return super<KMFContainerPersistenceImpl>.removeInboundReference(path, refName)
    }

    /**
     * The attribute setters send their SET and RENEW_INDEX events through this method.
     */
    override public fun fireModelEvent(evt: ModelEvent) {
        return super<KMFContainerPersistenceImpl>.fireModelEvent(evt)
    }

    override public fun setEContainer(container: KMFContainer?, unsetCmd: RemoveFromContainerCommand?, refNameInParent: String?) {
        return super<KMFContainerPersistenceImpl>.setEContainer(container, unsetCmd, refNameInParent)
    }

    override public fun addInboundReference(path: KMFContainer, refName: String) {
        return super<KMFContainerPersistenceImpl>.addInboundReference(path, refName)
    }

    override public fun jump(time: Long): kUnknown? {
        return super<KMFContainerPersistenceImpl>.jump(time)
    }

    /**
     * The ID setter calls this before the change to record the old path, and again after clearing
     * path_cache to get the new one.
     */
    override public fun path(): String {
        return super<KMFContainerPersistenceImpl>.path()
    }

    override public fun deepVisitReferences(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.deepVisitReferences(visitor)
    }

    override public fun removeAllModelTreeListeners() {
        return super<KMFContainerPersistenceImpl>.removeAllModelTreeListeners()
    }

    override public fun setInternalReadOnly() {
        return super<KMFContainerPersistenceImpl>.setInternalReadOnly()
    }

    override public fun isDeleted(): Boolean {
        return super<KMFContainerPersistenceImpl>.isDeleted()
    }

    override public fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.toTraces(attributes, references)
    }

    override public fun fireModelEventOnTree(evt: ModelEvent) {
        return super<KMFContainerPersistenceImpl>.fireModelEventOnTree(evt)
    }


    override public fun last(): kUnknown? {
        return super<KMFContainerPersistenceImpl>.last()
    }

    override public fun visitNotContained(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.visitNotContained(visitor)
    }

    /**
     * Every accessor, mutator and visit method in this class calls this first.
     */
    override public fun checkLazyLoad() {
        return super<KMFContainerPersistenceImpl>.checkLazyLoad()
    }

    override public fun visitReferences(visitor: ModelVisitor) {
        return super<KMFContainerPersistenceImpl>.visitReferences(visitor)
    }

    override public fun findByPath(query: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.findByPath(query)
    }

    override public fun internal_visit(visitor: ModelVisitor, internalElem: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
        return super<KMFContainerPersistenceImpl>.internal_visit(visitor, internalElem, recursive, containedReference, nonContainedReference, refName)
    }

    override public fun removeModelTreeListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.removeModelTreeListener(lst)
    }

    /**
     * Every internal attribute setter checks this and throws READ_ONLY_EXCEPTION when it returns
     * true, before comparing or storing.
     */
    override public fun isReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isReadOnly()
    }

    override public fun removeAllModelElementListeners() {
        return super<KMFContainerPersistenceImpl>.removeAllModelElementListeners()
    }

    /**
     * Declared without `public`, unlike its neighbours, but it delegates the same way.
     */
    override fun getOriginTransaction(): TimeTransaction {
        return super<KMFContainerPersistenceImpl>.getOriginTransaction()
    }

    override public fun removeModelElementListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.removeModelElementListener(lst)
    }

    override public fun first(): kUnknown? {
        return super<KMFContainerPersistenceImpl>.first()
    }

    /**
     * Returns the kUnknown type from the shared implementation, like the other time-navigation
     * methods.
     */
    override public fun previous(): kUnknown? {
        return super<KMFContainerPersistenceImpl>.previous()
    }

}
