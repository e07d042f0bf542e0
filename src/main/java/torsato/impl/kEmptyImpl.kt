/*
 * Implements a persistent, time-aware model element with four attributes: name, confident,
 * verbatim and generated_KMF_ID. Each attribute has a getter, a nullable setter and a chaining
 * with-method. The setters pass through a private internal_ routine that rejects read-only
 * elements, skips unchanged values and fires a SET event unless resolution is in progress. The
 * generated ID is the element's key, so changing it also clears cached keys and paths, re-indexes
 * the element in its parent and notifies elements that refer to it. Most remaining overrides hand
 * their work to KMFContainerPersistenceImpl, and every attribute read first runs checkLazyLoad.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap
import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kEmpty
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
 * now is the time point this instance was created for; it is passed in by whoever builds the
 * element and is kept as a mutable property.
 */
class kEmptyImpl(override var now: Long) : KMFContainerPersistenceImpl<kEmpty>, kEmpty {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem = false
    override var internal_recursive_readOnlyElem = false
    /**
     * Maps each referring element to the reference names it uses to point here; delete() notifies
     * these elements and then empties the map.
     */
    override var internal_inboundReferences = HashMap<KMFContainer, Set<String>>()
    override var internal_deleteInProgress = false
    override var internal_is_deleted = false
    override var is_root = false
    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null
    override var isResolved = true
    /**
     * While true, attribute setters store values without firing events, and an ID change leaves
     * path_cache and key_cache as they are.
     */
    override var inResolution = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty = false
    override var meta: EntityMeta? = null
    /**
     * path_cache and key_cache hold computed path and key strings; internal_generated_KMF_ID nulls
     * both before storing a new ID so later reads rebuild them.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null

    /* ATTRIBUTES */
    private var name: String? = Constants.STRING_DEFAULTVAL
    private var confident: Boolean? = Constants.BOOLEAN_DEFAULTVAL
    private var verbatim: String? = Constants.STRING_DEFAULTVAL
    /**
     * Concatenates the decimal hashCode with the current epoch milliseconds, so a hashCode of 42
     * at millisecond 1000 yields "421000".
     */
    private var generated_KMF_ID: String? = "" + hashCode() + Date().getTime()

    /**
     * The order matters: the factory removal and the REMOVE notice to inbound referrers happen
     * before the map is cleared, otherwise no referrer would be reached; internal_unsetCmd is null
     * for an uncontained element and is then skipped; originFactory!! throws if no factory was
     * set.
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
     * Returns this so calls can be chained, e.g. withName("a").withConfident(true); unlike setName
     * it takes no null.
     */
    override fun withName(p: String): kEmpty {
        setName(p)
        return this
    }

    override fun getName(): String? {
        checkLazyLoad()
        return name
    }

    override fun setName(iP: String?) {
        checkLazyLoad()
        internal_name(iP, true)
    }

