/*
 * Implements a model element that persists and loads lazily. It holds three scalar attributes, a
 * generated identifier that serves as its key, and a collection of contained kConstraint elements,
 * each stored under that element's own key. Each accessor calls checkLazyLoad first. It then
 * rejects writes to a read-only element, updates the backing field, and fires a ModelEvent unless
 * inResolution is set or events are turned off. Adding or removing a child updates both sides: the
 * map here, and the child's container, removal command and inbound reference back to this element.
 * reflexiveMutator routes attribute and collection changes by name and action type, and re-keys a
 * child whose identifier has changed; most other overrides pass straight to
 * KMFContainerPersistenceImpl.
 */
package torsato.impl

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kAnd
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
 * Keeps its container, listener, cache and deletion state in the overridden internal fields below,
 * which the inherited persistence code reads and writes; the now value given to the constructor
 * becomes the overriding now property.
 */
public class kAndImpl
public constructor(override var now: Long) : KMFContainerPersistenceImpl<kAnd>, kAnd {
    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    // Maps each element that refers to this one to the names of its referring relations; delete
    // advertises REMOVE to these referrers before clearing the map.
    override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
    override var internal_deleteInProgress: Boolean = false
    override var internal_is_deleted: Boolean = false
    override var is_root: Boolean = false
    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null
    override var isResolved: Boolean = true
    // While true, the attribute setters fire no events, and the identifier setter neither clears
    // the caches nor asks the parent and referrers to re-index.
    override var inResolution: Boolean = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty: Boolean = false
    override var meta: EntityMeta? = null
    override var path_cache: String? = null
    // Filled on demand by internalGetKey from generated_KMF_ID, and set back to null when the
    // identifier changes outside resolution.
    override var key_cache: String? = null

    override fun setOriginPath(path: String) {
        super<KMFContainerPersistenceImpl>.setOriginPath(path)
    }

    override fun jump(time: Long): kAnd? {
        return super<KMFContainerPersistenceImpl>.jump(time)
    }

    override fun deepVisitReferences(visitor: ModelVisitor) {
        super<KMFContainerPersistenceImpl>.deepVisitReferences(visitor)
    }

    override fun previous(): kAnd? {
        return super<KMFContainerPersistenceImpl>.previous()
    }

    override fun deepModelEquals(similarObj: KMFContainer?): Boolean {
        return super<KMFContainerPersistenceImpl>.deepModelEquals(similarObj)
    }

    override fun addModelElementListener(lst: ModelElementListener) {
        super<KMFContainerPersistenceImpl>.addModelElementListener(lst)
    }

    // Reading or writing runs checkLazyLoad first, so the backing field is used only after the
    // inherited load step has had its chance to run.
    override final public var name : String?
      get() {
        checkLazyLoad()
        return _name
      }
      set(iP) {
        checkLazyLoad()
        // default true for setting events if needed and not is read only
        internal_name(iP, true)
      }

      // The comparison reads name through its getter. An equal value does nothing and fires no
      // event. path() is captured before the write so the SET event carries the old path together
      // with the previous value.
      private fun internal_name(iP: String?, fireEvents: Boolean = true) {
        if(this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != name) {

            val oldPath = path()
            val kmf_previousVal = _name
            _name = iP;

            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal, this, oldPath))
            }
        }
      }

      // Goes through the property setter, so the same read-only check and SET event apply; returns
      // this for chaining.
      override final public fun withName(p: String) : kAnd {
        name = p
        return this
      }
      private var _name: String? = Constants.STRING_DEFAULTVAL

      // Nullable Boolean with the same load, guard and event pattern as name; null and false are
      // different values, so changing one to the other fires a SET event.
      override final public var confident : Boolean?
      get() {
        checkLazyLoad()
        return _confident
      }
      set(iP) {
        checkLazyLoad()
        // default true for setting events if needed and not is read only
        internal_confident(iP, true)
      }

      private fun internal_confident(iP: Boolean?, fireEvents: Boolean = true) {
        if(this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != confident) {

            val oldPath = path()
            val kmf_previousVal = _confident
            _confident = iP;

            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_confident, confident, kmf_previousVal, this, oldPath))
            }
        }
      }

      // Takes a non-null Boolean; null can only be set through the property or through
      // reflexiveMutator.
      override final public fun withConfident(p: Boolean) : kAnd {
        confident = p
        return this
      }
      private var _confident: Boolean? = Constants.BOOLEAN_DEFAULTVAL

      // Same pattern as name: an unchanged value does nothing, and a changed one fires SET with
      // the previous value and the old path.
      override final public var verbatim : String?
      get() {
        checkLazyLoad()
        return _verbatim
      }
      set(iP) {
        checkLazyLoad()
        // default true for setting events if needed and not is read only
        internal_verbatim(iP, true)
      }

      private fun internal_verbatim(iP: String?, fireEvents: Boolean = true) {
        if(this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != verbatim) {

            val oldPath = path()
            val kmf_previousVal = _verbatim
            _verbatim = iP;

            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_verbatim, verbatim, kmf_previousVal, this, oldPath))
            }
        }
      }

      override final public fun withVerbatim(p: String) : kAnd {
        verbatim = p
        return this
      }
      private var _verbatim: String? = Constants.STRING_DEFAULTVAL

      override fun getOriginTransaction(): TimeTransaction {
        return super<KMFContainerPersistenceImpl>.getOriginTransaction()
      }

  // This identifier is the element's key: internalGetKey returns it, and a parent stores this
  // element in its map under it.
  override final public var generated_KMF_ID : String?
  get() {
    checkLazyLoad()
    return _generated_KMF_ID
  }
  set(iP) {
    checkLazyLoad()
    // default true for setting events if needed and not is read only
    internal_generated_KMF_ID(iP, true)
  }

  // The order of steps matters. The old path and the old key are read while key_cache still holds
  // the old id. Only then are the caches cleared and the field written, so that later calls to
  // internalGetKey and path() produce the new values.
  private fun internal_generated_KMF_ID(iP:String?, fireEvents:Boolean = true) {
    if(this.isReadOnly()) {
       throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    if (iP != generated_KMF_ID) {

      val oldPath = path()
      val oldId = internalGetKey()
      if(!inResolution) { // reset cache when id change
          path_cache = null
          key_cache = null
      }
      // The parent and relation name are read before the change because the parent must be told
      // which old key to replace.
      val previousParent = eContainer()
      val previousRefNameInParent = getRefInParent()

      val kmf_previousVal = _generated_KMF_ID
      _generated_KMF_ID = iP;

      if(!inResolution) {
        if(fireEvents) {
          fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal, this, oldPath));
        }
        if (previousParent != null) {
          // Asks the parent to move this element from oldId to its new key, just as this class's
          // own RENEW_INDEX branch does; a parent is assumed to always record a relation name.
          previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId , false, false)
        }
        // Then referrers are told the old key, a RENEW_INDEX event reports the new path, and
        // finally contained children are visited recursively so cleanCacheVisitor can clear caches
        // that were built on this element's old path.
        advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
        if(fireEvents) {
          fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null, this, oldPath))
        }
        visit(cleanCacheVisitor, true, true, false)
      }
    }
  }

  override final public fun withGenerated_KMF_ID(p: String) : kAnd {
    generated_KMF_ID = p
    return this
  }

  // The default id joins the decimal hashCode with the current epoch milliseconds; a hash of 42 at
  // time 1000 gives "421000".
  private var _generated_KMF_ID: String? = ""+this.hashCode()+ Date().time

  // Only the contraints relation is searchable; any other relation name yields null.
  override fun findByID(relationName: String, idP: String): KMFContainer? {
    if (relationName == Constants.ref_contraints) {
      return findContraintsByID(idP)
    }
    return null
  }

  override fun removeAllModelElementListeners() {
    super<KMFContainerPersistenceImpl>.removeAllModelElementListeners()
  }

  override fun isReadOnly(): Boolean {
    return super<KMFContainerPersistenceImpl>.isReadOnly()
  }

  override fun select(query: String): List<KMFContainer> {
    return super<KMFContainerPersistenceImpl>.select(query)
  }

  // Steps run in order: flag deletion in progress, remove from the origin factory, which must be
  // set, tell referrers with REMOVE, drop inbound references, run the unset command to leave the
  // container, and only then mark as deleted.
  override fun delete(){
    checkLazyLoad()
    internal_deleteInProgress = true
    originFactory!!.remove(this)
    advertiseInboundRefs(ActionType.REMOVE, this)
    internal_inboundReferences.clear()
    if (internal_unsetCmd != null) {
        internal_unsetCmd!!.run()
    }
    internal_is_deleted = true
  }

  override fun removeModelElementListener(lst: ModelElementListener) {
    super<KMFContainerPersistenceImpl>.removeModelElementListener(lst)
  }

  override fun setInternalReadOnly() {
    super<KMFContainerPersistenceImpl>.setInternalReadOnly()
  }

  // Returns a new list built from the map values on every call, so changing it leaves the
  // collection as it was; its order follows map iteration, not insertion.
  override var contraints: List<kConstraint>
    get() {
      checkLazyLoad()
      return _contraints.values.toList()
    }
    set(contraintsP) {
      if(this.isReadOnly()) {
         throw Exception(Constants.READ_ONLY_EXCEPTION)
      }
      if (contraintsP == null) {
         throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
      }
      internal_contraints(contraintsP, true, true)
    }

  // Replaces the whole collection. The old map is copied before it is cleared so the single SET
  // event can report it as the previous value. Each new element is then keyed, registered as an
  // inbound reference and given this element as its container along with a removal command.
  public fun internal_contraints(contraintsP: List<kConstraint>, setOpposite: Boolean, fireEvents: Boolean) {
      checkLazyLoad()
      if (_contraints.values != contraintsP) {
          val kmf_previousVal = HashMap(_contraints)
          // Events are off here so the replacement reports one SET event instead of REMOVE_ALL
          // followed by SET.
          internal_removeAllContraints(true, false)
          // Each element needs a non-null key. The map is emptied before the loop, so a missing
          // key partway leaves only the elements added before it.
          for (el in contraintsP) {
              val elKey = el.internalGetKey()
              if (elKey == null) {
                  throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
              }
            _contraints.put(elKey, el)
              (el as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_contraints)
              (el as KMFContainerPersistenceImpl<*>).setEContainer(this, RemoveFromContainerCommand(this, ActionType.REMOVE, Constants.ref_contraints, el), Constants.ref_contraints)
          }
          if (fireEvents) {
              fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.CONTAINMENT, Constants.ref_contraints, contraintsP, kmf_previousVal, this, this.path()))
          }
      }
  }

  // Stores one child under its key, rejecting a null or empty key with an exception. A key already
  // present is left alone, so a second constraint with key "c1" is not stored, and its container
  // and inbound reference are not changed.
  private fun doAddContraints(contraintsP: kConstraint) {
    val _key_ = contraintsP.internalGetKey()
    if (_key_ == null || _key_ == "") {
       throw Exception(Constants.EMPTY_KEY)
    }
    if (!_contraints.containsKey(_key_)) {
      _contraints.put(_key_, contraintsP)
      (contraintsP as KMFContainerPersistenceImpl<*>).setEContainer(this, RemoveFromContainerCommand(this, ActionType.REMOVE, Constants.ref_contraints, contraintsP), Constants.ref_contraints)
      (contraintsP as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_contraints)
    }
  }

  // Public add; checks read-only, stores via doAddContraints and fires an ADD event; returns this
  // for chaining.
  override public fun addContraints(contraintsP: kConstraint): kAnd {
      internal_addContraints(contraintsP, true, true)
      return this
  }

  override public fun addAllContraints(contraintsP: List<kConstraint>): kAnd {
      internal_addAllContraints(contraintsP, true, true)
      return this
  }

  // The ADD event is fired after doAddContraints returns, whether or not the key was already
  // present.
  private fun internal_addContraints(contraintsP: kConstraint, setOpposite: Boolean, fireEvents: Boolean) {
    checkLazyLoad()
    if(this.isReadOnly()) {
      throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    doAddContraints(contraintsP)
    if (fireEvents) {
      fireModelEvent(ModelEvent(ActionType.ADD, ElementAttributeType.CONTAINMENT, Constants.ref_contraints, contraintsP, null, this, this.path()))
    }
  }

  // Adds each element in list order through doAddContraints, then fires one ADD_ALL event carrying
  // the whole input list, not one event per element.
  private fun internal_addAllContraints(contraintsP: List<kConstraint>, setOpposite: Boolean, fireEvents: Boolean) {
    if(this.isReadOnly()) {
       throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    if (setOpposite) {
      for (el in contraintsP) {
        doAddContraints(el)
      }
    } else {
      for (el in contraintsP) {
        doAddContraints(el)
      }
    }
    if (fireEvents) {
        fireModelEvent(ModelEvent(ActionType.ADD_ALL, ElementAttributeType.CONTAINMENT, Constants.ref_contraints, contraintsP, null, this, this.path()))
    }
  }

  // Looks in the local map first; on a miss it falls back to relativeLookupFrom for this relation,
  // and any result that is not a kConstraint becomes null.
  override public fun findContraintsByID(key: String): kConstraint? {
      val resolved = _contraints.get(key)
      if (resolved == null) {
          val result = this.relativeLookupFrom(this, Constants.ref_contraints, key)
          return result as? kConstraint
      } else {
          return resolved
      }
  }

  override public fun removeContraints(contraintsP: kConstraint): kAnd {
    internal_removeContraints(contraintsP, true, true)
    return this
  }

  override public fun removeAllContraints(): kAnd {
    internal_removeAllContraints(true, true)
    return this
  }
  // While true, internal_removeContraints fires no REMOVE event. It stays true for the length of
  // an event-firing bulk removal, so that only the REMOVE_ALL event reports the change.
  var removeAllContraintsCurrentlyProcessing: Boolean = false

  // The element's key must not be null. An element not in the map is ignored, and a removal while
  // the bulk flag is set fires no event.
  private fun  internal_removeContraints(contraintsP:kConstraint,setOpposite:Boolean,fireEvents:Boolean) {
    checkLazyLoad()
    if(this.isReadOnly()) {
       throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    val key = contraintsP.internalGetKey()
    if (!_contraints.isEmpty() && _contraints.containsKey(key!!)) {
      // The path is read before the container is cleared, since the element's path depends on its
      // container; the REMOVE event carries it as the previous value.
      val previousPathToBeRemoved = contraintsP.path()
         _contraints.remove(key)
        (contraintsP as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_contraints)
        (contraintsP as KMFContainerPersistenceImpl<*>).setEContainer(null, null, null)
      if (!removeAllContraintsCurrentlyProcessing) {
        if(fireEvents) {
          fireModelEvent(ModelEvent(ActionType.REMOVE, ElementAttributeType.CONTAINMENT, Constants.ref_contraints, contraintsP, previousPathToBeRemoved, this, this.path()))
        }
      }
    }
  }

  // Reads the snapshot through the contraints getter, so checkLazyLoad runs and the list stays
  // usable after the map is cleared. Each child is detached from both sides, and the REMOVE_ALL
  // event carries that detached list.
  private fun internal_removeAllContraints(setOpposite: Boolean, fireEvents: Boolean) {
    if(this.isReadOnly()) {
       throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    if (fireEvents) {
      removeAllContraintsCurrentlyProcessing = true
    }
    val temp_els = contraints
    for (el in temp_els) {
      (el as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_contraints)
      (el as KMFContainerPersistenceImpl<*>).setEContainer(null, null, null)
    }
    _contraints.clear()
    if(fireEvents) {
      fireModelEvent(ModelEvent(ActionType.REMOVE_ALL, ElementAttributeType.CONTAINMENT, Constants.ref_contraints, temp_els, null, this, this.path()))
      removeAllContraintsCurrentlyProcessing = false
    }
  }

  override fun getRefInParent(): String?
    = super<KMFContainerPersistenceImpl>.getRefInParent()

  // Each contained constraint is stored under its internalGetKey. ConcurrentHashMap accepts no
  // null keys or values, and iteration can continue while the map changes.
  val _contraints:MutableMap<String,kConstraint> = ConcurrentHashMap()

  // Generic entry point used by the inherited code and by a child that is renaming itself.
  // Attribute names go to the internal setters with a caller-chosen fireEvents, and contraints is
  // dispatched on mutationType.
  override fun reflexiveMutator(mutationType:ActionType, refName:String, value:Any?, setOpposite:Boolean, fireEvents:Boolean) {
    checkLazyLoad()
    when (refName) {
        Constants.att_name -> internal_name(value as? String, fireEvents)
        // The value is converted through its string form, so "TRUE" or true become true, and any
        // other value, null included ("null"), becomes false.
        Constants.att_confident -> internal_confident(value.toString().toBoolean(),   fireEvents)
        // The safe cast turns a value that is not a String into null, which then clears the
        // attribute.
        Constants.att_verbatim -> internal_verbatim(value as? String, fireEvents)
        Constants.att_generated_KMF_ID -> internal_generated_KMF_ID(value as? String, fireEvents)
      else -> {
        if (refName == Constants.ref_contraints) {
          when (mutationType) {
            org.kevoree.modeling.api.util.ActionType.ADD -> internal_addContraints(value as torsato.kConstraint, setOpposite, fireEvents)
            org.kevoree.modeling.api.util.ActionType.ADD_ALL -> internal_addAllContraints(value as List<torsato.kConstraint>, setOpposite, fireEvents)
            org.kevoree.modeling.api.util.ActionType.REMOVE -> internal_removeContraints(value as torsato.kConstraint, setOpposite, fireEvents)
            org.kevoree.modeling.api.util.ActionType.REMOVE_ALL -> internal_removeAllContraints(setOpposite, fireEvents)
          // Here the value is the child's old key. If a child is stored under it, that child is
          // stored again under its current key, so a child stored under "a" whose id is now "b"
          // moves from "a" to "b". An unknown old key changes nothing.
          org.kevoree.modeling.api.util.ActionType.RENEW_INDEX -> {
            if (!_contraints.isEmpty()) {
                if (_contraints.containsKey(value as String)) {
                  val key = value
                  val obj = _contraints[key]!!
                  val objNewKey = obj.internalGetKey()
                  if (objNewKey == null) {
                      throw Exception("Key newed to null " + obj)
                  }
                  _contraints.remove(key)               
                  _contraints.put(objNewKey, obj)
                }
              }
            }
            else -> { throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)}
          }
        }
        else{
            // Any relation other than the four attributes and contraints is rejected.
            throw Exception("Can not reflexively " + mutationType + " for " + refName + " on " + this)
        }
      }
    }
  }

  override fun metaClassName() : String {
    return Constants.torsato_kAnd
  }

  // Passes the four attributes in a fixed order: verbatim, confident, generated_KMF_ID, name; each
  // is read through its getter.
  override fun visitAttributes(visitor: ModelAttributeVisitor) {
    checkLazyLoad()
    visitor.visit(verbatim, Constants.att_verbatim, this)
    visitor.visit(confident, Constants.att_confident, this)
    visitor.visit(generated_KMF_ID, Constants.att_generated_KMF_ID, this)
    visitor.visit(name, Constants.att_name, this)
  }

  override fun setEContainer(container: KMFContainer?, unsetCmd: RemoveFromContainerCommand?, refNameInParent: String?) {
      super<KMFContainerPersistenceImpl>.setEContainer(container, unsetCmd, refNameInParent)
  }

  override fun internal_visit(visitor: ModelVisitor, internalElem: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
    return super<KMFContainerPersistenceImpl>.internal_visit(visitor, internalElem, recursive, containedReference, nonContainedReference, refName)
  }

  override fun visitContained(visitor: ModelVisitor) {
    return super<KMFContainerPersistenceImpl>.visitContained(visitor)
  }

  override fun findByPath(query: String): KMFContainer? {
    return super<KMFContainerPersistenceImpl>.findByPath(query)
  }

  override fun isDeleted(): Boolean {
    return super<KMFContainerPersistenceImpl>.isDeleted()
  }

  override fun visitNotContained(visitor: ModelVisitor) {
    return super<KMFContainerPersistenceImpl>.visitNotContained(visitor)
  }

  override fun visitReferences(visitor: ModelVisitor) {
    return super<KMFContainerPersistenceImpl>.visitReferences(visitor)
  }

  override fun modelEquals(similarObj: KMFContainer?): Boolean {
    return super<KMFContainerPersistenceImpl>.modelEquals(similarObj)
  }

  override fun removeInboundReference(path: KMFContainer, refName: String) {
    super<KMFContainerPersistenceImpl>.removeInboundReference(path, refName)
  }

  override fun isRoot(): Boolean {
    return super<KMFContainerPersistenceImpl>.isRoot()
  }

  override fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace> {
    return super<KMFContainerPersistenceImpl>.toTraces(attributes, references)
  }

  override fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace> {
    return super<KMFContainerPersistenceImpl>.createTraces(similarObj, isInter, isMerge, onlyReferences, onlyAttributes)
  }

  override fun fireModelEventOnTree(evt: ModelEvent) {
    super<KMFContainerPersistenceImpl>.fireModelEventOnTree(evt)
  }

  override fun deepVisitContained(visitor: ModelVisitor) {
    return super<KMFContainerPersistenceImpl>.deepVisitContained(visitor)
  }

  override fun deepVisitNotContained(visitor: ModelVisitor) {
    return super<KMFContainerPersistenceImpl>.deepVisitNotContained(visitor)
  }

  override fun removeAllModelTreeListeners() {
    super<KMFContainerPersistenceImpl>.removeAllModelTreeListeners()
  }

  override fun addModelTreeListener(lst: ModelElementListener) {
    super<KMFContainerPersistenceImpl>.addModelTreeListener(lst)
  }

  override fun advertiseInboundRefs(action: ActionType, value: Any?) {
    super<KMFContainerPersistenceImpl>.advertiseInboundRefs(action, value)
  }

  override fun removeModelTreeListener(lst: ModelElementListener) {
    super<KMFContainerPersistenceImpl>.removeModelTreeListener(lst)
  }

  override fun eContainer(): KMFContainer? {
    return super<KMFContainerPersistenceImpl>.eContainer()
  }

  override fun addInboundReference(path: KMFContainer, refName: String) {
    super<KMFContainerPersistenceImpl>.addInboundReference(path, refName)
  }

  override fun first(): kAnd? {
    return super<KMFContainerPersistenceImpl>.first()
  }

  // Only contained references exist here, so nonContainedReference has no effect. If beginVisitRef
  // returns false the children are skipped, but endVisitRef is still called, which keeps the begin
  // and end calls paired.
  override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
    checkLazyLoad()
    visitor.beginVisitElem(this)
    if(containedReference) {
      if (visitor.beginVisitRef(Constants.ref_contraints, Constants.torsato_kConstraint)) {
        // Iterates over the map keys, reading each child by key and passing the recursion flags
        // through to internal_visit.
        for (loopKey in _contraints.keys) {
          this.internal_visit(visitor, _contraints.get(loopKey), recursive, containedReference, nonContainedReference, Constants.ref_contraints)
        }
      }
      visitor.endVisitRef(Constants.ref_contraints)
    }
    visitor.endVisitElem(this)

  }

  override fun setRecursiveReadOnly() {
    super<KMFContainerPersistenceImpl>.setRecursiveReadOnly()
  }

  public override fun timeTree(): TimeTree {
    return super<KMFContainerPersistenceImpl>.timeTree()
  }

  override fun setInternalRecursiveReadOnly() {
    super<KMFContainerPersistenceImpl>.setInternalRecursiveReadOnly()
  }

  override fun fireModelEvent(evt: ModelEvent) {
    super<KMFContainerPersistenceImpl>.fireModelEvent(evt)
  }

  // Returns the cached key or fills it from generated_KMF_ID. The result is null when the
  // identifier is null, which makes doAddContraints and internal_contraints reject this element as
  // a child.
  override fun internalGetKey(): String? {
    if (key_cache != null) {
      return key_cache
    } else {
        key_cache = generated_KMF_ID
        return key_cache
    }
  }

  override fun isRecursiveReadOnly(): Boolean {
    return super<KMFContainerPersistenceImpl>.isRecursiveReadOnly()
  }

  // The value read before a change serves as the old path in events, so it must be taken before
  // caches or containers are altered.
  override fun path(): String {
    return super<KMFContainerPersistenceImpl>.path()
  }

  // findContraintsByID uses this as its fallback when a key is not in the local map.
  override fun relativeLookupFrom(base : KMFContainer, relationInParent : String, key : String) : KMFContainer? {
    return super<KMFContainerPersistenceImpl>.relativeLookupFrom(base, relationInParent, key)
  }

  override fun last(): kAnd? {
    return super<KMFContainerPersistenceImpl>.last()
  }

  override fun checkLazyLoad() {
    super<KMFContainerPersistenceImpl>.checkLazyLoad()
  }

  // next, first, last, previous and jump all come from the base implementation and return this
  // element's type, or null.
  override fun next(): kAnd? {
    return super<KMFContainerPersistenceImpl>.next()
  }

}
