/*
 * Implements a persisted model element with two string attributes (a name and a generated
 * identifier) and two keyed collections of kValuedCell, "myValuedCells" and "constraints". Each
 * collection is a ConcurrentHashMap keyed by the cell's internalGetKey(). Adding or removing a
 * cell also records or drops an inbound reference on that cell, and can update the opposite side
 * through the cell's reflexiveMutator. The code fires a ModelEvent for every change unless
 * fireEvents is false, and the attribute setters also stay silent while inResolution is set.
 * reflexiveMutator is the string-keyed entry point other elements call; it routes each request to
 * the same internal_* methods the public API uses.
 */
package torsato.impl

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kProduct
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

public class kProductImpl : kProduct, KMFContainerPersistenceImpl<kProduct> {

        override var internal_eContainer: KMFContainer? = null
		override var internal_containmentRefName: String? = null
		override var internal_unsetCmd: RemoveFromContainerCommand? = null
			override var internal_readOnlyElem: Boolean = false
			override var internal_recursive_readOnlyElem: Boolean = false
			/**
			 * Maps each element that points at this one to the reference names it uses; delete()
			 * notifies these with REMOVE and then empties the map.
			 */
			override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
			override var internal_deleteInProgress: Boolean = false
			override var internal_is_deleted: Boolean = false
			override var is_root: Boolean = false
        override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
        override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null
        override var isResolved: Boolean = true
        /**
         * While inResolution is true the attribute setters store the new value but fire no event,
         * and an id change skips cache clearing and index renewal.
         */
        override var inResolution: Boolean = false
        override var originFactory: PersistenceKMFFactory? = null

        override var isDirty: Boolean = false
        override var meta: EntityMeta? = null

        /**
         * key_cache is filled lazily by internalGetKey() and cleared by the id setter, so a stale
         * cached key survives only while inResolution is set.
         */
        override var path_cache: String? = null
        override var key_cache: String? = null

    override var now: Long

    constructor(p_now: Long) {
        now = p_now
    }

	/**
	 * Order matters here: deleteInProgress is raised first, then the element leaves its factory,
	 * referrers are told through REMOVE, and only then is the unset command run and the deleted
	 * flag set; originFactory!! throws if no factory was assigned.
	 */
	override fun delete() {
		checkLazyLoad(); 
		internal_deleteInProgress = true
		originFactory!!.remove(this)
		advertiseInboundRefs(ActionType.REMOVE, this)
		internal_inboundReferences.clear()
		internal_unsetCmd?.run()
		internal_is_deleted = true

	}
	override fun withName(p: String): kProduct {
		this.name=p; return this
	}
	override var name: String?
		get() { checkLazyLoad(); return nameValue }
        set(newValue){
		    checkLazyLoad()
            internal_name(newValue, true)
        }

