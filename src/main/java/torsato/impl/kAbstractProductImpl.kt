/*
 * Implements a persistent model element that has a name, a generated identifier and two keyed
 * collections of kValuedCell (myValuedCells and constraints), each held in a concurrent map keyed
 * by the cell's internalGetKey(). Accessors call checkLazyLoad() first, so the element is loaded
 * before any field is read or written. Public mutators hand off to internal_* routines that take
 * setOpposite and fireEvents flags. These routines update the map, register or drop an inbound
 * reference on the cell, update the cell's back reference (myHeaderProducts or concepts) and fire
 * ModelEvents. reflexiveMutator exposes the same routines by name, so related elements can drive
 * them with setOpposite false and avoid endless back-and-forth. Changing the identifier clears the
 * key and path caches and asks the container and referring elements to re-index under the new key.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kAbstractProduct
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

/**
 * The constructor value now overrides the interface's time property, and the persistence base
 * supplies the lazy loading, path and event machinery used throughout.
 */
class kAbstractProductImpl( override var now : Long ) : KMFContainerPersistenceImpl<kAbstractProduct>, kAbstractProduct {

override var internal_eContainer : KMFContainer? = null
override var internal_containmentRefName : String? = null
override var internal_unsetCmd : RemoveFromContainerCommand? = null
override var internal_readOnlyElem : Boolean = false
override var internal_recursive_readOnlyElem : Boolean = false
/**
 * Maps each element that references this one to the reference names it uses; delete() sends REMOVE
 * to these elements and then empties the map.
 */
override var internal_inboundReferences : HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
override var internal_deleteInProgress : Boolean = false
override var internal_is_deleted : Boolean = false
override var is_root : Boolean = false
override var internal_modelElementListeners : MutableList<ModelElementListener>? = null
override var internal_modelTreeListeners : MutableList<ModelElementListener>? = null
override var isResolved : Boolean = true
/**
 * While true, internal_name and internal_generated_KMF_ID store the new value but skip events,
 * cache clearing and re-indexing.
 */
override var inResolution : Boolean = false
override var originFactory : PersistenceKMFFactory? = null
override var isDirty : Boolean = false
override var meta : EntityMeta? = null
/**
 * Both caches are cleared only by internal_generated_KMF_ID, and only outside resolution;
 * internalGetKey refills key_cache on its next call.
 */
override var path_cache : String? = null
override var key_cache : String? = null
/**
 * Backing field for name, starting from Constants.STRING_DEFAULTVAL; writes go through
 * internal_name so checks and events apply.
 */
private var nameField : String? = Constants.STRING_DEFAULTVAL
override var name : String?
    get() {
        checkLazyLoad()
        return nameField
    }
    set(value) {
        checkLazyLoad()
        internal_name(value, true)
    }
/**
 * Plain string concatenation with no separator: a hashCode of 12345 and a time of 5000 give
 * "123455000".
 */
private var generatedKMFIDField : String? = ""+hashCode() + Date().getTime()
override var generated_KMF_ID : String?
    get() {
        checkLazyLoad()
        return generatedKMFIDField
    }
    set(value) {
        checkLazyLoad()
        internal_generated_KMF_ID(value, true)
    }
/**
 * Keyed by each cell's internalGetKey(); ConcurrentHashMap does not guarantee iteration order, so
 * the list getters and visit do not follow insertion order.
 */
val _myValuedCells : MutableMap<String, kValuedCell> = ConcurrentHashMap()
/**
 * Same layout as _myValuedCells, but the back reference on each cell is the many-valued concepts
 * reference.
 */
val _constraints : MutableMap<String, kValuedCell> = ConcurrentHashMap()
/**
 * The order matters: the factory drops the element, referrers get REMOVE while the inbound map is
 * still full, and only then is the map cleared and the container detached through
 * internal_unsetCmd. originFactory must be set, or the !! throws.
 */
override fun delete() : Unit {
    checkLazyLoad()
    internal_deleteInProgress = true
    originFactory!!.remove(this)
    advertiseInboundRefs(ActionType.REMOVE, this)
    internal_inboundReferences.clear()
    internal_unsetCmd?.run()
    internal_is_deleted = true
}
/**
 * Goes through the name setter, so lazy loading, the read-only check and events all apply.
 */
override fun withName(p : String) : kAbstractProduct {
    name = p
    return this
}
/**
 * Setting an equal value does nothing; otherwise the old path is read before the field changes, so
 * the SET event carries the element's previous location.
 */
private fun internal_name(value : String?, fireEvents : Boolean = true) : Unit {
    if(isReadOnly()){
        throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    if(value != name){
        val oldPath = path()
        val kmf_previousVal = nameField
        nameField = value
        if(!inResolution){
            if(fireEvents){
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE  , Constants.att_name, name, kmf_previousVal , this,oldPath))
            }
        }
    }
}
override fun withGenerated_KMF_ID(p : String) : kAbstractProduct {
    generated_KMF_ID = p
    return this
}
/**
 * The old path and old key are read before the caches are cleared and the field is replaced, so
 * both still reflect the previous identifier.
 */
