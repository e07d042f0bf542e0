/*
 * A persistable model element holding three plain attributes, a generated identity attribute, and
 * a keyed containment collection of kConstraint children. Attribute getters and setters first call
 * checkLazyLoad, and setters reject read-only elements, store the new value, and fire a ModelEvent
 * unless inResolution is set. Each child is stored in a concurrent map under its internalGetKey,
 * and adding a child also makes this element its container and records an inbound reference.
 * reflexiveMutator routes generic mutations by attribute or reference name into the same internal
 * methods. Changing the ID clears the key and path caches and tells the parent, referrers and
 * children to re-index.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kConstraint
import torsato.kMultiple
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

class kMultipleImpl(override var now: Long): KMFContainerPersistenceImpl<kMultiple>, kMultiple
{

override var internal_eContainer : KMFContainer? = null
override var internal_containmentRefName : String? = null
override var internal_unsetCmd : RemoveFromContainerCommand? = null
override var internal_readOnlyElem : Boolean = false
override var internal_recursive_readOnlyElem : Boolean = false
// Maps each referring element to the reference names it uses; delete advertises removal to them
// before clearing it.
override var internal_inboundReferences : HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
override var internal_deleteInProgress : Boolean = false
override var internal_is_deleted : Boolean = false
override var is_root : Boolean = false
override var internal_modelElementListeners : MutableList<ModelElementListener>? = null
override var internal_modelTreeListeners : MutableList<ModelElementListener>? = null
override var isResolved : Boolean = true
// While true, the attribute setters still store values but fire no events and, for the ID, skip
// all cache clearing and re-indexing.
override var inResolution : Boolean = false
override var originFactory : PersistenceKMFFactory? = null
override var isDirty: Boolean = false
override var meta: EntityMeta? = null

// internalGetKey fills key_cache from generated_KMF_ID, and an ID change outside resolution resets
// both caches to null.
override var path_cache : String? = null
override var key_cache : String? = null


/** Attributes detection **/
private var _name: String? = Constants.STRING_DEFAULTVAL
override var name: String?
get() {
    checkLazyLoad()
    return _name
}
set(iP) {
    checkLazyLoad()
    internal_name(iP,true)
}
// The comparison goes through the name getter, so setting an equal value is a no-op with no event;
// the path is read before the change so the event carries the old path.
private fun internal_name(iP: String?, fireEvents: Boolean = true) {
if(isReadOnly()){throw Exception(Constants.READ_ONLY_EXCEPTION)}
if(iP != name) {
val oldPath = path()
val kmf_previousVal = _name
_name = iP
if(!inResolution){
if(fireEvents){fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE,  Constants.att_name, name, kmf_previousVal, this, oldPath))}
}
}
}


 override fun withName(p: String):kMultiple {
name = p
return this
}
private var _confident: Boolean? = Constants.BOOLEAN_DEFAULTVAL
override var confident: Boolean?
get() {
    checkLazyLoad()
    return _confident
}
set(iP) {
    checkLazyLoad()
    internal_confident(iP,true)
}
// Same pattern as internal_name: no event when the value is unchanged, and the event carries the
// old and new values plus the path taken before the change.
private fun internal_confident(iP: Boolean?, fireEvents: Boolean = true) {
if(isReadOnly()){throw Exception(Constants.READ_ONLY_EXCEPTION)}
if(iP != confident) {
val oldPath = path()
val kmf_previousVal = _confident
_confident = iP
if(!inResolution){
if(fireEvents){fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE,  Constants.att_confident, confident, kmf_previousVal, this, oldPath))}
}
}
}


 override fun withConfident(p: Boolean):kMultiple {
confident = p
return this
}
private var _verbatim: String? = Constants.STRING_DEFAULTVAL
override var verbatim: String?
get() {
    checkLazyLoad()
    return _verbatim
}
set(iP) {
    checkLazyLoad()
    internal_verbatim(iP,true)
}
private fun internal_verbatim(iP: String?, fireEvents: Boolean = true) {
if(isReadOnly()){throw Exception(Constants.READ_ONLY_EXCEPTION)}
if(iP != verbatim) {
val oldPath = path()
val kmf_previousVal = _verbatim
_verbatim = iP
if(!inResolution){
if(fireEvents){fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE,  Constants.att_verbatim, verbatim, kmf_previousVal, this, oldPath))}
}
}
}


 override fun withVerbatim(p: String):kMultiple {
verbatim = p
return this
}
// The default ID is the hashCode followed by the current time in milliseconds, so hashCode 42 at
// time 1000 gives "421000".
private var _generated_KMF_ID: String? =
"" + hashCode() + Date().time
override var generated_KMF_ID: String?
get() {
    checkLazyLoad()
    return _generated_KMF_ID
}
set(iP) {
    checkLazyLoad()
    internal_generated_KMF_ID(iP,true)
}
// Order matters: the old key is taken before key_cache is cleared, because the parent and
// referrers must find this element under that old key when re-indexing.
private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
if(isReadOnly()){throw Exception(Constants.READ_ONLY_EXCEPTION)}
if(iP != generated_KMF_ID) {
val oldPath = path()
val oldId = internalGetKey()
if(!inResolution){
// Without clearing key_cache, internalGetKey would keep returning the old ID after the field
// changes.
path_cache = null
key_cache = null}
val previousParent = eContainer()
val previousRefNameInParent = getRefInParent()
val kmf_previousVal = _generated_KMF_ID
_generated_KMF_ID = iP
if(!inResolution){
if(fireEvents){fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE,  Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal, this, oldPath))}
if(previousParent != null){
// The parent looks up the old key in its collection and re-stores the entry under this element's
// new key; this throws if a parent exists but no reference name was recorded.
previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
}
advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
if(fireEvents){fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE,  Constants.att_generated_KMF_ID, path(), null, this, oldPath))}
// Visits this element and, recursively, its contained children with cleanCacheVisitor once the
// parent and referrers are updated.
visit(cleanCacheVisitor,true,true,false)
}
}
}


 override fun withGenerated_KMF_ID(p: String):kMultiple {
generated_KMF_ID = p
return this
}
/** Relations detection **/
val _contraints : MutableMap<String, kConstraint> = ConcurrentHashMap<String, kConstraint>()
override var contraints: List<kConstraint>
get() {
    checkLazyLoad()
    return _contraints.values.toList()
}
set(contraintsP) {
    if(isReadOnly()){throw Exception(Constants.READ_ONLY_EXCEPTION)}
    if(contraintsP == null){ throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION) }
    internal_contraints(contraintsP,true,true)
}