	private var nameValue: String?=Constants.STRING_DEFAULTVAL
        /**
         * Shared by the public setter and reflexiveMutator; fireEvents=false lets a caller change
         * the value without producing an event.
         */
        private  fun internal_name(newValue:String?, fireEvents : Boolean = true){
        if(isReadOnly()){
				throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		//first set the new value
		if(newValue!=name){
		
            // The path is captured before the change so the SET event can report where the element
            // was addressed until now.
            val oldPath = path()
            val previousValue=nameValue
            nameValue=newValue
        if(!inResolution && fireEvents)
			fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, this.name, previousValue, this, oldPath));	
		}	
	
	}
	override fun withGenerated_KMF_ID(p: String): kProduct {
		this.generated_KMF_ID=p; return this
	}
	override var generated_KMF_ID: String?
		get() { checkLazyLoad(); return generatedKMFIDValue }
        set(newValue){
		    checkLazyLoad()
            internal_generated_KMF_ID(newValue, true)
        }

	/**
	 * The default id concatenates hashCode() and the current millisecond time, for example
	 * hashCode 42 at time 1000 gives "421000".
	 */
	private var generatedKMFIDValue: String?= "" + hashCode() + Date().time
        /**
         * Changing the id changes this element's key, so besides the SET event it has to re-key
         * this element wherever it is indexed by the old key.
         */
        private  fun internal_generated_KMF_ID(newValue:String?, fireEvents : Boolean = true){
        if(isReadOnly()){
				throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		//first set the new value
		if(newValue!=generated_KMF_ID){
		
            val oldPath = path()
			// oldId comes from key_cache before it is cleared, so it is still the previous key
			// that the parent and referrers use as a map key.
			val oldId = internalGetKey()
			if(!inResolution){
				this.path_cache = null
				this.key_cache = null
        	}
            // The container and the reference name are read before the new value is stored;
            // previousRefNameInParent!! throws if a parent exists without a reference name.
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()
            val previousValue=generatedKMFIDValue
            generatedKMFIDValue=newValue
        if(!inResolution){
        if(fireEvents)
			fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, this.generated_KMF_ID, previousValue, this, oldPath));	
		if(previousParent!=null){
			// RENEW_INDEX with the old key makes the parent move this element's entry to its new
			// key, as the RENEW_INDEX branches of reflexiveMutator below do for this class's own
			// maps.
			previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false,false)
		}
		advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)//warn reverse sides caches
		if(fireEvents)
			// A second event carries the recomputed path(), which now reflects the new id.
			fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null, this, oldPath))
		// Walks contained references only (recursive, contained, not non-contained) so
		// cleanCacheVisitor can reset caches that were built from the old id.
		visit(cleanCacheVisitor,true,true,false)
		}	
		}	
	
	}

	/**
	 * Keyed by each cell's internalGetKey(); as a ConcurrentHashMap it does not keep insertion
	 * order, so the getter's list order is not the order of adds.
	 */
	val _myValuedCells: MutableMap<String, kValuedCell> = ConcurrentHashMap<String, kValuedCell>()

	override var myValuedCells: List<kValuedCell>
		get() { checkLazyLoad(); return _myValuedCells.values.toList()}
        set(myValuedCellsP){
			if(isReadOnly()){
				throw Exception(Constants.READ_ONLY_EXCEPTION)
			}
			if(myValuedCellsP == null){
				throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
			}
			internal_myValuedCells(myValuedCellsP,true,true)
		}

        /**
         * Replaces the whole collection: previous content is copied for the event, all current
         * cells are detached with events off, then each new cell is stored, gets an inbound
         * reference and has its myHeaderProducts set to this.
         */
        fun internal_myValuedCells(myValuedCellsP:List<kValuedCell>, setOpposite : Boolean, fireEvents : Boolean){
		checkLazyLoad()
		//first set the new values in the relation map
        if(_myValuedCells.values != myValuedCellsP){
            val previousValue = HashMap(_myValuedCells)
            //begin by clean the current content
			//remove element by element, to free the inbound bidirectional indexes map
			internal_removeAllMyValuedCells(true, false)
			for(el in myValuedCellsP){
					val elKey = el.internalGetKey()
					if(elKey==null){
						throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
					}
					// A later element with the same key overwrites an earlier one, so the map can
					// end up with fewer entries than the list.
					var cell = _myValuedCells.put(elKey, el)

					(el as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_myValuedCells)
                    (el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.SET,Constants.ref_myHeaderProducts,this,false,fireEvents)
			}
			if(fireEvents){
            // A single SET event carries the new list and the copy of the previous map, not one
            // event per cell.
            fireModelEvent( ModelEvent(ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_myValuedCells,  myValuedCellsP, previousValue, this, path()))

		}
		}
	

	}
	/**
	 * Null or empty keys are rejected; a cell whose key is already present is left as is, and its
	 * inbound reference is not added again.
	 */
	private fun doAddMyValuedCells(myValuedCellsP : kValuedCell){
			val key = myValuedCellsP.internalGetKey()
			if(key==null||key==""){
				throw Exception(Constants.EMPTY_KEY)
			}			
			if(!_myValuedCells.containsKey(key)){
				_myValuedCells.put(key, myValuedCellsP)
				(myValuedCellsP as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_myValuedCells)
			}		
	}

	override fun addMyValuedCells(myValuedCellsP : kValuedCell): kProduct {
		internal_addMyValuedCells(myValuedCellsP, true,true)
		return this;
	}
	override fun addAllMyValuedCells(myValuedCellsP : List<kValuedCell>): kProduct {
		internal_addAllMyValuedCells(myValuedCellsP, true,true)
		return this;
	}
	/**
	 * setOpposite is passed as false to the cell, the same flag this class's reflexiveMutator
	 * forwards, so the cell is asked not to call back and set this side again.
	 */
	private fun internal_addMyValuedCells(myValuedCellsP : kValuedCell, setOpposite : Boolean,fireEvents : Boolean){
		checkLazyLoad()
		if(isReadOnly()){
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		doAddMyValuedCells(myValuedCellsP)
        if(setOpposite){
            myValuedCellsP.reflexiveMutator(ActionType.SET,Constants.ref_myHeaderProducts,this,false,fireEvents)
		}
		if(fireEvents){
		fireModelEvent(ModelEvent(ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_myValuedCells,  myValuedCellsP, null, this, path()));
		}
	}

	/**
	 * With setOpposite true each cell is stored and its back reference set in one pass; either
	 * branch ends in one ADD_ALL event for the whole list.
	 */
	private fun internal_addAllMyValuedCells(myValuedCellsP : List<kValuedCell>, setOpposite : Boolean,fireEvents : Boolean){
		if(isReadOnly()){
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		if(setOpposite){
		for(el in myValuedCellsP){
			doAddMyValuedCells(el)
            (el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.SET,Constants.ref_myHeaderProducts,this,false,fireEvents)
		}
		} else {
		for(el in myValuedCellsP){
			doAddMyValuedCells(el)
		}
		}
		if(fireEvents){
		fireModelEvent(ModelEvent(ActionType.ADD_ALL, ElementAttributeType.REFERENCE, Constants.ref_myValuedCells,  myValuedCellsP, null, this, path()));
		}
	}
    override fun removeMyValuedCells(myValuedCellsP : kValuedCell): kProduct {
		internal_removeMyValuedCells(myValuedCellsP, true,true)
		return this;
	}
	override fun removeAllMyValuedCells(): kProduct {
		internal_removeAllMyValuedCells(true,true)
		return this
	}    
    /**
     * A cell whose key is not in the map is ignored; internalGetKey()!! throws if the cell has no
     * key.
     */
    private fun internal_removeMyValuedCells(myValuedCellsP : kValuedCell, setOpposite : Boolean,fireEvents : Boolean){
		checkLazyLoad()
	
		if(this.isReadOnly()){
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		if(this._myValuedCells.size!=0){
			if(_myValuedCells.containsKey(myValuedCellsP.internalGetKey()!!)){
                // The cell's path is read before it leaves the map and is sent as the event's
                // previous value.
                val previousPathToBeRemoved=myValuedCellsP.path()
                _myValuedCells.remove(myValuedCellsP.internalGetKey()!!)

				(myValuedCellsP as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_myValuedCells)
				if(fireEvents){
					fireModelEvent(ModelEvent(ActionType.REMOVE, ElementAttributeType.REFERENCE, Constants.ref_myValuedCells, myValuedCellsP,previousPathToBeRemoved, this, path()));
				}
				if(setOpposite){
					// The opposite is cleared by setting the cell's myHeaderProducts to null,
					// after the REMOVE event has been fired.
					myValuedCellsP.reflexiveMutator(ActionType.SET, Constants.ref_myHeaderProducts, null, false,fireEvents)
				}
			}
		}
	}    
    /**
     * Used both by the public removeAll and by the setter above, which calls it with events off
     * before storing the new content.
     */
    private fun internal_removeAllMyValuedCells(setOpposite : Boolean,fireEvents : Boolean){
		if(isReadOnly()){
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
        // The getter returns a copy, so the loop can go on safely while the map is cleared, and
        // that same copy becomes the event payload.
        val tempEls=myValuedCells
		// With setOpposite false only the map is cleared; the cells keep their inbound references
		// and back links.
		if(setOpposite){
			for(el in tempEls){
				(el as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_myValuedCells)
				(el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.SET,Constants.ref_myHeaderProducts,null,false,fireEvents)
				}
		}
		_myValuedCells.clear()
		if(fireEvents){
				fireModelEvent(ModelEvent( ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE, Constants.ref_myValuedCells, tempEls, null, this, path()))
			}
	}

	/**
	 * Same keyed-map scheme as _myValuedCells, but the opposite side is the cell's "concepts"
	 * reference, updated with ADD and REMOVE of this instead of SET.
	 */
	val _constraints: MutableMap<String, kValuedCell> = ConcurrentHashMap<String, kValuedCell>()

	override var constraints: List<kValuedCell>
		get() { checkLazyLoad(); return _constraints.values.toList()}
        set(constraintsP){
			if(isReadOnly()){
				throw Exception(Constants.READ_ONLY_EXCEPTION)
			}
			if(constraintsP == null){
				throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
			}
			internal_constraints(constraintsP,true,true)
		}

        /**
         * Mirrors internal_myValuedCells: detach everything with events off, then store each cell,
         * add an inbound reference and ADD this to the cell's concepts.
         */
        fun internal_constraints(constraintsP:List<kValuedCell>, setOpposite : Boolean, fireEvents : Boolean){
		checkLazyLoad()
		//first set the new values in the reference map
        if(_constraints.values != constraintsP){
            val previousValue = HashMap(_constraints)
            //begin by clean the current content
			//remove element by element, to free the inbound bidirectional indexes map
			internal_removeAllConstraints(true, false)
			for(el in constraintsP){
					val elKey = el.internalGetKey()
					if(elKey==null){
						throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
					}
					var cell = _constraints.put(elKey, el)

					(el as KMFContainerPersistenceImpl<*>).addInboundReference(this,Constants.ref_constraints)
                    (el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.ADD,Constants.ref_concepts,this,false,fireEvents)
			}
			if(fireEvents){
            fireModelEvent( ModelEvent(ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_constraints,  constraintsP,previousValue, this, path()))

		}
		}
	

	}
	/**
	 * Null or empty keys throw; a duplicate key keeps the existing entry and adds no second
	 * inbound reference.
	 */
	private fun doAddConstraints(constraintsP : kValuedCell){
			val key = constraintsP.internalGetKey()
			if(key==null||key==""){
				throw Exception(Constants.EMPTY_KEY)
			}			
			if(!_constraints.containsKey(key)){
				_constraints.put(key, constraintsP)
				(constraintsP as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_constraints)
			}		
	}

	override fun addConstraints(constraintsP : kValuedCell): kProduct {
		internal_addConstraints(constraintsP, true,true)
		return this;
	}
	override fun addAllConstraints(constraintsP : List<kValuedCell>): kProduct {
		internal_addAllConstraints(constraintsP, true,true)
		return this;
	}
	/**
	 * The opposite is an ADD of this to the cell's concepts, with setOpposite false so the cell
	 * does not add back here.
	 */
	private fun internal_addConstraints(constraintsP : kValuedCell, setOpposite : Boolean,fireEvents : Boolean){
		checkLazyLoad()
		if(isReadOnly()){
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		doAddConstraints(constraintsP)
        if(setOpposite){
            constraintsP.reflexiveMutator(ActionType.ADD,Constants.ref_concepts,this,false,fireEvents)
		}
		if(fireEvents){
		fireModelEvent(ModelEvent(ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_constraints,  constraintsP, null, this, path()));
		}
	}

	/**
	 * All cells go through doAddConstraints, so duplicates are skipped in the map, yet the ADD_ALL
	 * event still carries the full list passed in.
	 */
	private fun internal_addAllConstraints(constraintsP : List<kValuedCell>, setOpposite : Boolean,fireEvents : Boolean){
		if(isReadOnly()){
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		if(setOpposite){
		for(el in constraintsP){
			doAddConstraints(el)
            (el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.ADD,Constants.ref_concepts,this,false,fireEvents)
		}
		} else {
		for(el in constraintsP){
			doAddConstraints(el)
		}
		}
		if(fireEvents){
		fireModelEvent(ModelEvent(ActionType.ADD_ALL, ElementAttributeType.REFERENCE, Constants.ref_constraints,  constraintsP, null, this, path()));
		}
	}
    override fun removeConstraints(constraintsP : kValuedCell): kProduct {
		internal_removeConstraints(constraintsP, true,true)
		return this;
	}
	override fun removeAllConstraints(): kProduct {
		internal_removeAllConstraints(true,true)
		return this
	}    
    /**
     * Unlike myValuedCells, the opposite is updated with REMOVE of this from the cell's concepts,
     * so the cell can keep other referrers.
     */
    private fun internal_removeConstraints(constraintsP : kValuedCell, setOpposite : Boolean,fireEvents : Boolean){
		checkLazyLoad()
	
		if(this.isReadOnly()){
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		if(this._constraints.size!=0){
			if(_constraints.containsKey(constraintsP.internalGetKey()!!)){
                val previousPathToBeRemoved=constraintsP.path()
                _constraints.remove(constraintsP.internalGetKey()!!)

				(constraintsP as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_constraints)
				if(fireEvents){
					fireModelEvent(ModelEvent(ActionType.REMOVE, ElementAttributeType.REFERENCE, Constants.ref_constraints, constraintsP,previousPathToBeRemoved, this, path()));
				}
				if(setOpposite){
					constraintsP.reflexiveMutator(ActionType.REMOVE, Constants.ref_concepts, this, false,fireEvents)
				}
			}
		}
	}    
    /**
     * Iterates the snapshot from the getter, removing each inbound reference and this from each
     * cell's concepts before clearing the map.
     */
    private fun internal_removeAllConstraints(setOpposite : Boolean,fireEvents : Boolean){
		if(isReadOnly()){
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
        val tempEls=constraints
		if(setOpposite){
			for(el in tempEls){
				(el as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_constraints)
				(el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.REMOVE,Constants.ref_concepts,this,false,fireEvents)
				}
		}
		_constraints.clear()
		if(fireEvents){
				fireModelEvent(ModelEvent( ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE, Constants.ref_constraints, tempEls, null, this, path()))
			}
	}

	/**
	 * Routes first by reference or attribute name, then by mutation type; for the two attributes
	 * the type is ignored and any non-String value becomes null through the safe cast.
	 */
	override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean,fireEvents : Boolean) {
		checkLazyLoad()
		if(refName == Constants.att_name) {
            internal_name(value as? String,fireEvents)
        } else if(refName == Constants.att_generated_KMF_ID) {
            internal_generated_KMF_ID(value as? String,fireEvents)
        } else if(refName == Constants.ref_constraints){
            if(mutationType == ActionType.ADD){
                internal_addConstraints(value as kValuedCell,setOpposite,fireEvents)
            } else if(mutationType == ActionType.ADD_ALL){
                internal_addAllConstraints(value as List<kValuedCell>,setOpposite,fireEvents)
            } else if(mutationType == ActionType.REMOVE){
                internal_removeConstraints(value as kValuedCell,setOpposite,fireEvents)
            } else if(mutationType == ActionType.REMOVE_ALL){
                internal_removeAllConstraints(setOpposite,fireEvents)
            } else if(mutationType == ActionType.RENEW_INDEX){
                if(this._constraints.size!=0){
                    if(_constraints.containsKey(value as String)){
                        val obj = _constraints[value]!!
                        // Throws if the cell now has no key, before the old entry is removed, so
                        // the map is left unchanged.
                        val objNewKey = obj.internalGetKey() ?: throw Exception("Key newed to null "+obj)
                        _constraints.remove(value)
                        _constraints.put(objNewKey,obj)
                    }
                }
            } else {
                // Any other mutation type on a collection is rejected instead of ignored.
                throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
            }
        } else if(refName == Constants.ref_myValuedCells){
            if(mutationType == ActionType.ADD){
                internal_addMyValuedCells(value as kValuedCell,setOpposite,fireEvents)
            } else if(mutationType == ActionType.ADD_ALL){
                internal_addAllMyValuedCells(value as List<kValuedCell>,setOpposite,fireEvents)
            } else if(mutationType == ActionType.REMOVE){
                internal_removeMyValuedCells(value as kValuedCell,setOpposite,fireEvents)
            } else if(mutationType == ActionType.REMOVE_ALL){
                internal_removeAllMyValuedCells(setOpposite,fireEvents)
            } else if(mutationType == ActionType.RENEW_INDEX){
                if(this._myValuedCells.size!=0){
                    if(_myValuedCells.containsKey(value as String)){
                        val obj = _myValuedCells[value]!!
                        val objNewKey = obj.internalGetKey() ?: throw Exception("Key newed to null "+obj)
                        _myValuedCells.remove(value)
                        _myValuedCells.put(objNewKey,obj)
                    }
                }
            } else {
                throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
            }
        } 		else{
			// An unknown reference name throws, so callers must use one of the four names handled
			// above.
			throw Exception("Can not reflexively " + mutationType + " for " + refName+" on "+ this)
		}

	}

	/**
	 * The key is the generated id, cached after the first read; while the id is null nothing is
	 * cached and each call reads the id again.
	 */
	override fun internalGetKey(): String? {
		if(key_cache!=null){
			return key_cache
		} else {
			key_cache = generated_KMF_ID
			return key_cache
		}
	}

	override fun findConstraintsByID(key: String): kValuedCell? {
		checkLazyLoad(); return _constraints.get(key)
	}

	override fun findMyValuedCellsByID(key: String): kValuedCell? {
		checkLazyLoad(); return _myValuedCells.get(key)
	}
	/**
	 * Returns null for any relation name other than the two collections.
	 */
	override fun findByID(relationName: String, idP: String): KMFContainer? {
		if(relationName==Constants.ref_constraints){
			return findConstraintsByID(idP)
		}
		if(relationName==Constants.ref_myValuedCells){
			return findMyValuedCellsByID(idP)
		}
    return null
	}

	/**
	 * Both collections are visited only when nonContainedReference is true, so a contained-only
	 * walk such as the one in the id setter just begins and ends this element.
	 */
	override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
		checkLazyLoad()
		visitor.beginVisitElem(this)
		if(nonContainedReference){
		if(visitor.beginVisitRef(Constants.ref_constraints,Constants.torsato_kValuedCell)){
			for(key in _constraints.keys){
				// internal_visit receives the reference name so the visitor knows which collection
				// each cell came from.
				internal_visit(visitor,_constraints.get(key),recursive, containedReference, nonContainedReference, Constants.ref_constraints)
			}
		}
		// endVisitRef is called even when beginVisitRef returned false and the cells were skipped.
		visitor.endVisitRef(Constants.ref_constraints)
		}
		if(nonContainedReference){
		if(visitor.beginVisitRef(Constants.ref_myValuedCells,Constants.torsato_kValuedCell)){
			for(key in _myValuedCells.keys){
				internal_visit(visitor,_myValuedCells.get(key),recursive, containedReference, nonContainedReference, Constants.ref_myValuedCells)
			}
		}
		visitor.endVisitRef(Constants.ref_myValuedCells)
		}
		visitor.endVisitElem(this);

	}
	/**
	 * Reports the id before the name, each tagged with its attribute constant.
	 */
	override fun visitAttributes(visitor: ModelAttributeVisitor) {
		checkLazyLoad()
		visitor.visit(this.generated_KMF_ID,Constants.att_generated_KMF_ID,this)
		visitor.visit(this.name,Constants.att_name,this)
	}
    override fun metaClassName(): String {
        return Constants.torsato_kProduct
    }

}
