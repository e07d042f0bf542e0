/*
 * Implements a persistent model element with five attributes: name, confident, verbatim,
 * generated_KMF_ID and value. Each public getter and setter first calls checkLazyLoad. Each setter
 * then goes through its private internal_ method, which refuses writes on read-only elements,
 * ignores unchanged values, stores the new value and fires a SET ModelEvent unless inResolution is
 * set or events are suppressed. reflexiveMutator sends name-keyed writes down the same internal_
 * paths. Changing generated_KMF_ID also changes the element's key, so that path clears caches and
 * has the parent and inbound referrers re-index.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap
import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kDouble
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

class kDoubleImpl(override var now: Long) : KMFContainerPersistenceImpl<kDouble>, kDouble {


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
    override var isResolved: Boolean = true
    override var inResolution: Boolean = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty: Boolean = false
    override var meta: EntityMeta? = null
    /**
     * key_cache is filled lazily by internalGetKey. Both caches are cleared when generated_KMF_ID
     * changes outside resolution.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null

    /**
     * Attributes start from the shared defaults in Constants until they are set or loaded.
     */
    private var _name: String? = Constants.STRING_DEFAULTVAL
    override var name: String?
        get() {
            checkLazyLoad()
            return _name
        }
        set(newValue) {
            checkLazyLoad()
            internal_name(newValue, true)
        }

    private var _confident: Boolean? = Constants.BOOLEAN_DEFAULTVAL
    override var confident: Boolean?
        get() {
            checkLazyLoad()
            return _confident
        }
        set(newValue) {
            checkLazyLoad()
            internal_confident(newValue, true)
        }

    private var _verbatim: String? = Constants.STRING_DEFAULTVAL
    override var verbatim: String?
        get() {
            checkLazyLoad()
            return _verbatim
        }
        set(newValue) {
            checkLazyLoad()
            internal_verbatim(newValue, true)
        }

    /**
     * The leading "" turns both additions into string concatenation instead of arithmetic. For
     * example, hashCode 42 and time 1700 give "421700".
     */
    private var _generated_KMF_ID: String? = "" + hashCode() + (Date().time)
    override var generated_KMF_ID: String?
        get() {
            checkLazyLoad()
            return _generated_KMF_ID
        }
        set(newValue) {
            checkLazyLoad()
            internal_generated_KMF_ID(newValue, true)
        }

    private var _value: Double? = Constants.DOUBLE_DEFAULTVAL
    override var value: Double?
        get() {
            checkLazyLoad()
            return _value
        }
        set(newValue) {
            checkLazyLoad()
            internal_value(newValue, true)
        }


    /**
     * The order matters. The element leaves the factory first. Inbound referrers are told about
     * the REMOVE before the map is cleared, because clearing first would leave no one to notify.
     * The unset command then detaches it from its container. The !! throws if no factory was set.
     */
    override fun delete() {
        checkLazyLoad()
        internal_deleteInProgress = true

        originFactory!!.remove(this)

        //notify inbound references are deleted for me
        advertiseInboundRefs(ActionType.REMOVE, this)
        //remove inboundReferences
        internal_inboundReferences.clear()

        if (internal_unsetCmd != null) {
            val cmd = internal_unsetCmd
            cmd!!.run()
        }
        internal_is_deleted = true
    }


    /**
     * Goes through the public setter, so lazy loading, the read-only check and events all apply.
     * It returns this for chaining.
     */
    override fun withName(p: String): kDouble {
        name = p
        return this
    }

    private fun internal_name(newValue: String?, fireEvents : Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // The comparison reads through the getter. Setting the same value, including null over
        // null, returns without storing or firing.
        if (newValue != name) {
            // The path is taken before the change, so the event reports where the element was.
            val oldPath = this.path()

            val kmf_previousVal = this._name

            this._name = newValue

            // While inResolution, values are stored silently.
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal, this, oldPath))
            }

        }
    }

    override fun withConfident(p: Boolean): kDouble {
        confident = p
        return this
    }

    private fun internal_confident(newValue: Boolean?, fireEvents : Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (newValue != confident) {
            val oldPath = this.path()

            val kmf_previousVal = this._confident

            this._confident = newValue

            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_confident, confident, kmf_previousVal, this, oldPath))
            }

        }
    }

    override fun withVerbatim(p: String): kDouble {
        verbatim = p
        return this
    }

    private fun internal_verbatim(newValue: String?, fireEvents : Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (newValue != verbatim) {
            val oldPath = this.path()

            val kmf_previousVal = this._verbatim

            this._verbatim = newValue

            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_verbatim, verbatim, kmf_previousVal, this, oldPath))
            }

        }
    }

    override fun withGenerated_KMF_ID(p: String): kDouble {
        generated_KMF_ID = p
        return this
    }

    private fun internal_generated_KMF_ID(newValue: String?, fireEvents : Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (newValue != generated_KMF_ID) {
            val oldPath = this.path()

            // The old key is read before anything changes, so the parent and referrers can find
            // their entries under it.
            val oldId = this.internalGetKey()

            // During resolution the caches are kept and none of the re-indexing below runs.
            if (!inResolution) {
                this.path_cache = null
                this.key_cache = null
            }

            // Parent and reference name are captured now for the RENEW_INDEX call below.
            val previousParent = this.eContainer()
            val previousRefNameInParent = this.getRefInParent()

            val kmf_previousVal = this._generated_KMF_ID

            this._generated_KMF_ID = newValue

            if (!inResolution) {

                if (fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal, this, oldPath))
                }

                if (previousParent != null) {
                    // The parent re-indexes this child, found by its old key. The !! throws if a
                    // parent exists without a reference name.
                    previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
                }
                advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)

                if (fireEvents) {
                    // This second event carries the new path as its value and has no previous
                    // value.
                    fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, this.path(), null, this, oldPath))
                }
                // visit on this element touches only itself, so only its own caches are swept.
                this.visit(cleanCacheVisitor, true, true, false)

            }

        }
    }

    override fun withValue(p: Double): kDouble {
        value = p
        return this
    }

    private fun internal_value(newValue: Double?, fireEvents : Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // As with the other attributes, an equal value skips both the store and the event.
        if (newValue != value) {
            val oldPath = this.path()

            val kmf_previousVal = this._value

            this._value = newValue

            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_value, value, kmf_previousVal, this, oldPath))
            }

        }
    }


    /**
     * mutationType appears only in the error message, and setOpposite is not used. Every branch
     * lands in an internal_ setter, so the read-only check and the event rules match the typed
     * setters.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        when (refName) {
            Constants.att_name -> internal_name(value as? String, fireEvents)

            // Any value whose text is "true" in any letter case becomes true. Anything else,
            // including null (text "null"), becomes false.
            Constants.att_confident -> internal_confident(value.toString().toBoolean(), fireEvents)

            // String attributes use a safe cast, so a non-String value is stored as null.
            Constants.att_verbatim -> internal_verbatim(value as? String, fireEvents)

            Constants.att_generated_KMF_ID -> internal_generated_KMF_ID(value as? String, fireEvents)

            // For example, 3.5 or "3.5" becomes 3.5. Null or non-numeric text throws
            // NumberFormatException.
            Constants.att_value -> internal_value(value.toString().toDouble(), fireEvents)


            else -> {
                // Unknown names fail loudly instead of being ignored.
                throw Exception("Can not reflexively $mutationType for $refName on $this")
            }
        }
    }

    /**
     * The key is simply generated_KMF_ID, cached after the first call. If the ID is null, nothing
     * is cached and it is read again on each call.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = generated_KMF_ID
        return key_cache
    }

    /**
     * The element has no relations, so every lookup returns null.
     */
    override fun findByID(relationName: String, idP: String): org.kevoree.modeling.api.KMFContainer? {
        when (relationName) {
            else -> return null
        }
    }


    /**
     * Without references there is nothing to recurse into, so the three flags have no effect.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    /**
     * Attributes are visited in a fixed order, each read through its lazy-loading getter.
     */
    override fun visitAttributes(visitor : ModelAttributeVisitor) {
        checkLazyLoad()
        visitor.visit(verbatim,Constants.att_verbatim,this)
        visitor.visit(confident,Constants.att_confident,this)
        visitor.visit(generated_KMF_ID,Constants.att_generated_KMF_ID,this)
        visitor.visit(name,Constants.att_name,this)
        visitor.visit(value,Constants.att_value,this)
    }
    /**
     * The class name comes from Constants, not from the runtime class.
     */
    override fun metaClassName(): String {
        return Constants.torsato_kDouble
    }


}
