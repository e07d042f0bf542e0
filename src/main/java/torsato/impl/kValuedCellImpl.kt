/*
 * Each public accessor and mutator first calls checkLazyLoad, so an element created for a later
 * time point copies its earlier state before anything is read or changed. Writes go through the
 * internal_ functions. These check read-only state, update local storage, record this cell as an
 * inbound reference on the target, and tell the opposite side through its reflexiveMutator with
 * setOpposite false, so the call does not bounce back. They fire events last. reflexiveMutator
 * routes by reference name and is the entry used by opposite sides, by lazy loading and by
 * re-indexing.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kAbstractFeature
import torsato.kValuedCell
import torsato.kVariabilityConcept
import torsato.util.Constants

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.events.ModelEvent
import org.kevoree.modeling.api.persistence.PersistenceKMFFactory
import org.kevoree.modeling.api.time.blob.EntityMeta
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ElementAttributeType
import org.kevoree.modeling.api.util.ModelAttributeVisitor
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * A cell held by features and products. myHeaderFeatures is the opposite of a feature's
 * myValuedCells, myHeaderProducts of a product's myValuedCells, and concepts (keyed by each
 * concept's key) of the constraints of both.
 */
class kValuedCellImpl(override var now: Long) : KMFContainerPersistenceImpl<kValuedCell>, kValuedCell {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
    override var internal_deleteInProgress: Boolean = false
    override var internal_is_deleted: Boolean = false
    override var is_root: Boolean = false
    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null
    /**
     * A freshly created cell has nothing to load; the factory's lookup sets this to false on an
     * element it builds for a later time point.
     */
    override var isResolved: Boolean = true
    /**
     * True while checkLazyLoad copies state in; the id setter then keeps the caches and skips
     * events and re-indexing.
     */
    override var inResolution: Boolean = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty: Boolean = false
    override var meta: EntityMeta? = null
    override var path_cache: String? = null
    override var key_cache: String? = null

    /**
     * factory.remove runs first because it reads path(), which is derived from the container. It
     * still needs the container's path while the cell is in place. Referrers are told with REMOVE
     * and events on. Then the cell leaves its container through the stored command.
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
     * The default key is the hash code followed by the current milliseconds as text. For example,
     * hash 7 and time 42 give "742", so each new cell starts with a non-empty key.
     */
    private var _generated_KMF_ID: String? = "" + hashCode() + Date().time

    override var generated_KMF_ID: String?
        get() {
            checkLazyLoad()
            return _generated_KMF_ID
        }
        set(value) {
            checkLazyLoad()
            internal_generated_KMF_ID(value)
        }

    /**
     * Returns this, so creation and naming chain in one expression.
     */
    override fun withGenerated_KMF_ID(p: String): kValuedCell {
        generated_KMF_ID = p
        return this
    }