private fun internal_generated_KMF_ID(value : String?, fireEvents : Boolean = true) : Unit {
    if(isReadOnly()){
        throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    if(value != generated_KMF_ID){
        val oldPath = path()
        val oldId = internalGetKey()
        if(!inResolution){
            path_cache = null
            key_cache = null
        }
        // The parent and the reference name are read before the change; a non-null parent is taken
        // to mean a reference name is also set.
        val previousParent = eContainer()
        val previousRefNameInParent = getRefInParent()
        val kmf_previousVal = generatedKMFIDField
        generatedKMFIDField = value
        if(!inResolution){
            if(fireEvents){
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE  , Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal , this,oldPath))
            }
            if(previousParent != null){
                // The parent re-keys its entry: with an ID change from "a" to "b", its map drops
                // "a" and puts this element under "b".
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId,false, false)
            }
            advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
            if(fireEvents){
                fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE  , Constants.att_generated_KMF_ID, path(), null , this,oldPath))
            }
            // Because nonContainedReference is false, this class's visit walks neither reference
            // map, so only this element is handed to cleanCacheVisitor.
            visit(cleanCacheVisitor, true, true, false)
        }
    }
}
/**
 * The getter returns a fresh list of the map's values; the setter refuses read-only elements and
 * then replaces the whole collection with events.
 */
override var myValuedCells : List<kValuedCell>
    get() {
        checkLazyLoad()
        return _myValuedCells.values.toList()
    }
    set(myValuedCellsP) {
        if(isReadOnly()){
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if(myValuedCellsP == null){
            throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
        }
        internal_myValuedCells(myValuedCellsP,true,true)
    }
/**
 * The old map is copied for the event. The collection is then cleared with back references reset
 * but without events, and each new cell is stored, given an inbound reference and has its
 * myHeaderProducts set to this. A cell with a null key throws mid-loop, and the cells before it
 * stay added.
 */
fun internal_myValuedCells(myValuedCellsP : List<kValuedCell  >,setOpposite : Boolean,fireEvents : Boolean) : Unit {
    checkLazyLoad()
    if(_myValuedCells.values != myValuedCellsP){
        val kmf_previousVal = HashMap(_myValuedCells)
        internal_removeAllMyValuedCells(true,false)
        for (el : kValuedCell in myValuedCellsP){
            val elKey = el.internalGetKey()
            if(elKey == null){
                throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
            }
            _myValuedCells.put(elKey, el)
            (el as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_myValuedCells)
            (el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.SET, Constants.ref_myHeaderProducts, this,false,fireEvents)
        }
        if(fireEvents){
            fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.REFERENCE , Constants.ref_myValuedCells, myValuedCellsP, kmf_previousVal , this,path()))
        }
    }
}
/**
 * A null or empty key throws. A duplicate key is ignored: if two cells both report "x", the first
 * stays and the second gets no inbound reference.
 */