    /**
     * oldPath is taken before the assignment so the event carries the path the element had before
     * the change; setting the current value again changes nothing and fires nothing.
     */
    private fun internal_name(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // getName() runs checkLazyLoad again before comparing, so the comparison uses the loaded
        // value rather than a default.
        if (iP != getName()) {
            val oldPath = path()
            val kmf_previousVal = name
            name = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, getName(), kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withConfident(p: Boolean): kEmpty {
        setConfident(p)
        return this
    }

    override fun getConfident(): Boolean? {
        checkLazyLoad()
        return confident
    }

    override fun setConfident(iP: Boolean?) {
        checkLazyLoad()
        internal_confident(iP, true)
    }

    /**
     * Same pattern as internal_name: compare, remember path and old value, assign, then fire SET
     * with new and previous value.
     */
    private fun internal_confident(iP: Boolean?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != getConfident()) {
            val oldPath = path()
            val kmf_previousVal = confident
            confident = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_confident, getConfident(), kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withVerbatim(p: String): kEmpty {
        setVerbatim(p)
        return this
    }

    override fun getVerbatim(): String? {
        checkLazyLoad()
        return verbatim
    }

    override fun setVerbatim(iP: String?) {
        checkLazyLoad()
        internal_verbatim(iP, true)
    }

    /**
     * A null argument is a real value here: setting null over a non-null verbatim fires a SET
     * event whose new value is null.
     */
    private fun internal_verbatim(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != getVerbatim()) {
            val oldPath = path()
            val kmf_previousVal = verbatim
            verbatim = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_verbatim, getVerbatim(), kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withGenerated_KMF_ID(p: String): kEmpty {
        setGenerated_KMF_ID(p)
        return this
    }

    override fun getGenerated_KMF_ID(): String? {
        checkLazyLoad()
        return generated_KMF_ID
    }

    override fun setGenerated_KMF_ID(iP: String?) {
        checkLazyLoad()
        internal_generated_KMF_ID(iP, true)
    }

    /**
     * The ID is the element's key, so besides the SET event this routine re-indexes the element
     * wherever it is looked up by key.
     */
    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != getGenerated_KMF_ID()) {
            val oldPath = path()
            // oldId is read through internalGetKey before key_cache is nulled, so it is the key
            // under which the parent and referrers still hold this element.
            val oldId = internalGetKey()
            if (!inResolution) {
                path_cache = null
                key_cache = null
            }
            val previousParent = eContainer()
            // The parent and reference name are captured first; previousRefNameInParent!! assumes
            // a contained element always knows its reference name.
            val previousRefNameInParent = getRefInParent()
            val kmf_previousVal = generated_KMF_ID
            generated_KMF_ID = iP
            if (!inResolution) {
                if (fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, getGenerated_KMF_ID(), kmf_previousVal, this, oldPath))
                }
                if (previousParent != null) {
                    // Asks the former parent to RENEW_INDEX using the old key, so its lookup by
                    // key moves to the new ID.
                    previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
                }
                advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
                if (fireEvents) {
                    // This second event passes the new path as its value and the old path as the
                    // previous path, so listeners can remap one to the other.
                    this.fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null, this, oldPath))
                }
                // the key changed, so cached paths and keys below this element are stale
                visit(cleanCacheVisitor, true, true, false)
            }
        }
    }

    /**
     * Dispatches by attribute name; mutationType is only used in the error text, so any action on
     * a known attribute sets it. String attributes take value as? String, so a non-string becomes
     * null. confident parses value.toString() case-insensitively: "TRUE" gives true, while null
     * ("null") or "yes" give false.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        when (refName) {
            Constants.att_name -> internal_name(value as? String, fireEvents)
            Constants.att_confident -> internal_confident(value.toString().toBoolean(), fireEvents)
            Constants.att_verbatim -> internal_verbatim(value as? String, fireEvents)
            Constants.att_generated_KMF_ID -> internal_generated_KMF_ID(value as? String, fireEvents)
            else -> throw Exception("Can not reflexively " + mutationType + " for " + refName + " on " + this)
        }
    }

    /**
     * The key is the generated ID, cached after first use; while the ID is null nothing is cached,
     * so each call reads it again.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = getGenerated_KMF_ID()
        return key_cache
    }

    /**
     * The element has no named relations, so every lookup returns null whatever relationName is.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when (relationName) {
        }
        return null
    }

    /**
     * Only this element is reported to the visitor; with no references, the recursive and
     * reference flags have no effect.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()

        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    /**
     * Reports the attributes in the order verbatim, confident, generated_KMF_ID, name, each read
     * through its getter so lazy loading applies.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()
        visitor.visit(getVerbatim(), Constants.att_verbatim, this)
        visitor.visit(getConfident(), Constants.att_confident, this)
        visitor.visit(getGenerated_KMF_ID(), Constants.att_generated_KMF_ID, this)
        visitor.visit(getName(), Constants.att_name, this)
    }

    /**
     * Used as the element's type name; the value is fixed in Constants.
     */
    override fun metaClassName(): String {
        return Constants.torsato_kEmpty
    }

    /**
     * From here on each override forwards to the KMFContainerPersistenceImpl implementation,
     * chosen explicitly with super<KMFContainerPersistenceImpl>.
     */
    override fun relativeLookupFrom(base: KMFContainer, relationInParent: String, key: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.relativeLookupFrom(base, relationInParent, key)
    }

    override fun setInternalRecursiveReadOnly() {
        super<KMFContainerPersistenceImpl>.setInternalRecursiveReadOnly()
    }

    /**
     * first, previous, next, last and jump return this same element type at other time points, as
     * given by the persistence implementation.
     */
    override fun first(): kEmpty? {
        return super<KMFContainerPersistenceImpl>.first()
    }

    override fun select(query: String): List<KMFContainer> {
        return super<KMFContainerPersistenceImpl>.select(query)
    }

    override fun isDeleted(): Boolean {
        return super<KMFContainerPersistenceImpl>.isDeleted()
    }

    override fun findByPath(query: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.findByPath(query)
    }

    override fun timeTree(): TimeTree {
        return super<KMFContainerPersistenceImpl>.timeTree()
    }

    /**
     * Every SET and RENEW_INDEX event in the attribute routines goes through this override.
     */
    override fun fireModelEvent(evt: ModelEvent) {
        super<KMFContainerPersistenceImpl>.fireModelEvent(evt)
    }

    override fun deepVisitNotContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitNotContained(visitor)
    }

    override fun removeAllModelTreeListeners() {
        super<KMFContainerPersistenceImpl>.removeAllModelTreeListeners()
    }

    override fun addInboundReference(path: KMFContainer, refName: String) {
        super<KMFContainerPersistenceImpl>.addInboundReference(path, refName)
    }

    override fun setRecursiveReadOnly() {
        super<KMFContainerPersistenceImpl>.setRecursiveReadOnly()
    }

    override fun visitContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitContained(visitor)
    }

    override fun getOriginTransaction(): TimeTransaction {
        return super<KMFContainerPersistenceImpl>.getOriginTransaction()
    }

    override fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.createTraces(similarObj, isInter, isMerge, onlyReferences, onlyAttributes)
    }

    /**
     * Each attribute routine checks this first and throws READ_ONLY_EXCEPTION when it returns
     * true.
     */
    override fun isReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isReadOnly()
    }

    override fun isRoot(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRoot()
    }

    override fun setInternalReadOnly() {
        super<KMFContainerPersistenceImpl>.setInternalReadOnly()
    }

    override fun addModelElementListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.addModelElementListener(lst)
    }

    override fun deepVisitContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitContained(visitor)
    }

    /**
     * Read by internal_generated_KMF_ID to find the parent whose key index must be renewed.
     */
    override fun eContainer(): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.eContainer()
    }

    override fun previous(): kEmpty? {
        return super<KMFContainerPersistenceImpl>.previous()
    }

    override fun removeModelElementListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.removeModelElementListener(lst)
    }

    override fun visitReferences(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitReferences(visitor)
    }

    override fun removeInboundReference(path: KMFContainer, refName: String) {
        super<KMFContainerPersistenceImpl>.removeInboundReference(path, refName)
    }

    override fun deepModelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.deepModelEquals(similarObj)
    }

    override fun internal_visit(visitor: ModelVisitor, internalElem: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
        super<KMFContainerPersistenceImpl>.internal_visit(visitor, internalElem, recursive, containedReference, nonContainedReference, refName)
    }

    override fun removeModelTreeListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.removeModelTreeListener(lst)
    }

    override fun next(): kEmpty? {
        return super<KMFContainerPersistenceImpl>.next()
    }

    override fun deepVisitReferences(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitReferences(visitor)
    }

    /**
     * Captured as oldPath before each attribute change and read again after an ID change to report
     * the new path.
     */
    override fun path(): String {
        return super<KMFContainerPersistenceImpl>.path()
    }

    override fun visitNotContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitNotContained(visitor)
    }

    /**
     * Called by delete with REMOVE and by an ID change with RENEW_INDEX and the old key.
     */
    override fun advertiseInboundRefs(action: ActionType, value: Any?) {
        super<KMFContainerPersistenceImpl>.advertiseInboundRefs(action, value)
    }

    override fun last(): kEmpty? {
        return super<KMFContainerPersistenceImpl>.last()
    }

    /**
     * Each getter, setter, delete, reflexiveMutator and visit call this before touching attribute
     * values.
     */
    override fun checkLazyLoad() {
        super<KMFContainerPersistenceImpl>.checkLazyLoad()
    }

    override fun modelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.modelEquals(similarObj)
    }

    override fun fireModelEventOnTree(evt: ModelEvent) {
        super<KMFContainerPersistenceImpl>.fireModelEventOnTree(evt)
    }

    /**
     * Supplies the reference name passed to the parent's reflexiveMutator when the ID changes.
     */
    override fun getRefInParent(): String? {
        return super<KMFContainerPersistenceImpl>.getRefInParent()
    }

    override fun isRecursiveReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRecursiveReadOnly()
    }

    override fun jump(time: Long): kEmpty? {
        return super<KMFContainerPersistenceImpl>.jump(time)
    }

    /**
     * Stores the container, its unset command and reference name; delete later runs that command
     * to detach the element.
     */
    override fun setEContainer(container: KMFContainer?, unsetCmd: RemoveFromContainerCommand?, refNameInParent: String?) {
        super<KMFContainerPersistenceImpl>.setEContainer(container, unsetCmd, refNameInParent)
    }

    override fun setOriginPath(path: String) {
        super<KMFContainerPersistenceImpl>.setOriginPath(path)
    }

    override fun removeAllModelElementListeners() {
        super<KMFContainerPersistenceImpl>.removeAllModelElementListeners()
    }

    override fun addModelTreeListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.addModelTreeListener(lst)
    }

    /**
     * Builds traces from this element's state as the persistence implementation defines; the
     * attributes it can include are those listed by visitAttributes.
     */
    override fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.toTraces(attributes, references)
    }
}
