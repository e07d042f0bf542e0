/*
 * Implements a persisted model element that holds a name, a generated identifier and two
 * key-indexed collections of kValuedCell elements, constraints and myValuedCells. Each public
 * setter, adder or remover hands off to an internal_ method that takes setOpposite and fireEvents
 * flags. That method checks the read-only state, updates the ConcurrentHashMap keyed by each
 * element's internalGetKey(), records an inbound reference on the target, updates the opposite end
 * through reflexiveMutator when asked, and fires a ModelEvent. reflexiveMutator is the entry point
 * other elements use to change this one by reference name, including RENEW_INDEX re-keying. The
 * key is cached from generated_KMF_ID, and changing that id makes the parent and inbound referrers
 * re-index.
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

class kAbstractFeatureImpl(override var now: Long) : KMFContainerPersistenceImpl<kAbstractFeature>, kAbstractFeature {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    /**
     * Maps each element that references this one to the reference names it uses; delete()
     * advertises a REMOVE through these links before clearing the map.
     */
    override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
    override var internal_deleteInProgress: Boolean = false
    override var internal_is_deleted: Boolean = false
    override var is_root: Boolean = false
    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null
    /**
     * While inResolution is true, internal_name fires no event and internal_generated_KMF_ID skips
     * cache clearing, notifications and re-indexing, so values can be restored during loading
     * without side effects.
     */
    override var isResolved: Boolean = true
    override var inResolution: Boolean = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty: Boolean = false
    override var meta: EntityMeta? = null

    /**
     * Order matters: lazy state is loaded first, the deletion flag is raised before the factory
     * removal, referrers are told of the REMOVE before the inbound map is cleared, and
     * internal_is_deleted is set only at the end. originFactory!! throws if no factory was
     * attached.
     */
    override fun delete() {
        checkLazyLoad()
        internal_deleteInProgress = true
        originFactory!!.remove(this)
        advertiseInboundRefs(ActionType.REMOVE, this)
        internal_inboundReferences.clear()

        // The unset command, when present, detaches this element from its container; without one
        // the element stays linked to its parent.
        if (internal_unsetCmd != null)
        {
            internal_unsetCmd!!.run()
        }

        internal_is_deleted = true
    }


    /**
     * Goes through the name property setter, so lazy loading, the read-only check and the SET
     * event all apply.
     */
    override fun withName(p: String): kAbstractFeature {
        name = p
        return this
    }

    /**
     * Throws on a read-only element; setting the value it already has is a no-op and fires no
     * event. The comparison reads this.name, whose getter also runs checkLazyLoad.
     */
    private fun internal_name(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (iP != this.name) {
            // Path is taken before the change so the event reports where the element was addressed
            // before.
            val oldPath = path()
            val kmf_previousVal = this._name
            this._name = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, this.name, kmf_previousVal, this, oldPath))
            }
        }
    }

    override var name: String?
        get() {
            checkLazyLoad()
            return this._name
        }
        set(value) {
            checkLazyLoad()
            internal_name(value)
        }

    /**
     * Backing field; reading it directly skips checkLazyLoad, which is why the getter runs the
     * load first.
     */
    private var _name: String? = Constants.STRING_DEFAULTVAL

    override fun withGenerated_KMF_ID(p: String): kAbstractFeature {
        generated_KMF_ID = p
        return this
    }

    /**
     * Changing the id changes the key, so every map that stores this element under its old key
     * must be told. Example: the id goes from "a" to "b". oldId is "a", the caches are cleared,
     * and the field becomes "b". The parent gets RENEW_INDEX with "a", finds its entry under "a",
     * asks internalGetKey(), which is now "b", and moves the entry. Inbound referrers receive the
     * same notice.
     */
    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (iP != this.generated_KMF_ID) {
            val oldPath = path()
            // Captured before the caches are cleared, since internalGetKey() would afterwards
            // rebuild the key from the new id.
            val oldId = internalGetKey()
            if (!inResolution) {
                // Clearing both caches makes the next internalGetKey()/path() compute from the new
                // id rather than return the stale value.
                this.path_cache = null
                this.key_cache = null
            }
            // Parent and reference name are read before the id changes, while they still describe
            // the old position.
            val previousParent = eContainer()//parent before the key change
            val previousRefNameInParent = getRefInParent()
            val kmf_previousVal = this._generated_KMF_ID
            this._generated_KMF_ID = iP
            if (!inResolution) {
                if (fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, this.generated_KMF_ID, kmf_previousVal, this, oldPath))
                }
                if (previousParent != null) {
                    // previousRefNameInParent!! throws if a parent exists but no reference name is
                    // recorded.
                    previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false,false)
                }
                advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
                if (fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, this.path(), null, this, oldPath))
                }
                // Contained references only, recursively; with nonContainedReference false, this
                // class's visit reaches just this element's begin/end callbacks.
                visit(cleanCacheVisitor, true, true, false)
            }
        }
    }

    override var generated_KMF_ID: String?
        get() {
            checkLazyLoad()
            return this._generated_KMF_ID
        }
        set(value) {
            checkLazyLoad()
            internal_generated_KMF_ID(value)
        }

    /**
     * Default id is the decimal hashCode followed by the current time in milliseconds: a hashCode
     * of 42 at time 1000 gives "421000".
     */
    private var _generated_KMF_ID: String? = "" + hashCode() + Date().time


    /**
     * Keyed by each cell's internalGetKey(). ConcurrentHashMap does not keep insertion order, so
     * listing order can differ from the order in which cells were added.
     */
    val _myValuedCells: MutableMap<String, kValuedCell> = ConcurrentHashMap<String, kValuedCell>()

    /**
     * Returns a new list copied from the map's values; changes to that list do not reach the map.
     */
    override fun getMyValuedCells(): List<kValuedCell> {
        checkLazyLoad()
        return _myValuedCells.values.toList()
    }

    /**
     * Replaces the whole collection, updating the opposite ends and firing events.
     */
    override fun setMyValuedCells(myValuedCellsP: List<kValuedCell>) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (myValuedCellsP == null) {
            throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
        }
        internal_myValuedCells(myValuedCellsP,true,true)
    }

    /**
     * A copy of the old map is kept as the event's previous value. Clearing runs with fireEvents
     * false, so only the single SET event below reports the replacement. A null key throws after
     * earlier elements of the list are already inserted.
     */
    fun internal_myValuedCells(myValuedCellsP: List<kValuedCell>, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()

        if (_myValuedCells.values != myValuedCellsP) {
            val kmf_previousVal = HashMap(this._myValuedCells)
            internal_removeAllMyValuedCells(true, false)
            for (el in myValuedCellsP) {
                val elKey = el.internalGetKey()
                if (elKey == null) {
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                } else {
                    // Only a null key is rejected here; an empty key is accepted, unlike in
                    // doAddMyValuedCells.
                    _myValuedCells.put(elKey, el)
                }

                (el as KMFContainerPersistenceImpl<out Any?>).addInboundReference(this, Constants.ref_myValuedCells)

                (el as KMFContainerPersistenceImpl<out Any?>).reflexiveMutator(ActionType.SET, Constants.ref_myHeaderFeatures, this, false, fireEvents)

            }
            // One SET event carries the new list and the previous map copy.
            if (fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_myValuedCells, myValuedCellsP, kmf_previousVal, this, path()))
            }
        }
    }

    /**
     * Rejects null or empty keys. If the key is already present the call does nothing: there is no
     * replacement and no second inbound reference.
     */
    private fun doAddMyValuedCells(myValuedCellsP: kValuedCell) {
        val _key_ = myValuedCellsP.internalGetKey()
        if (_key_ == null || _key_ == "") {
            throw Exception(Constants.EMPTY_KEY)
        }
        if (!_myValuedCells.containsKey(_key_)) {
            _myValuedCells.put(_key_, myValuedCellsP)
            (myValuedCellsP as KMFContainerPersistenceImpl<out Any?>).addInboundReference(this, Constants.ref_myValuedCells)
        }

    }

    /**
     * Fluent single add with opposite update and event.
     */
    override fun addMyValuedCells(myValuedCellsP: kValuedCell): kAbstractFeature {
        internal_addMyValuedCells(myValuedCellsP,true,true)
        return this
    }

    override fun addAllMyValuedCells(myValuedCellsP: List<kValuedCell>): kAbstractFeature {
        internal_addAllMyValuedCells(myValuedCellsP,true,true)
        return this
    }

    /**
     * Even when the key was already present and nothing was stored, the caller still sets the
     * opposite and fires an ADD event.
     */
    private fun internal_addMyValuedCells(myValuedCellsP: kValuedCell, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        doAddMyValuedCells(myValuedCellsP)

        if (setOpposite) {
            // On the cell side myHeaderFeatures is set (single-valued) to this. setOpposite is
            // false there so the cell does not call back into this method.
            myValuedCellsP.reflexiveMutator(ActionType.SET, Constants.ref_myHeaderFeatures, this, false, fireEvents)
        }
        if (fireEvents) {
            fireModelEvent(ModelEvent(ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_myValuedCells, myValuedCellsP, null, this, path()))
        }
    }

    /**
     * Unlike the single add, no checkLazyLoad runs here. If a bad key appears midway, the earlier
     * elements stay added and no event fires.
     */
    private fun internal_addAllMyValuedCells(myValuedCellsP: List<kValuedCell>, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (setOpposite) {
            for (el in myValuedCellsP) {
                doAddMyValuedCells(el)
                (el as KMFContainerPersistenceImpl<out Any?>).reflexiveMutator(ActionType.SET, Constants.ref_myHeaderFeatures, this, false, fireEvents)
            }
        } else {
            for (el in myValuedCellsP) {
                doAddMyValuedCells(el)
            }
        }

        // A single ADD_ALL event covers the whole list rather than one event per element.
        if (fireEvents) {
            fireModelEvent(ModelEvent(ActionType.ADD_ALL, ElementAttributeType.REFERENCE, Constants.ref_myValuedCells, myValuedCellsP, null, this, path()))
        }
    }

    /**
     * Fluent single remove with opposite update and event.
     */
    override fun removeMyValuedCells(myValuedCellsP: kValuedCell): kAbstractFeature {
        internal_removeMyValuedCells(myValuedCellsP,true,true)
        return this
    }

    /**
     * Fluent clear with opposite updates and a REMOVE_ALL event.
     */
    override fun removeAllMyValuedCells(): kAbstractFeature {
        internal_removeAllMyValuedCells(true,true)
        return this
    }

    /**
     * The lookup uses the cell's current key. A cell that is absent, or that was stored under a
     * different key, is left alone and fires no event.
     */
    private fun internal_removeMyValuedCells(myValuedCellsP: kValuedCell, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (_myValuedCells.size != 0 && _myValuedCells.containsKey(myValuedCellsP.internalGetKey())) {
            // Path is read before removal because the cell's path may depend on this link.
            val previousPathToBeRemoved = myValuedCellsP.path()
            _myValuedCells.remove(myValuedCellsP.internalGetKey())

            (myValuedCellsP as KMFContainerPersistenceImpl<out Any?>).removeInboundReference(this, Constants.ref_myValuedCells)

            if (fireEvents) {
                fireModelEvent(ModelEvent(ActionType.REMOVE, ElementAttributeType.REFERENCE, Constants.ref_myValuedCells, myValuedCellsP, previousPathToBeRemoved, this, this.path()))
            }

            // The opposite single-valued myHeaderFeatures is cleared by setting it to null.
            if (setOpposite) {
                (myValuedCellsP).reflexiveMutator(ActionType.SET, Constants.ref_myHeaderFeatures, null, false, fireEvents)
            }

        }
    }

    /**
     * getMyValuedCells() loads lazy state and returns a snapshot, so the loop is unaffected by the
     * clear and the event can still list the removed cells.
     */
    private fun internal_removeAllMyValuedCells(setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val temp_els = getMyValuedCells()
        // When setOpposite is false, only the map is cleared; the cells keep their inbound
        // references and their myHeaderFeatures value.
        if (setOpposite) {
            for (el in temp_els) {
                (el as KMFContainerPersistenceImpl<out Any?>).removeInboundReference(this, Constants.ref_myValuedCells)
                (el as KMFContainerPersistenceImpl<out Any?>).reflexiveMutator(ActionType.SET, Constants.ref_myHeaderFeatures, null, false, fireEvents)
            }
        }
        _myValuedCells.clear()

        if (fireEvents) {
            fireModelEvent(ModelEvent(ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE, Constants.ref_myValuedCells, temp_els, null, this, path()))
        }
    }


    /**
     * Same key-indexed scheme as _myValuedCells, but on the cell side the opposite reference
     * concepts is multi-valued, so it is updated with ADD/REMOVE of this rather than SET.
     */
    val _constraints: MutableMap<String, kValuedCell> = ConcurrentHashMap<String, kValuedCell>()

    override fun getConstraints(): List<kValuedCell> {
        checkLazyLoad()
        return _constraints.values.toList()
    }

    /**
     * Replaces the whole constraints collection, adding this to each new cell's concepts.
     */
    override fun setConstraints(constraintsP: List<kValuedCell>) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (constraintsP == null) {
            throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
        }
        internal_constraints(constraintsP,true,true)
    }

    /**
     * Mirrors internal_myValuedCells. The old constraints are cleared with their concepts links
     * removed, then each new cell is keyed and gets this added to its concepts.
     */
    fun internal_constraints(constraintsP: List<kValuedCell>, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()

        if (_constraints.values != constraintsP) {
            val kmf_previousVal = HashMap(this._constraints)
            internal_removeAllConstraints(true, false)
            for (el in constraintsP) {
                val elKey = el.internalGetKey()
                if (elKey == null) {
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                } else {
                    _constraints.put(elKey, el)
                }

                (el as KMFContainerPersistenceImpl<out Any?>).addInboundReference(this, Constants.ref_constraints)

                (el as KMFContainerPersistenceImpl<out Any?>).reflexiveMutator(ActionType.ADD, Constants.ref_concepts, this, false, fireEvents)

            }
            if (fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_constraints, constraintsP, kmf_previousVal, this, path()))
            }
        }
    }

    /**
     * Same rules as doAddMyValuedCells: a null or empty key throws, and a duplicate key is
     * silently kept as it was.
     */
    private fun doAddConstraints(constraintsP: kValuedCell) {
        val _key_ = constraintsP.internalGetKey()
        if (_key_ == null || _key_ == "") {
            throw Exception(Constants.EMPTY_KEY)
        }
        if (!_constraints.containsKey(_key_)) {
            _constraints.put(_key_, constraintsP)
            (constraintsP as KMFContainerPersistenceImpl<out Any?>).addInboundReference(this, Constants.ref_constraints)
        }

    }

    override fun addConstraints(constraintsP: kValuedCell): kAbstractFeature {
        internal_addConstraints(constraintsP,true,true)
        return this
    }

    override fun addAllConstraints(constraintsP: List<kValuedCell>): kAbstractFeature {
        internal_addAllConstraints(constraintsP,true,true)
        return this
    }

    /**
     * Opposite update is ADD to the cell's concepts, with setOpposite false so the cell does not
     * re-add itself here.
     */
    private fun internal_addConstraints(constraintsP: kValuedCell, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        doAddConstraints(constraintsP)

        if (setOpposite) {
            constraintsP.reflexiveMutator(ActionType.ADD, Constants.ref_concepts, this, false, fireEvents)
        }
        if (fireEvents) {
            fireModelEvent(ModelEvent(ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_constraints, constraintsP, null, this, path()))
        }
    }

    /**
     * No lazy-load check here. A failing element midway leaves the earlier ones added, and one
     * ADD_ALL event is fired at the end.
     */
    private fun internal_addAllConstraints(constraintsP: List<kValuedCell>, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (setOpposite) {
            for (el in constraintsP) {
                doAddConstraints(el)
                (el as KMFContainerPersistenceImpl<out Any?>).reflexiveMutator(ActionType.ADD, Constants.ref_concepts, this, false, fireEvents)
            }
        } else {
            for (el in constraintsP) {
                doAddConstraints(el)
            }
        }

        if (fireEvents) {
            fireModelEvent(ModelEvent(ActionType.ADD_ALL, ElementAttributeType.REFERENCE, Constants.ref_constraints, constraintsP, null, this, path()))
        }
    }

    override fun removeConstraints(constraintsP: kValuedCell): kAbstractFeature {
        internal_removeConstraints(constraintsP,true,true)
        return this
    }

    override fun removeAllConstraints() : kAbstractFeature  {
        internal_removeAllConstraints(true,true)
        return this
    }

    /**
     * Removes by current key; the opposite update removes this from the cell's concepts instead of
     * setting a value to null.
     */
    private fun internal_removeConstraints(constraintsP: kValuedCell, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (_constraints.size != 0 && _constraints.containsKey(constraintsP.internalGetKey())) {
            val previousPathToBeRemoved = constraintsP.path()
            _constraints.remove(constraintsP.internalGetKey())

            (constraintsP as KMFContainerPersistenceImpl<out Any?>).removeInboundReference(this, Constants.ref_constraints)

            if (fireEvents) {
                fireModelEvent(ModelEvent(ActionType.REMOVE, ElementAttributeType.REFERENCE, Constants.ref_constraints, constraintsP, previousPathToBeRemoved, this, this.path()))
            }

            if (setOpposite) {
                (constraintsP).reflexiveMutator(ActionType.REMOVE, Constants.ref_concepts, this, false, fireEvents)
            }

        }
    }

    /**
     * Snapshot first, then the inbound references and concepts links are cleared for each cell
     * only when setOpposite is true, and the map is cleared in every case.
     */
    private fun internal_removeAllConstraints(setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val temp_els = getConstraints()
        if (setOpposite) {
            for (el in temp_els) {
                (el as KMFContainerPersistenceImpl<out Any?>).removeInboundReference(this, Constants.ref_constraints)
                (el as KMFContainerPersistenceImpl<out Any?>).reflexiveMutator(ActionType.REMOVE, Constants.ref_concepts, this, false, fireEvents)
            }
        }
        _constraints.clear()

        if (fireEvents) {
            fireModelEvent(ModelEvent(ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE, Constants.ref_constraints, temp_els, null, this, path()))
        }
    }


    /**
     * Dispatches on the reference name. For name and id, mutationType is ignored and `as?` turns a
     * non-String value into null. For the collections, a value of the wrong type throws
     * ClassCastException, and any action other than the five handled throws.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        when (refName) {
            Constants.att_name -> {
                internal_name(value as? String, fireEvents)
            }
            Constants.att_generated_KMF_ID -> {
                internal_generated_KMF_ID(value as? String, fireEvents)
            }
            Constants.ref_constraints -> {
                when (mutationType) {
                    ActionType.ADD -> {
                        internal_addConstraints(value as kValuedCell, setOpposite, fireEvents)
                    }
                    ActionType.ADD_ALL -> {
                        internal_addAllConstraints(value as List<kValuedCell>, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE -> {
                        internal_removeConstraints(value as kValuedCell, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE_ALL -> {
                        internal_removeAllConstraints(setOpposite, fireEvents)
                    }
                    ActionType.RENEW_INDEX -> {
                        // value is the old key; re-index the element under its current key
                        if (_constraints.size != 0 && _constraints.containsKey(value)) {
                            // Example: a cell stored under "a" whose id is now "b" is found via
                            // value "a", removed and stored again under "b". An old key that is
                            // not present is ignored.
                            val obj = _constraints[value]!!
                            val objNewKey = obj.internalGetKey()
                            if (objNewKey == null) {
                                throw Exception("Key newed to null " + obj)
                            }
                            _constraints.remove(value)
                            _constraints.put(objNewKey, obj)
                        }
                    }
                    else -> {
                        throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                    }
                }
            }
            Constants.ref_myValuedCells -> {
                when (mutationType) {
                    ActionType.ADD -> {
                        internal_addMyValuedCells(value as kValuedCell, setOpposite, fireEvents)
                    }
                    ActionType.ADD_ALL -> {
                        internal_addAllMyValuedCells(value as List<kValuedCell>, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE -> {
                        internal_removeMyValuedCells(value as kValuedCell, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE_ALL -> {
                        internal_removeAllMyValuedCells(setOpposite, fireEvents)
                    }
                    ActionType.RENEW_INDEX -> {
                        // value is the old key; re-index the element under its current key
                        if (_myValuedCells.size != 0 && _myValuedCells.containsKey(value)) {
                            val obj = _myValuedCells[value]!!
                            val objNewKey = obj.internalGetKey()
                            if (objNewKey == null) {
                                throw Exception("Key newed to null " + obj)
                            }
                            _myValuedCells.remove(value)
                            _myValuedCells.put(objNewKey, obj)
                        }
                    }
                    else -> {
                        throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                    }
                }
            }
            else -> {
                // Unknown reference names throw, whereas findByID answers null for them.
                throw Exception("Can not reflexively " + mutationType + " for " + refName + " on " + this)
            }
        }
    }

    /**
     * Holds the key after the first internalGetKey() call; only a change of generated_KMF_ID
     * outside resolution clears it.
     */
    override var key_cache: String? = null

    /**
     * The key is the generated id. If that id is null, the cache stays null and the id is read
     * again on every call.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        this.key_cache = generated_KMF_ID
        return key_cache
    }

    /**
     * Cleared together with key_cache when the id changes outside resolution.
     */
    override var path_cache: String? = null


    /**
     * Looks up by key only; returns null when no constraint has that key.
     */
    override fun findConstraintsByID(key: String): kValuedCell? {
        checkLazyLoad()
        return _constraints[key]
    }

    override fun findMyValuedCellsByID(key: String): kValuedCell? {
        checkLazyLoad()
        return _myValuedCells[key]
    }


    /**
     * Routes the id lookup by reference name; any other name gives null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when (relationName) {
            Constants.ref_constraints -> {
                return findConstraintsByID(idP)
            }
            Constants.ref_myValuedCells -> {
                return findMyValuedCellsByID(idP)
            }
            else -> {
                return null
            }
        }

    }


    /**
     * Both collections are non-contained, so they are walked only when nonContainedReference is
     * true. The begin/end element callbacks always run, and endVisitRef runs even when
     * beginVisitRef declines the reference.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()

        visitor.beginVisitElem(this)

        if (nonContainedReference) {
            if (visitor.beginVisitRef(Constants.ref_constraints, Constants.torsato_kValuedCell)) {
                for (key in _constraints.keys) {
                    // Values are looked up by key during iteration; the map iterates without
                    // locking, so a cell removed concurrently can arrive here as null.
                    internal_visit(visitor, _constraints[key] as KMFContainer?, recursive, containedReference, nonContainedReference, Constants.ref_constraints)
                }
            }
            visitor.endVisitRef(Constants.ref_constraints)

            if (visitor.beginVisitRef(Constants.ref_myValuedCells, Constants.torsato_kValuedCell)) {
                for (key in _myValuedCells.keys) {
                    internal_visit(visitor, _myValuedCells[key] as KMFContainer?, recursive, containedReference, nonContainedReference, Constants.ref_myValuedCells)
                }
            }
            visitor.endVisitRef(Constants.ref_myValuedCells)

        }

        visitor.endVisitElem(this)

    }


    /**
     * Reports the id first, then the name, both read through getters that trigger lazy loading.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()

        visitor.visit(generated_KMF_ID, Constants.att_generated_KMF_ID, this)
        visitor.visit(name, Constants.att_name, this)

    }

    /**
     * Returns the constant meta-class name, independent of instance state.
     */
    override fun metaClassName(): String {
        return Constants.torsato_kAbstractFeature
    }
}
