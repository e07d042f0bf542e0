/*
 * Defines a persistent model element with four attributes (name, confident, verbatim and
 * generated_KMF_ID) whose container, listener, trace, time and visitor behaviour is inherited from
 * KMFContainerPersistenceImpl, while this class holds the state fields that the inherited code
 * reads. Every attribute getter and setter first calls checkLazyLoad. Each setter then goes
 * through a private internal_ function that refuses writes on a read-only element, ignores
 * unchanged values, stores the new value and fires a SET event unless the element is in resolution
 * or events are suppressed. reflexiveMutator sends attribute names to those same functions.
 * Changing generated_KMF_ID, which is the element's key, also clears the path and key caches and
 * re-indexes the element in its parent and in every inbound reference.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap

import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kSimple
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
 * The constructor's now value becomes an overridable property. Most members below only forward to
 * the inherited default through super<KMFContainerPersistenceImpl>, so a change to that behaviour
 * belongs there.
 */
class kSimpleImpl(override var now: Long) : KMFContainerPersistenceImpl<kSimple>, kSimple {

    /**
     * Assigns through the name property rather than the backing field, so a fluent call gets the
     * same lazy load, read-only check and SET event as a plain assignment. The other with methods
     * work the same way.
     */
    override fun withName(p: String): kSimple {
        this.name = p
        return this
    }

    override fun select(query: String): List<KMFContainer> {
        return super<KMFContainerPersistenceImpl>.select(query)
    }

    /**
     * The steps run in a fixed order: the delete-in-progress flag is raised before the factory
     * removal, and the element is marked deleted only after the unset command has run.
     */
    override fun delete() {
        checkLazyLoad()
        internal_deleteInProgress = true
        originFactory!!.remove(this)

        // Every holder of an inbound reference is told of the REMOVE first, and only then is the
        // map emptied, so no stale back-link remains afterwards.
        advertiseInboundRefs(ActionType.REMOVE, this)
        internal_inboundReferences.clear()
        // The safe call skips this step when no unset command was set, for instance when the
        // element has no container.
        internal_unsetCmd?.run()
        internal_is_deleted = true
    }

    /**
     * The property type is inferred from the backing field, so it is String? and a read can return
     * null.
     */
    override var name
        get() = run {
            checkLazyLoad()
            this._name
        }
        set(iP) {
            checkLazyLoad()
            internal_name(iP);
        }