// Snapshots the previous map, empties it without events, then stores each new element; a null key
// throws partway through, leaving the elements before it already added.
fun internal_contraints(contraintsP: List<kConstraint>, setOpposite: Boolean, fireEvents: Boolean) {
    checkLazyLoad()
    if(_contraints.values != contraintsP) {
    val kmf_previousVal = HashMap(_contraints)
    internal_removeAllContraints(true, false)
    contraintsP.forEach { el ->
                val elKey = el.internalGetKey()
                if(elKey == null){
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                }
                // If two elements share a key, the later one replaces the earlier in the map,
                // though both were made children of this element.
                _contraints.put(elKey, el)
            (el as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_contraints)
                    (el as KMFContainerPersistenceImpl<*>).setEContainer(this, RemoveFromContainerCommand(this,  ActionType.REMOVE , Constants.ref_contraints,el), Constants.ref_contraints)
}
            if(fireEvents){fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.CONTAINMENT,  Constants.ref_contraints, contraintsP, kmf_previousVal, this, path()))}
    }
    }

// Rejects null or empty keys; an element whose key is already present is silently skipped and its
// container is left unchanged.
private fun doAddContraints(contraintsP: kConstraint):Unit {
    var _key_ = contraintsP.internalGetKey()
    if(_key_ == null || _key_.equals("")){
        throw Exception(Constants.EMPTY_KEY)
    }
    if(!_contraints.containsKey(_key_)){
        _contraints.put(_key_,contraintsP)
    (contraintsP as KMFContainerPersistenceImpl<*>).setEContainer(this,RemoveFromContainerCommand(this,  ActionType.REMOVE , Constants.ref_contraints,contraintsP), Constants.ref_contraints)
    (contraintsP as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_contraints)
    }
}
override fun addContraints(contraintsP: kConstraint):kMultiple{
    internal_addContraints(contraintsP,true,true)
    return this
}
override fun  addAllContraints(contraintsP: List<kConstraint>):kMultiple{
    internal_addAllContraints(contraintsP,true,true)
    return this
}
private fun internal_addContraints(contraintsP: kConstraint, setOpposite: Boolean, fireEvents: Boolean) {
    checkLazyLoad()
    if(isReadOnly()){throw Exception(Constants.READ_ONLY_EXCEPTION)}
            doAddContraints(contraintsP)
            // The ADD event is fired even when doAddContraints skipped a duplicate key.
            if(fireEvents){fireModelEvent(ModelEvent(ActionType.ADD, ElementAttributeType.CONTAINMENT,  Constants.ref_contraints, contraintsP, null, this, path()))}
}
// One ADD_ALL event carries the whole input list; if an element has an empty key, those before it
// stay added and no event fires.
private fun internal_addAllContraints(contraintsP: List<kConstraint>, setOpposite: Boolean, fireEvents: Boolean) {
    if(isReadOnly()){throw Exception(Constants.READ_ONLY_EXCEPTION)}
    if(setOpposite){
            contraintsP.forEach { el ->
            doAddContraints(el)
            }
    } else {
            contraintsP.forEach { el ->
        doAddContraints(el)
    }
    }
    if(fireEvents){fireModelEvent(ModelEvent(ActionType.ADD_ALL, ElementAttributeType.CONTAINMENT,  Constants.ref_contraints, contraintsP, null, this, path()))}
}
    override fun removeContraints(contraintsP: kConstraint):kMultiple{
    internal_removeContraints(contraintsP,true,true)
    return this
}
override fun removeAllContraints():kMultiple{
    internal_removeAllContraints(true,true)
    return this
}
// Removal is by key and only happens when that key is present, otherwise nothing changes.
private fun internal_removeContraints(contraintsP: kConstraint, setOpposite: Boolean, fireEvents: Boolean) {
    checkLazyLoad()
    if(isReadOnly()){throw Exception(Constants.READ_ONLY_EXCEPTION)}
            if(_contraints.size != 0 && _contraints.containsKey(contraintsP.internalGetKey())){
                // The path is read before detaching, because once the container is cleared the
                // element's path no longer reflects its place here.
                val previousPathToBeRemoved=contraintsP.path()
                _contraints.remove(contraintsP.internalGetKey())
            (contraintsP as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_contraints)
                    (contraintsP as KMFContainerPersistenceImpl<*>).setEContainer(null ,null , null )
            if(!removeAllContraintsCurrentlyProcessing && fireEvents){fireModelEvent(ModelEvent(ActionType.REMOVE, ElementAttributeType.CONTAINMENT,  Constants.ref_contraints, contraintsP, previousPathToBeRemoved, this, path()))}
            }
}
// Set during a removeAll that fires events, so per-element REMOVE events are suppressed in favour
// of the single REMOVE_ALL event.
var removeAllContraintsCurrentlyProcessing : Boolean = false
private fun internal_removeAllContraints(setOpposite: Boolean, fireEvents: Boolean) {
    if(isReadOnly()){throw Exception(Constants.READ_ONLY_EXCEPTION)}
    if(fireEvents){removeAllContraintsCurrentlyProcessing=true}
    // Reading through the getter runs checkLazyLoad and gives a copied list, so detaching elements
    // does not disturb the iteration.
    var temp_els = contraints
    temp_els.forEach { el ->
    (el as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_contraints)
    (el as KMFContainerPersistenceImpl<*>).setEContainer(null ,null , null )
                }
    _contraints.clear()
    if(fireEvents){fireModelEvent(ModelEvent(ActionType.REMOVE_ALL, ElementAttributeType.CONTAINMENT,  Constants.ref_contraints, temp_els, null, this, path()))}
    // When called with fireEvents false, as internal_contraints does, the flag is never touched
    // and no REMOVE_ALL event is fired.
    if(fireEvents){removeAllContraintsCurrentlyProcessing=false}
}