private fun doAddMyValuedCells (myValuedCellsP : kValuedCell) {
    val _key_ = myValuedCellsP.internalGetKey()
    if(_key_ == null || _key_ == ""){
        throw Exception(Constants.EMPTY_KEY)
    } else {
        
        if(!_myValuedCells.containsKey(_key_)){
            _myValuedCells.put(_key_, myValuedCellsP)
            (myValuedCellsP as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_myValuedCells)
        }
    }
}
override fun addMyValuedCells(myValuedCellsP : kValuedCell) : kAbstractProduct {
    internal_addMyValuedCells(myValuedCellsP,true,true)
    return this
}
override fun addAllMyValuedCells(myValuedCellsP : List<kValuedCell>) : kAbstractProduct {
    internal_addAllMyValuedCells(myValuedCellsP,true,true)
    return this
}
/**
 * The back reference is set with setOpposite false so the cell does not call back into this
 * element. The ADD event fires even when doAddMyValuedCells ignored a duplicate key.
 */
private fun internal_addMyValuedCells(myValuedCellsP : kValuedCell,setOpposite : Boolean,fireEvents : Boolean) : Unit {
    checkLazyLoad()
    if(isReadOnly()){
        throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    doAddMyValuedCells(myValuedCellsP)
    if(setOpposite){
        myValuedCellsP.reflexiveMutator(ActionType.SET, Constants.ref_myHeaderProducts, this,false,fireEvents)
    }
    if(fireEvents){
        fireModelEvent(ModelEvent(ActionType.ADD, ElementAttributeType.REFERENCE , Constants.ref_myValuedCells, myValuedCellsP, null , this,path()))
    }
}
/**
 * Each cell is added and linked one by one, but listeners receive a single ADD_ALL event carrying
 * the whole list.
 */
private fun internal_addAllMyValuedCells(myValuedCellsP : List<kValuedCell>,setOpposite : Boolean,fireEvents : Boolean) : Unit {
    if(isReadOnly()){
        throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    if(setOpposite){
        for (el : kValuedCell in myValuedCellsP){
            doAddMyValuedCells(el)
            (el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.SET, Constants.ref_myHeaderProducts, this,false,fireEvents)
        }
    }
    else{
        
        for (el : kValuedCell in myValuedCellsP){
            doAddMyValuedCells(el)
        }
    }
    if(fireEvents){
        fireModelEvent(ModelEvent(ActionType.ADD_ALL, ElementAttributeType.REFERENCE , Constants.ref_myValuedCells, myValuedCellsP, null , this,path()))
    }
}
override fun removeMyValuedCells(myValuedCellsP : kValuedCell) : kAbstractProduct {
    internal_removeMyValuedCells(myValuedCellsP,true,true)
    return this
}
override fun removeAllMyValuedCells() : kAbstractProduct {
    internal_removeAllMyValuedCells(true,true)
    return this
}
/**
 * Only a key already present has any effect. The cell's path is read before removal so the REMOVE
 * event records where it was, and its myHeaderProducts is then set to null.
 */
private fun internal_removeMyValuedCells(myValuedCellsP : kValuedCell,setOpposite : Boolean,fireEvents : Boolean) : Unit{
    checkLazyLoad()
    if(isReadOnly()){
        throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    val key = myValuedCellsP.internalGetKey()
    if((_myValuedCells.size != 0) && _myValuedCells.containsKey(key)){
        val previousPathToBeRemoved = myValuedCellsP.path()
        _myValuedCells.remove(key)

        (myValuedCellsP as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_myValuedCells)

        if(fireEvents){
            fireModelEvent(ModelEvent(ActionType.REMOVE, ElementAttributeType.REFERENCE , Constants.ref_myValuedCells, myValuedCellsP, previousPathToBeRemoved , this,path()))
        }
        if(setOpposite){
            myValuedCellsP.reflexiveMutator(ActionType.SET, Constants.ref_myHeaderProducts, null,false,fireEvents)
        }
    }
}
/**
 * temp_els comes from the getter, a separate list, so the loop and the event are unaffected by
 * clear(). Inbound references and back references are removed only when setOpposite is true.
 */
private fun internal_removeAllMyValuedCells(setOpposite : Boolean,fireEvents : Boolean) : Unit{
    if(isReadOnly()){
        throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    val temp_els = myValuedCells
    if(setOpposite){
        for (el : kValuedCell in temp_els){
            (el as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_myValuedCells)
            (el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.SET, Constants.ref_myHeaderProducts, null,false,fireEvents)
        }
    }
    _myValuedCells.clear()
    if(fireEvents){
        fireModelEvent(ModelEvent(ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE , Constants.ref_myValuedCells, temp_els, null , this,path()))
    }
}
/**
 * Mirrors myValuedCells, with constraints as the collection and concepts as the back reference on
 * each cell.
 */
override var constraints : List<kValuedCell>
    get() {
        checkLazyLoad()
        return _constraints.values.toList()
    }
    set(constraintsP) {
        if(isReadOnly()){
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if(constraintsP == null){
            throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
        }
        internal_constraints(constraintsP,true,true)
    }
/**
 * Unlike internal_myValuedCells, each cell gets an ADD on its many-valued concepts reference
 * instead of a SET.
 */
fun internal_constraints(constraintsP : List<kValuedCell  >,setOpposite : Boolean,fireEvents : Boolean) : Unit {
    checkLazyLoad()
    if(_constraints.values != constraintsP){
        val kmf_previousVal = HashMap(_constraints)
        internal_removeAllConstraints(true,false)
        for (el : kValuedCell in constraintsP){
            val elKey = el.internalGetKey()
            if(elKey == null){
                throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
            }
            _constraints.put(elKey, el)
            (el as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_constraints)
            (el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.ADD, Constants.ref_concepts, this,false,fireEvents)
        }
        if(fireEvents){
            fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.REFERENCE , Constants.ref_constraints, constraintsP, kmf_previousVal , this,path()))
        }
    }
}
/**
 * Same key rules as doAddMyValuedCells: a null or empty key throws, and a duplicate key keeps the
 * cell already stored.
 */
private fun doAddConstraints (constraintsP : kValuedCell) {
    val _key_ = constraintsP.internalGetKey()
    if(_key_ == null || _key_ == ""){
        throw Exception(Constants.EMPTY_KEY)
    } else {
        
        if(!_constraints.containsKey(_key_)){
            _constraints.put(_key_, constraintsP)
            (constraintsP as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_constraints)
        }
    }
}
override fun addConstraints(constraintsP : kValuedCell) : kAbstractProduct {
    internal_addConstraints(constraintsP,true,true)
    return this
}
override fun addAllConstraints(constraintsP : List<kValuedCell>) : kAbstractProduct {
    internal_addAllConstraints(constraintsP,true,true)
    return this
}
private fun internal_addConstraints(constraintsP : kValuedCell,setOpposite : Boolean,fireEvents : Boolean) : Unit {
    checkLazyLoad()
    if(isReadOnly()){
        throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    doAddConstraints(constraintsP)
    if(setOpposite){
        // Adds this element to the cell's concepts collection, with setOpposite false to stop the
        // cell calling back.
        constraintsP.reflexiveMutator(ActionType.ADD, Constants.ref_concepts, this,false,fireEvents)
    }
    if(fireEvents){
        fireModelEvent(ModelEvent(ActionType.ADD, ElementAttributeType.REFERENCE , Constants.ref_constraints, constraintsP, null , this,path()))
    }
}
private fun internal_addAllConstraints(constraintsP : List<kValuedCell>,setOpposite : Boolean,fireEvents : Boolean) : Unit {
    if(isReadOnly()){
        throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    if(setOpposite){
        for (el : kValuedCell in constraintsP){
            doAddConstraints(el)
            (el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.ADD, Constants.ref_concepts, this,false,fireEvents)
        }
    }
    else{
        
        for (el : kValuedCell in constraintsP){
            doAddConstraints(el)
        }
    }
    if(fireEvents){
        fireModelEvent(ModelEvent(ActionType.ADD_ALL, ElementAttributeType.REFERENCE , Constants.ref_constraints, constraintsP, null , this,path()))
    }
}
override fun removeConstraints(constraintsP : kValuedCell) : kAbstractProduct {
    internal_removeConstraints(constraintsP,true,true)
    return this
}
override fun removeAllConstraints() : kAbstractProduct {
    internal_removeAllConstraints(true,true)
    return this
}
/**
 * Only a key already present has any effect, and the removed cell's path is read first for the
 * event. The back link is undone by removing this element from the cell's concepts collection, not
 * by setting it to null.
 */
private fun internal_removeConstraints(constraintsP : kValuedCell,setOpposite : Boolean,fireEvents : Boolean) : Unit{
    checkLazyLoad()
    if(isReadOnly()){
        throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    val key = constraintsP.internalGetKey()
    if((_constraints.size != 0) && _constraints.containsKey(key)){
        val previousPathToBeRemoved = constraintsP.path()
        _constraints.remove(key)

        (constraintsP as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_constraints)

        if(fireEvents){
            fireModelEvent(ModelEvent(ActionType.REMOVE, ElementAttributeType.REFERENCE , Constants.ref_constraints, constraintsP, previousPathToBeRemoved , this,path()))
        }
        if(setOpposite){
            constraintsP.reflexiveMutator(ActionType.REMOVE, Constants.ref_concepts, this,false,fireEvents)
        }
    }
}
/**
 * Works from the getter's separate list, so clearing the map does not disturb the loop or the
 * REMOVE_ALL event payload.
 */
private fun internal_removeAllConstraints(setOpposite : Boolean,fireEvents : Boolean) : Unit{
    if(isReadOnly()){
        throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    val temp_els = constraints
    if(setOpposite){
        for (el : kValuedCell in temp_els){
            (el as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_constraints)
            (el as KMFContainerPersistenceImpl<*>).reflexiveMutator(ActionType.REMOVE, Constants.ref_concepts, this,false,fireEvents)
        }
    }
    _constraints.clear()
    if(fireEvents){
        fireModelEvent(ModelEvent(ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE , Constants.ref_constraints, temp_els, null , this,path()))
    }
}
/**
 * Attributes ignore mutationType and use a safe cast, so a value that is not a String is stored as
 * null. References dispatch on mutationType, and an unknown reference name or mutation type
 * throws.
 */
override fun reflexiveMutator(mutationType: ActionType, refName:String, value: Any?, setOpposite: Boolean,fireEvents: Boolean): Unit {
    checkLazyLoad()
    when(refName){
        Constants.att_name-> { internal_name(value as? String,fireEvents) }
        Constants.att_generated_KMF_ID-> { internal_generated_KMF_ID(value as? String,fireEvents) }
        Constants.ref_constraints->when(mutationType){
            ActionType.ADD-> internal_addConstraints(value as kValuedCell, setOpposite,fireEvents)
            ActionType.ADD_ALL-> internal_addAllConstraints(value as List<kValuedCell>, setOpposite,fireEvents)
            ActionType.REMOVE-> internal_removeConstraints(value as kValuedCell, setOpposite,fireEvents)
            ActionType.REMOVE_ALL-> internal_removeAllConstraints(setOpposite,fireEvents)
            ActionType.RENEW_INDEX -> {
                // value is the cell's old key. If a cell stored under "c1" now reports key "c2",
                // its entry is removed under "c1" and put back under "c2"; an old key that is
                // absent does nothing.
                if(_constraints.size != 0  &&_constraints.containsKey(value)){
                    val obj = _constraints.get(value)!!
                    val objNewKey = obj.internalGetKey()
                    if(objNewKey == null){
                        throw Exception("Key newed to null " + obj)
                    }
                    _constraints.remove(value)
                    _constraints.put(objNewKey, obj)
                }
            }
            else->throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
        }
        Constants.ref_myValuedCells->when(mutationType){
            ActionType.ADD-> internal_addMyValuedCells(value as kValuedCell, setOpposite,fireEvents)
            ActionType.ADD_ALL-> internal_addAllMyValuedCells(value as List<kValuedCell>, setOpposite,fireEvents)
            ActionType.REMOVE-> internal_removeMyValuedCells(value as kValuedCell, setOpposite,fireEvents)
            ActionType.REMOVE_ALL-> internal_removeAllMyValuedCells(setOpposite,fireEvents)
            ActionType.RENEW_INDEX -> {
                if(_myValuedCells.size != 0  &&_myValuedCells.containsKey(value)){
                    val obj = _myValuedCells.get(value)!!
                    val objNewKey = obj.internalGetKey()
                    if(objNewKey == null){
                        throw Exception("Key newed to null " + obj)
                    }
                    _myValuedCells.remove(value)
                    _myValuedCells.put(objNewKey, obj)
                }
            }
            else->throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
        }
        else->throw Exception("Can not reflexively " + mutationType + " for " + refName +" on " + this)
    }
}
/**
 * The key is the generated_KMF_ID, read through its getter and then cached until
 * internal_generated_KMF_ID clears the cache.
 */
override fun internalGetKey() : String? {
    if(key_cache != null){
        return key_cache
    }
    key_cache = generated_KMF_ID
    return key_cache
}
/**
 * A direct map lookup by key; it returns null when no constraint has that key.
 */
override fun findConstraintsByID(key: String) : kValuedCell?{
    checkLazyLoad()
    return _constraints.get(key)
}
override fun findMyValuedCellsByID(key: String) : kValuedCell?{
    checkLazyLoad()
    return _myValuedCells.get(key)
}
/**
 * An unrecognised relation name returns null instead of throwing.
 */
override fun findByID(relationName:String,idP : String) : KMFContainer?{
    when(relationName){
        Constants.ref_constraints -> return findConstraintsByID(idP)
        Constants.ref_myValuedCells -> return findMyValuedCellsByID(idP)
        else -> return null
    }
}
/**
 * Both reference maps count as non-contained here, so nothing is walked when nonContainedReference
 * is false. endVisitRef runs even when beginVisitRef returns false and the loop is skipped.
 */
override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
    checkLazyLoad()
    var continueReference : Boolean
    visitor.beginVisitElem(this)
    if(nonContainedReference){
        continueReference = visitor.beginVisitRef(Constants.ref_constraints, Constants.torsato_kValuedCell)
        if(continueReference){
            for (it in _constraints.keys){
                internal_visit(visitor ,_constraints.get(it), recursive, containedReference, nonContainedReference, Constants.ref_constraints)
            }
        }
        visitor.endVisitRef(Constants.ref_constraints)
    }
    if(nonContainedReference){
        continueReference = visitor.beginVisitRef(Constants.ref_myValuedCells, Constants.torsato_kValuedCell)
        if(continueReference){
            for (it in _myValuedCells.keys){
                internal_visit(visitor ,_myValuedCells.get(it), recursive, containedReference, nonContainedReference, Constants.ref_myValuedCells)
            }
        }
        visitor.endVisitRef(Constants.ref_myValuedCells)
    }
    visitor.endVisitElem(this)
}
/**
 * Reports the identifier first and then the name, each read through its getter so lazy loading
 * applies.
 */
override fun visitAttributes(visitor: ModelAttributeVisitor) {
    checkLazyLoad()
    visitor.visit(generated_KMF_ID,Constants.att_generated_KMF_ID, this)
    visitor.visit(name,Constants.att_name, this)
}
override fun metaClassName() : String {
    return Constants.torsato_kAbstractProduct
}
}