    /**
     * The old path and key are read before the caches are cleared, because the events and the
     * re-indexing below need the values under which others still hold this cell.
     */
    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Setting the same value does nothing and fires no event.
        if (iP != generated_KMF_ID) {
            val oldPath = path()
            val oldId = internalGetKey()
            if (!inResolution) {
                path_cache = null
                key_cache = null
            }
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()
            val kmf_previousVal = _generated_KMF_ID
            _generated_KMF_ID = iP
            if (!inResolution) {
                if (fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal, this, oldPath))
                }
                // The container holds the cell by key, so it is told the old key and stores the
                // cell again under the new one. The reference name is set together with the
                // container, so it is non-null here.
                previousParent?.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
                // Features and products hold this cell by key, so each is told the old key.
                advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
                if (fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null, this, oldPath))
                }
                // With only contained references asked for, this cell's visit reaches no
                // reference. So only its own path and key caches are cleared here.
                visit(cleanCacheVisitor, true, true, false)
            }
        }
    }

    /**
     * The header feature and the header product, by reference name.
     */
    private val _headers: MutableMap<String, kVariabilityConcept> = HashMap<String, kVariabilityConcept>()

    override var myHeaderFeatures: kAbstractFeature?
        get() {
            checkLazyLoad()
            return _headers[Constants.ref_myHeaderFeatures] as kAbstractFeature?
        }
        set(value) {
            checkLazyLoad()
            internal_header(Constants.ref_myHeaderFeatures, value, true, true)
        }

    override var myHeaderProducts: kVariabilityConcept?
        get() {
            checkLazyLoad()
            return _headers[Constants.ref_myHeaderProducts]
        }
        set(value) {
            checkLazyLoad()
            internal_header(Constants.ref_myHeaderProducts, value, true, true)
        }

    /**
     * Setting null removes the entry, so a missing header and a null header read the same.
     */
    private fun internal_header(refName: String, header: kVariabilityConcept?, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val kmf_previousVal = _headers[refName]
        if (kmf_previousVal != header) {
            if (header == null) {
                _headers.remove(refName)
            } else {
                _headers[refName] = header
            }
            // If the new header is null and setOpposite is false, the previous header itself is
            // dropping this cell, so it is not called back. Example: red's product header is A,
            // and B sets itself with setOpposite false. The header is non-null, so A still removes
            // red from its myValuedCells, and B is not told again.
            if (kmf_previousVal != null) {
                (kmf_previousVal as KMFContainerPersistenceImpl<*>).removeInboundReference(this, refName)
                // A cell has one header of each kind, so a cell taken by another header leaves the
                // previous one's myValuedCells.
                if (setOpposite || header != null) {
                    kmf_previousVal.reflexiveMutator(ActionType.REMOVE, Constants.ref_myValuedCells, this, false, fireEvents)
                }
            }
            if (header != null) {
                (header as KMFContainerPersistenceImpl<*>).addInboundReference(this, refName)
                if (setOpposite) {
                    // The new header adds this cell with setOpposite false, so it does not call
                    // internal_header again.
                    header.reflexiveMutator(ActionType.ADD, Constants.ref_myValuedCells, this, false, fireEvents)
                }
            }
            if (fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.REFERENCE, refName, header, kmf_previousVal, this, path()))
            }
        }
    }

    /**
     * Iterating over this map while it is being changed does not throw. The concepts getter
     * returns a copied list, so later changes do not show in a list already returned.
     */
    val _concepts: MutableMap<String, kVariabilityConcept> = ConcurrentHashMap<String, kVariabilityConcept>()

    override val concepts: List<kVariabilityConcept>
        get() {
            checkLazyLoad()
            return _concepts.values.toList()
        }

    /**
     * A concept without a key cannot be stored, and the add throws. A second concept under a key
     * already present is not stored, yet the ADD event still fires.
     */
    private fun internal_addConcepts(conceptsP: kVariabilityConcept, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val _key_ = conceptsP.internalGetKey()
        if (_key_ == null || _key_ == "") {
            throw Exception(Constants.EMPTY_KEY)
        }
        if (!_concepts.containsKey(_key_)) {
            _concepts.put(_key_, conceptsP)
            (conceptsP as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_concepts)
        }
        if (fireEvents) {
            fireModelEvent(ModelEvent(ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_concepts, conceptsP, null, this, path()))
        }
    }

    /**
     * A concept that is not held under its current key is ignored, with no event. Its path is read
     * before removal so that the event can carry it.
     */
    private fun internal_removeConcepts(conceptsP: kVariabilityConcept, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val key = conceptsP.internalGetKey()
        if (key != null && _concepts.containsKey(key)) {
            val previousPathToBeRemoved = conceptsP.path()
            _concepts.remove(key)
            (conceptsP as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_concepts)
            if (fireEvents) {
                fireModelEvent(ModelEvent(ActionType.REMOVE, ElementAttributeType.REFERENCE, Constants.ref_concepts, conceptsP, previousPathToBeRemoved, this, path()))
            }
            if (setOpposite) {
                conceptsP.reflexiveMutator(ActionType.REMOVE, Constants.ref_constraints, this, false, fireEvents)
            }
        }
    }

    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        when (refName) {
            // A value that is not a String sets the id to null.
            Constants.att_generated_KMF_ID -> internal_generated_KMF_ID(value as? String, fireEvents)
            Constants.ref_myHeaderFeatures, Constants.ref_myHeaderProducts -> {
                when (mutationType) {
                    // For these single-valued references, SET and ADD both replace the header, and
                    // REMOVE clears it, whatever value is passed.
                    ActionType.SET, ActionType.ADD -> internal_header(refName, value as kVariabilityConcept?, setOpposite, fireEvents)
                    ActionType.REMOVE -> internal_header(refName, null, setOpposite, fireEvents)
                    // A single-valued reference keeps no index.
                    ActionType.RENEW_INDEX -> {
                    }
                    else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                }
            }
            Constants.ref_concepts -> {
                when (mutationType) {
                    ActionType.ADD -> internal_addConcepts(value as kVariabilityConcept, fireEvents)
                    ActionType.REMOVE -> internal_removeConcepts(value as kVariabilityConcept, setOpposite, fireEvents)
                    // value is the concept's old key; the concept is stored again under its key.
                    ActionType.RENEW_INDEX -> {
                        // An old key that is not held is ignored.
                        val obj = _concepts.remove(value as String)
                        if (obj != null) {
                            _concepts.put(obj.internalGetKey() ?: throw Exception("Key newed to null " + obj), obj)
                        }
                    }
                    else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                }
            }
            else -> throw Exception("Can not reflexively $mutationType for $refName on $this")
        }
    }

    /**
     * The key is the id. A null id leaves the cache null, so each call reads the id again.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = generated_KMF_ID
        return key_cache
    }

    /**
     * A header is found by reference name and then only if its key matches. For example, asking
     * for the feature reference with "colour" returns the header only when its key is "colour".
     * Any other relation name gives null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        checkLazyLoad()
        if (relationName == Constants.ref_concepts) {
            return _concepts[idP]
        }
        return _headers[relationName]?.takeIf { it.internalGetKey() == idP }
    }

    /**
     * A cell has no contained references, so only nonContainedReference walks anything: concepts
     * first, then the headers. endVisitRef is called even when beginVisitRef declined. In a deep
     * walk, internal_visit's visited set stops the cycle cell → header → cell.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()
        visitor.beginVisitElem(this)
        if (nonContainedReference) {
            if (visitor.beginVisitRef(Constants.ref_concepts, Constants.torsato_kVariabilityConcept)) {
                for (key in _concepts.keys) {
                    internal_visit(visitor, _concepts[key], recursive, containedReference, nonContainedReference, Constants.ref_concepts)
                }
            }
            visitor.endVisitRef(Constants.ref_concepts)
            for ((refName, header) in _headers) {
                if (visitor.beginVisitRef(refName, Constants.torsato_kVariabilityConcept)) {
                    internal_visit(visitor, header, recursive, containedReference, nonContainedReference, refName)
                }
                visitor.endVisitRef(refName)
            }
        }
        visitor.endVisitElem(this)
    }

    /**
     * The id is the cell's only attribute, so comparisons and traces built from attributes see
     * just the key.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()
        visitor.visit(generated_KMF_ID, Constants.att_generated_KMF_ID, this)
    }

    override fun metaClassName(): String {
        return Constants.torsato_kValuedCell
    }
}