override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
    checkLazyLoad()
    when(refName){
     Constants.att_name ->  internal_name(value as? String, fireEvents)
     // The value is parsed from its string form case-insensitively, so "TRUE" gives true and null
     // becomes "null", which gives false.
     Constants.att_confident ->  internal_confident(value.toString().toBoolean(), fireEvents)
     Constants.att_verbatim ->  internal_verbatim(value as? String, fireEvents)
     Constants.att_generated_KMF_ID ->  internal_generated_KMF_ID(value as? String, fireEvents)
     Constants.ref_contraints -> {
    when(mutationType) {
            ActionType.ADD -> {internal_addContraints(value as kConstraint, setOpposite, fireEvents);}
            ActionType.ADD_ALL -> {internal_addAllContraints(value as List<kConstraint>, setOpposite, fireEvents);}
            ActionType.REMOVE -> {internal_removeContraints(value as kConstraint, setOpposite, fireEvents);}
            ActionType.REMOVE_ALL -> {internal_removeAllContraints(setOpposite, fireEvents)}
            // Here value is a child's old key: a child stored under "a" whose ID became "b" is
            // removed from "a" and put back under "b".
            ActionType.RENEW_INDEX ->
            if(_contraints.size != 0 && _contraints.containsKey(value)){
    val obj = _contraints.get(value)
                var objNewKey = obj!!.internalGetKey()
                if(objNewKey == null){
                    throw Exception("Key newed to null " + obj)
                }
                _contraints.remove(value)
                _contraints.put(objNewKey, obj)
            }
            else -> {throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)}
        }
    }
            else -> {throw Exception("Can not reflexively " + mutationType + " for " + refName + " on " + this)}
        }
}