    private fun internal_name(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw java.lang.Exception(Constants.READ_ONLY_EXCEPTION);
        } else {
            if (iP != this.name) {
                // The path is captured before the write so that the event reports where the
                // element was before the change.
                val oldPath = path()
                val kmf_previousVal = this._name
                this._name = iP;
                if (!inResolution && fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, this.name, kmf_previousVal, this, oldPath))
                }
            }

        }
    }

    override fun withConfident(p: Boolean): kSimple {
        this.confident = p
        return this
    }

    override var confident
        get() = run {
            checkLazyLoad()
            this._confident
        }
        set(iP) {
            checkLazyLoad()
            internal_confident(iP);
        }

    /**
     * The confident field is a nullable Boolean, so null counts as a distinct value: changing from
     * null to false fires an event.
     */
    private fun internal_confident(iP: Boolean?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw java.lang.Exception(Constants.READ_ONLY_EXCEPTION);
        } else {
            if (iP != this.confident) {
                val oldPath = path()
                val kmf_previousVal = this._confident
                this._confident = iP;
                if (!inResolution && fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_confident, this.confident, kmf_previousVal, this, oldPath))
                }
            }

        }
    }

    override fun withVerbatim(p: String): kSimple {
        this.verbatim = p
        return this
    }

    override var verbatim
        get() = run {
            checkLazyLoad()
            this._verbatim
        }
        set(iP) {
            checkLazyLoad()
            internal_verbatim(iP);
        }

    private fun internal_verbatim(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw java.lang.Exception(Constants.READ_ONLY_EXCEPTION);
        } else {
            if (iP != this.verbatim) {
                val oldPath = path()
                val kmf_previousVal = this._verbatim
                this._verbatim = iP;
                if (!inResolution && fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_verbatim, this.verbatim, kmf_previousVal, this, oldPath))
                }
            }

        }
    }


    /**
     * Fluent setter for the element's key. It triggers the full re-indexing that
     * internal_generated_KMF_ID performs.
     */
    override fun withGenerated_KMF_ID(p: String): kSimple {
        this.generated_KMF_ID = p
        return this
    }

    override var generated_KMF_ID
        get() = run {
            checkLazyLoad()
            this._generated_KMF_ID
        }
        set(iP) {
            checkLazyLoad()
            internal_generated_KMF_ID(iP);
        }

    /**
     * The key and the path both come from this ID, so a change has to update every index that
     * holds the old key, and it must also clear the caches.
     */
    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw java.lang.Exception(Constants.READ_ONLY_EXCEPTION);
        } else {
            if (iP != this.generated_KMF_ID) {
                val oldPath = path()
                val oldId = this.internalGetKey()
                // During resolution the caches are kept, and no event or re-index happens.
                if (!inResolution) {
                    this.path_cache = null
                    this.key_cache = null;
                }
                // The parent and the reference name are read before the write, while they still
                // describe the old position.
                val previousParent = this.eContainer()
                val previousRefNameInParent = this.getRefInParent()

                val kmf_previousVal = this._generated_KMF_ID
                this._generated_KMF_ID = iP;
                if (!inResolution) {
                    if (fireEvents) {
                        fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, this.generated_KMF_ID, kmf_previousVal, this, oldPath))
                    }
                    // the key changed: re-index this element in its parent and in every inbound reference
                    if (previousParent != null) {
                        // The !! assumes every element with a parent also has a reference name in
                        // that parent. RENEW_INDEX with oldId lets the parent move its entry to
                        // the new key.
                        previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false);
                    }
                    advertiseInboundRefs(ActionType.RENEW_INDEX, oldId);
                    if (fireEvents) {
                        // A second event reports the new path, computed after the caches were
                        // cleared, next to the old path.
                        fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null, this, oldPath));
                    }
                    // visit in this class only shows this element to the visitor, so the cache
                    // cleaning does not go past it.
                    this.visit(cleanCacheVisitor, true, true, false)
                }
            }

        }
    }

    /**
     * mutationType only appears in the error message: each known attribute is set whatever the
     * action. An unknown refName throws.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        when (refName) {
            // as? String turns a value of any other type, or null, into null, and that null is
            // then stored.
            Constants.att_name -> internal_name(value as? String, fireEvents);
            // The value is parsed from its string form, with no case check: "TRUE" gives true,
            // while null becomes "null" and gives false.
            Constants.att_confident -> internal_confident(value.toString().toBoolean(), fireEvents);
            Constants.att_verbatim -> internal_verbatim(value as? String, fireEvents);
            Constants.att_generated_KMF_ID -> internal_generated_KMF_ID(value as? String, fireEvents);

            else -> throw java.lang.Exception("Can not reflexively " + mutationType + " for " + refName + " on " + this);
        }
    }

    /**
     * These defaults apply until a setter or lazy loading replaces them.
     */
    private var _name: String? = Constants.STRING_DEFAULTVAL
    private var _confident: Boolean? = Constants.BOOLEAN_DEFAULTVAL
    private var _verbatim: String? = Constants.STRING_DEFAULTVAL
    /**
     * The default ID joins the hash code and the current time in milliseconds as text. For
     * example, hash 42 at time 1000 gives "421000".
     */
    private var _generated_KMF_ID: String? = "" + this.hashCode() + Date().time

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem = false
    override var internal_recursive_readOnlyElem = false
    /**
     * Maps each element that refers to this one to the names of its references. delete advertises
     * to these entries and then clears the map.
     */
    override var internal_inboundReferences = HashMap<KMFContainer, Set<String>>()
    override var internal_deleteInProgress: Boolean = false
    override var internal_is_deleted: Boolean = false
    override var is_root: Boolean = false
    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null
    override var isResolved = true
    /**
     * When true, the setters skip both events and cache clearing.
     */
    override var inResolution = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty: Boolean = false
    override var meta: EntityMeta? = null
    /**
     * Both caches are cleared whenever generated_KMF_ID changes outside resolution.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null

    override fun advertiseInboundRefs(action: ActionType, value: Any?) {
        super<KMFContainerPersistenceImpl>.advertiseInboundRefs(action, value)
    }

    override fun addInboundReference(path: KMFContainer, refName: String) {
        super<KMFContainerPersistenceImpl>.addInboundReference(path, refName)
    }

    override fun removeInboundReference(path: KMFContainer, refName: String) {
        super<KMFContainerPersistenceImpl>.removeInboundReference(path, refName)
    }

    /**
     * The key is the ID, cached on first use. If the ID is null, the cache stays null and the ID
     * is read again on the next call.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = generated_KMF_ID
        return key_cache
    }

    override fun getRefInParent(): String? {
        return super<KMFContainerPersistenceImpl>.getRefInParent()
    }

    override fun eContainer(): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.eContainer()
    }

    override fun setEContainer(container: KMFContainer?, unsetCmd: RemoveFromContainerCommand?, refNameInParent: String?) {
        super<KMFContainerPersistenceImpl>.setEContainer(container, unsetCmd, refNameInParent)
    }

    override fun findByPath(query: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.findByPath(query)
    }

    /**
     * Returns null for any relation and ID, since this element has no references to search.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        return null
    }

    override fun addModelElementListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.addModelElementListener(lst)
    }

    override fun removeModelElementListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.removeModelElementListener(lst)
    }

    override fun addModelTreeListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.addModelTreeListener(lst)
    }

    override fun removeModelTreeListener(lst: ModelElementListener) {
        return super<KMFContainerPersistenceImpl>.removeModelTreeListener(lst)
    }

    override fun removeAllModelElementListeners() {
        return super<KMFContainerPersistenceImpl>.removeAllModelElementListeners()
    }

    override fun removeAllModelTreeListeners() {
        return super<KMFContainerPersistenceImpl>.removeAllModelTreeListeners()
    }

    override fun fireModelEvent(evt: ModelEvent) {
        return super<KMFContainerPersistenceImpl>.fireModelEvent(evt)
    }

    override fun fireModelEventOnTree(evt: ModelEvent) {
        return super<KMFContainerPersistenceImpl>.fireModelEventOnTree(evt)
    }

    override fun setOriginPath(path: String) {
        return super<KMFContainerPersistenceImpl>.setOriginPath(path)
    }

    /**
     * Gives the meta class name from Constants, not from the Kotlin class name.
     */
    override fun metaClassName(): String {
        return Constants.torsato_kSimple
    }

    /**
     * The recursion and reference flags are ignored: the visitor sees only this element, as begin
     * and then end.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    /**
     * Reads each attribute through its getter, in this order: verbatim, confident,
     * generated_KMF_ID and then name.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()
        visitor.visit(this.verbatim, Constants.att_verbatim, this)
        visitor.visit(this.confident, Constants.att_confident, this)
        visitor.visit(this.generated_KMF_ID, Constants.att_generated_KMF_ID, this)
        visitor.visit(this.name, Constants.att_name, this)
    }


    override fun getOriginTransaction(): TimeTransaction {
        return super<KMFContainerPersistenceImpl>.getOriginTransaction()
    }

    override fun first(): kSimple? {
        return super<KMFContainerPersistenceImpl>.first()
    }

    override fun next(): kSimple? {
        return super<KMFContainerPersistenceImpl>.next()
    }

    override fun previous(): kSimple? {
        return super<KMFContainerPersistenceImpl>.previous()
    }

    override fun timeTree(): TimeTree {
        return super<KMFContainerPersistenceImpl>.timeTree()
    }

    override fun last(): kSimple? {
        return super<KMFContainerPersistenceImpl>.last()
    }

    override fun jump(time: Long): kSimple? {
        return super<KMFContainerPersistenceImpl>.jump(time)
    }

    override fun setInternalReadOnly() {
        super<KMFContainerPersistenceImpl>.setInternalReadOnly()
    }

    override fun setInternalRecursiveReadOnly() {
        super<KMFContainerPersistenceImpl>.setInternalRecursiveReadOnly()
    }

    override fun isReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isReadOnly()
    }

    override fun isRecursiveReadOnly(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRecursiveReadOnly()
    }

    override fun setRecursiveReadOnly() {
        super<KMFContainerPersistenceImpl>.setRecursiveReadOnly()
    }

    override fun visitReferences(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitReferences(visitor)
    }

    override fun deepVisitReferences(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitReferences(visitor)
    }

    override fun visitNotContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitNotContained(visitor)
    }

    override fun deepVisitNotContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitNotContained(visitor)
    }

    override fun visitContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.visitContained(visitor)
    }

    override fun deepVisitContained(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitContained(visitor)
    }

    override fun internal_visit(visitor: ModelVisitor, internalElem: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
        super<KMFContainerPersistenceImpl>.internal_visit(visitor, internalElem, recursive, containedReference, nonContainedReference, refName)
    }

    override fun deepModelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.deepModelEquals(similarObj)
    }

    override fun modelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.modelEquals(similarObj)
    }

    override fun path(): String {
        return super<KMFContainerPersistenceImpl>.path()
    }

    override fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.toTraces(attributes, references)
    }

    override fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace> {
        return super<KMFContainerPersistenceImpl>.createTraces(similarObj, isInter, isMerge, onlyReferences, onlyAttributes)
    }

    override fun isRoot(): Boolean {
        return super<KMFContainerPersistenceImpl>.isRoot()
    }

    override fun isDeleted(): Boolean {
        return super<KMFContainerPersistenceImpl>.isDeleted()
    }

    override fun relativeLookupFrom(base: KMFContainer, relationInParent: String, key: String): KMFContainer? {
        return super<KMFContainerPersistenceImpl>.relativeLookupFrom(base, relationInParent, key)
    }

    /**
     * Every attribute getter, setter and visit above calls this first, so the fields it fills are
     * in place before they are read.
     */
    override fun checkLazyLoad() {
        return super<KMFContainerPersistenceImpl>.checkLazyLoad()
    }
}
