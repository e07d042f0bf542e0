/*
 * Implements a model element with two string attributes, name and generated_KMF_ID, on a
 * persistence-backed container base. Accessors call checkLazyLoad first. Setters and
 * reflexiveMutator share private internal_ functions that reject writes to read-only elements,
 * ignore unchanged values and fire SET events unless inResolution is set or fireEvents is false.
 * Changing the ID also resets cached keys and re-indexes the element in its parent and inbound
 * references. The element has no references, so findByID returns null and visit touches only this
 * element.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap

import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kDomain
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

class kDomainImpl(override var now : Long) : KMFContainerPersistenceImpl<kDomain>, kDomain {

  override var is_root: Boolean = false

  override var internal_modelElementListeners: MutableList<ModelElementListener>? = null

  override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null

  override var isResolved: Boolean = true

  override var inResolution: Boolean = false

override var originFactory: PersistenceKMFFactory? = null

override var isDirty: Boolean = false



override var meta: EntityMeta? = null

  override var path_cache: String? = null

  override var key_cache: String? = null

  override var internal_eContainer: KMFContainer? = null

  override var internal_containmentRefName: String? = null

  override var internal_unsetCmd: RemoveFromContainerCommand? = null

  override var internal_readOnlyElem: Boolean = false

  override var internal_recursive_readOnlyElem: Boolean = false

  override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()

  override var internal_deleteInProgress: Boolean = false

  override var internal_is_deleted: Boolean = false

  /**
   * The order matters: the factory entry and inbound references are removed before
   * internal_unsetCmd detaches the element from its container, and internal_is_deleted is set only
   * at the end.
   */
  override fun delete() {checkLazyLoad()
  internal_deleteInProgress = true
  // A factory is required: deleting an element whose originFactory is null throws here before any
  // state is removed.
  val originFactory = originFactory!!
  originFactory.remove(this)
  /* Remove inbounds refs */
  advertiseInboundRefs(ActionType.REMOVE, this)
  internal_inboundReferences.clear()
  internal_unsetCmd?.run()
  internal_is_deleted = true
  }

  private var nameValue : String? = Constants.STRING_DEFAULTVAL
  override var name : String?
    get() {
    checkLazyLoad()
    return nameValue
    }
    set(iP) {
    checkLazyLoad()
    internal_name(iP, true)
    }

  override fun withName(p: String):kDomain {
    name = p
    return this
  }

  private fun internal_name(iP : String?,fireEvents : Boolean = true) {
    if (isReadOnly()) {
      throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    // Comparing through the name getter runs checkLazyLoad again; an equal value returns with no
    // event and no change.
    if(iP != name){
          // The path is read before the assignment, so the event reports where the element was
          // before the change.
          val oldPath = path()
      val kmf_previousVal = nameValue
            nameValue = iP
          if (!inResolution && fireEvents) {
            fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal, this, oldPath))
          }
      }
  }
  /**
   * The default ID is the decimal hashCode followed by the current epoch milliseconds, e.g.
   * hashCode 12345 at time 1000 gives "123451000".
   */
  private var generatedKmfIdValue : String? = (("" + hashCode()) + Date().time)
  override var generated_KMF_ID : String?
    get() {
    checkLazyLoad()
    return generatedKmfIdValue
    }
    set(iP) {
    checkLazyLoad()
    internal_generated_KMF_ID(iP, true)
    }

  override fun withGenerated_KMF_ID(p: String):kDomain {
    generated_KMF_ID = p
    return this
  }

  private fun internal_generated_KMF_ID(iP : String?,fireEvents : Boolean = true) {
    if (isReadOnly()) {
      throw Exception(Constants.READ_ONLY_EXCEPTION)
    }
    if(iP != generated_KMF_ID){
          val oldPath = path()
      // The old key is captured before the caches are cleared, because afterwards internalGetKey
      // would rebuild the key from the new ID.
      val oldId = internalGetKey()
            // During resolution the cached path and key are kept, and no re-indexing or events
            // follow.
            if (!inResolution) {
            path_cache = null
            key_cache = null
          }
          val previousParent = eContainer()
          val previousRefNameInParent = getRefInParent()
      val kmf_previousVal = generatedKmfIdValue
            generatedKmfIdValue = iP
          if (!inResolution) {
            if (fireEvents) {
              fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal, this, oldPath))
            }
            // The parent re-indexes this element under its old key; if a parent exists, a ref name
            // is required, or the !! throws.
            previousParent?.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
            if (fireEvents) {
              fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null, this, oldPath))
            }
            // The recursive flag has no further effect, because visit here reaches only this
            // element.
            visit(cleanCacheVisitor, true, true, false)
          }
      }
  }

  /**
   * An unknown refName throws; a value that is not a String is passed on as null because of the
   * as? cast.
   */
  override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean,fireEvents : Boolean){checkLazyLoad()
  when(refName){
    Constants.att_name ->{
      internal_name(value as? String,fireEvents)
    }
    Constants.att_generated_KMF_ID ->{
      internal_generated_KMF_ID(value as? String,fireEvents)
    }
    else ->{throw Exception("Can not reflexively ${mutationType} for ${refName} on " + this);}
  }
  }

  override fun findByID(relationName: String, idP: String): KMFContainer? {
    when(relationName){
    else -> {return null
  }
  }
  }

  override fun metaClassName(): String {
    return Constants.torsato_kDomain
  }

  override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
    checkLazyLoad()
    visitor.beginVisitElem(this)
    visitor.endVisitElem(this)
  }

  /**
   * The key is the ID cached in key_cache and is recomputed only after an ID change outside
   * resolution clears that cache.
   */
  override fun internalGetKey(): String? {
  if (key_cache != null) {
    return key_cache
  }
    key_cache = generated_KMF_ID
    return key_cache
  }

  override fun visitAttributes(visitor: ModelAttributeVisitor) {
  checkLazyLoad()
  // Attributes are reported in a fixed order, ID first and then name.
  visitor.visit(generated_KMF_ID,Constants.att_generated_KMF_ID,this)
  visitor.visit(name,Constants.att_name,this)
  }
}
