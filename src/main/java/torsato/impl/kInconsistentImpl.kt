/*
 * A persistent model element with four attributes (name, confident, verbatim and a generated KMF
 * id), carrying the containment, listener, lazy-load and cache state that
 * KMFContainerPersistenceImpl works with. Each public setter calls checkLazyLoad and then a
 * private internal_ setter. That setter rejects read-only elements, ignores unchanged values and
 * fires a SET event unless resolution is in progress or events are off. reflexiveMutator reaches
 * the same internal setters by attribute name. Changing the id also clears the path and key
 * caches, re-indexes this element in its former parent, notifies inbound referrers and cleans
 * caches.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap
import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kInconsistent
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

class kInconsistentImpl(now:Long): KMFContainerPersistenceImpl<kInconsistent>, kInconsistent {
	override var now: Long = now

	override var internal_eContainer: KMFContainer? = null
	override var internal_containmentRefName: String? = null
	override var internal_unsetCmd: RemoveFromContainerCommand? = null
	override var internal_readOnlyElem: Boolean = false
	override var internal_recursive_readOnlyElem: Boolean = false
	/**
	 * Maps each element that references this one to the reference names it uses; delete reports
	 * REMOVE to these and then empties the map.
	 */
	override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
	override var internal_deleteInProgress: Boolean = false
	override var internal_is_deleted: Boolean = false
	override var is_root: Boolean = false
	override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
	override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null
	override var isResolved: Boolean = true
	override var inResolution: Boolean = false
	override var originFactory: PersistenceKMFFactory? = null
	override var isDirty: Boolean = false
	override var meta: EntityMeta? = null
	/**
	 * Both caches are reset by the id setter outside resolution, and key_cache is refilled lazily
	 * by internalGetKey.
	 */
	override var path_cache: String? = null
	override var key_cache: String? = null

	/**
	 * The order matters: state is loaded before flags change, and the factory removal uses !! so
	 * it throws if originFactory was never set. Referrers hear REMOVE before the inbound map is
	 * cleared, the unset command (if any) detaches the element from its container, and
	 * internal_is_deleted is set only after all of that succeeds.
	 */
	override fun delete() {
		checkLazyLoad()
		internal_deleteInProgress = true
		this.originFactory!!.remove(this)
		advertiseInboundRefs(ActionType.REMOVE, this)
		internal_inboundReferences.clear()
		internal_unsetCmd?.run()
		internal_is_deleted = true
	}

	//Declaration Attribute
	private var _name: String? = Constants.STRING_DEFAULTVAL
	override fun withName(p: String): kInconsistent {
		setName(p)
		return this
	}

	override fun getName(): String? {
		checkLazyLoad()
		return _name
	}

	override fun setName(iP: String?) {
		checkLazyLoad()
		this.internal_name(iP, true)
	}

	private fun internal_name(value: String?, fireEvents: Boolean = true): Unit {
		if (isReadOnly()) {
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		// The comparison reloads through getName, so an equal value (including null against null)
		// changes nothing and fires no event; oldPath is taken before assignment so the event
		// reports the path the element had before the change.
		if (value != this.getName()) {
			val oldPath = path()
			val kmf_previousVal = _name
			_name = value
			if (!inResolution && fireEvents) {
				fireModelEvent(ModelEvent(
						ActionType.SET,
						ElementAttributeType.ATTRIBUTE,
						Constants.att_name,
						getName(),
						kmf_previousVal,
						this,
						oldPath
				))
			}
		}
	}

	//Declaration Attribute
	private var _confident: Boolean? = Constants.BOOLEAN_DEFAULTVAL
	override fun withConfident(p: Boolean): kInconsistent {
		setConfident(p)
		return this
	}

	override fun getConfident(): Boolean? {
		checkLazyLoad()
		return _confident
	}

	override fun setConfident(iP: Boolean?) {
		checkLazyLoad()
		this.internal_confident(iP, true)
	}

	private fun internal_confident(value: Boolean?, fireEvents: Boolean = true): Unit {
		if (isReadOnly()) {
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		// The same guard applies as for name; a SET event carries the new value from getConfident
		// and the previous one saved just before the assignment.
		if (value != this.getConfident()) {
			val oldPath = path()
			val kmf_previousVal = _confident
			_confident = value
			if (!inResolution && fireEvents) {
				fireModelEvent(ModelEvent(
						ActionType.SET,
						ElementAttributeType.ATTRIBUTE,
						Constants.att_confident,
						getConfident(),
						kmf_previousVal,
						this,
						oldPath
				))
			}
		}
	}

	//Declaration Attribute
	private var _verbatim: String? = Constants.STRING_DEFAULTVAL
	override fun withVerbatim(p: String): kInconsistent {
		setVerbatim(p)
		return this
	}

	override fun getVerbatim(): String? {
		checkLazyLoad()
		return _verbatim
	}

	override fun setVerbatim(iP: String?) {
		checkLazyLoad()
		this.internal_verbatim(iP, true)
	}

	private fun internal_verbatim(value: String?, fireEvents: Boolean = true): Unit {
		if (isReadOnly()) {
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		if (value != this.getVerbatim()) {
			val oldPath = path()
			val kmf_previousVal = _verbatim
			_verbatim = value
			if (!inResolution && fireEvents) {
				fireModelEvent(ModelEvent(
						ActionType.SET,
						ElementAttributeType.ATTRIBUTE,
						Constants.att_verbatim,
						getVerbatim(),
						kmf_previousVal,
						this,
						oldPath
				))
			}
		}
	}

	//Declaration Attribute (KMF)
	private var _generated_KMF_ID: String? = "${this.hashCode()}" + Date().time
	/**
	 * The initial id is the hash code as text followed by the current epoch milliseconds, e.g.
	 * hash 12345 at time 1000 gives "123451000".
	 */
	override fun withGenerated_KMF_ID(p: String): kInconsistent {
		setGenerated_KMF_ID(p)
		return this
	}

	override fun getGenerated_KMF_ID(): String? {
		checkLazyLoad()
		return _generated_KMF_ID
	}

	override fun setGenerated_KMF_ID(iP: String?) {
		checkLazyLoad()
		this.internal_generated_KMF_ID(iP, true)
	}

	private fun internal_generated_KMF_ID(value: String?, fireEvents: Boolean = true): Unit {
		if (isReadOnly()) {
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		if (value != this.getGenerated_KMF_ID()) {
			val oldPath = path()
			// The old key is read before the caches are cleared and the value replaced, so parent
			// and referrers re-index under the key they stored.
			val oldId = internalGetKey()
			// While inResolution is true the caches are kept and no re-index, events or cache
			// cleaning happen; only the field is overwritten.
			if (!inResolution) {
				path_cache = null
				key_cache = null
			}
			val previousParent = eContainer()
			val previousRefNameInParent = getRefInParent()
			val kmf_previousVal = _generated_KMF_ID
			_generated_KMF_ID = value
			if (!inResolution) {
				if (fireEvents) {
					fireModelEvent(ModelEvent(
							ActionType.SET,
							ElementAttributeType.ATTRIBUTE,
							Constants.att_generated_KMF_ID,
							getGenerated_KMF_ID(),
							kmf_previousVal,
							this,
							oldPath
					))
				}
				if (previousParent != null) {
					// This assumes that an element with a container always has a reference name;
					// otherwise the !! throws.
					previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
				}
				advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
				if (fireEvents) {
					fireModelEvent(ModelEvent(
							ActionType.RENEW_INDEX,
							ElementAttributeType.ATTRIBUTE,
							Constants.att_generated_KMF_ID,
							path(),
							null,
							this,
							oldPath
					))
				}
				// visit on this class only calls begin and end on itself, so the cleaner reaches
				// just this element.
				visit(cleanCacheVisitor, true, true, false)
			}
		}
	}

	override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
		checkLazyLoad()
		when (refName) {
			// With as?, a value that is not a String becomes null and clears the attribute rather
			// than failing.
			Constants.att_name -> internal_name(value as? String, fireEvents)
			// The value is turned into text and parsed with toBoolean, so "true" in any case gives
			// true, while null or any other text gives false; this path therefore never stores
			// null.
			Constants.att_confident -> internal_confident("$value".toBoolean(), fireEvents)
			Constants.att_verbatim -> internal_verbatim(value as? String, fireEvents)
			Constants.att_generated_KMF_ID -> internal_generated_KMF_ID(value as? String, fireEvents)
			else -> throw Exception("Can not reflexively ${mutationType} for ${refName} on ${this}")
		}
	}

	/**
	 * The key is the generated id, cached after the first call until the id setter clears it.
	 */
	override fun internalGetKey(): String? {
		if (this.key_cache != null) {
			return key_cache
		} else {
			this.key_cache = getGenerated_KMF_ID()
			return key_cache
		}
	}

	/**
	 * The element has no references to search, so every lookup gives null.
	 */
	override fun findByID(relationName: String, idP: String): KMFContainer? {
		return null
	}

	/**
	 * With no references to follow, the recursion and reference flags have no effect here.
	 */
	override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
		checkLazyLoad()
		visitor.beginVisitElem(this)
		visitor.endVisitElem(this)
	}

	/**
	 * Attributes are reported in a fixed order: verbatim, confident, generated id, then name.
	 */
	override fun visitAttributes(visitor: ModelAttributeVisitor) {
		checkLazyLoad()
		visitor.visit(getVerbatim(), Constants.att_verbatim, this)
		visitor.visit(getConfident(), Constants.att_confident, this)
		visitor.visit(getGenerated_KMF_ID(), Constants.att_generated_KMF_ID, this)
		visitor.visit(getName(), Constants.att_name, this)
	}

	override fun metaClassName(): String {
		return Constants.torsato_kInconsistent

	}

}