// The key is the generated ID, cached until an ID change clears key_cache.
override fun  internalGetKey() : String? {
    if(key_cache != null){
        return key_cache
    }
        key_cache = generated_KMF_ID
    return key_cache
}
            // Checks the local map first and only falls back to relativeLookupFrom when the key is
            // not stored here, returning null if that result is not a kConstraint.
            override fun findContraintsByID(key: String): kConstraint? {
    var resolved = _contraints[key]
    if(resolved == null){
    var result = relativeLookupFrom(this,Constants.ref_contraints,key)
    return result as? kConstraint
    }
    return resolved
}

    // Only the constraints relation is searchable; any other relation name returns null.
    override fun findByID(relationName: String, idP: String): KMFContainer? {
    if(relationName == Constants.ref_contraints){
    return findContraintsByID(idP)
    }
    return null
    }

// The constraints relation is the only one visited, so nonContainedReference only passes through
// to internal_visit.
override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
checkLazyLoad()
visitor.beginVisitElem(this)
if (containedReference) {
if(visitor.beginVisitRef(Constants.ref_contraints,Constants.torsato_kConstraint)){
    _contraints.keys.forEach { key ->
        internal_visit(visitor, _contraints.get(key), recursive, containedReference, nonContainedReference,  Constants.ref_contraints)
    }
}
// endVisitRef is called even when beginVisitRef declined the reference.
visitor.endVisitRef(Constants.ref_contraints)
}
visitor.endVisitElem(this)
}
// Reports the four attributes in a fixed order through their getters.
override fun visitAttributes(visitor: ModelAttributeVisitor) {
checkLazyLoad()
visitor.visit(verbatim,Constants.att_verbatim,this)
visitor.visit(confident,Constants.att_confident,this)
visitor.visit(generated_KMF_ID,Constants.att_generated_KMF_ID,this)
visitor.visit(name,Constants.att_name,this)
}
override fun metaClassName() : String{
return Constants.torsato_kMultiple
}
// Order matters here. The element is removed from its factory and its referrers are told before it
// is detached from its container. It must have an originFactory, otherwise
// this throws.
override fun delete() {
checkLazyLoad()
// Marked before the factory removal, so this flag is already true if a later step throws, while
// internal_is_deleted is still false.
internal_deleteInProgress = true
originFactory!!.remove(this)
advertiseInboundRefs(ActionType.REMOVE, this)
internal_inboundReferences.clear()
// An element that was never attached has no unset command and is left where it is.
if (internal_unsetCmd != null) {
internal_unsetCmd?.run()
}
internal_is_deleted = true
}


}
