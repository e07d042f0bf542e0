/*
 * A persistable model element holding a name, a confident flag, a verbatim text, a generated ID
 * and a single non-contained reference to a kVariabilityConcept. Every getter calls checkLazyLoad
 * first. Every setter goes through a private internal_ method that skips unchanged values and
 * fires a SET ModelEvent unless the element is in resolution. reflexiveMutator dispatches to the
 * same internal_ methods by attribute or reference name, so generic model tooling and the typed
 * setters share one path. The key that parents and referencing elements use is the generated ID,
 * cached in key_cache; changing the ID clears the caches and re-indexes the element in its
 * container and in its referencing elements.
 */
package torsato.impl

import java.util.Date
import java.util.HashMap

import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kVariabilityConcept
import torsato.kVariabilityConceptRef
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
 * The constructor argument becomes the initial value of now; all other state starts from the field
 * initialisers below.
 */
class kVariabilityConceptRefImpl(_now_param : Long) : KMFContainerPersistenceImpl<kVariabilityConceptRef>, kVariabilityConceptRef {
    //clean cache
    override var path_cache: String? = null
    /**
     * Holds the generated ID once internalGetKey has read it; internal_generated_KMF_ID resets it
     * to null (outside resolution) so the next lookup rereads the new ID.
     */
    override var key_cache: String? = null

    //constructor now
    override var now = _now_param

    // META Containment fake management to detect unset
    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null

    override var internal_readOnlyElem = false
    override var internal_recursive_readOnlyElem = false


    /**
     * Maps each element that points at this one to the reference names it uses; delete advertises
     * REMOVE through the inbound references and then empties this map.
     */
    override var internal_inboundReferences: java.util.HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
    override var internal_deleteInProgress = false
    override var internal_is_deleted = false
    override var is_root = false
    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null


    override var isResolved: Boolean = true
    /**
     * While true, attribute setters change values without firing events, and an ID change also
     * skips cache clearing and re-indexing.
     */
    override var inResolution: Boolean = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty: Boolean = false
    override var meta: EntityMeta? = null

    /**
     * Attributes start from the shared defaults in Constants, not from null.
     */
    private var _name: String? = Constants.STRING_DEFAULTVAL
    override fun getName(): String? {
        // The lazy load runs before the field is read, so an unresolved element returns its loaded
        // value rather than the default.
        checkLazyLoad()
        return _name;
    }

    override fun setName(iP: String?) {
        checkLazyLoad()
        internal_name(iP, true)
    }


    private var _confident: Boolean? = Constants.BOOLEAN_DEFAULTVAL
    override fun getConfident(): Boolean? {
        checkLazyLoad()
        return _confident;
    }

    override fun setConfident(iP: Boolean?) {
        checkLazyLoad()
        internal_confident(iP, true)
    }


    private var _verbatim: String? = Constants.STRING_DEFAULTVAL
    override fun getVerbatim(): String? {
        checkLazyLoad()
        return _verbatim;
    }

    override fun setVerbatim(iP: String?) {
        checkLazyLoad()
        internal_verbatim(iP, true)
    }


    /**
     * The default ID is the decimal hash code followed by the current epoch milliseconds, e.g.
     * hash 12345 at time 1000 gives "123451000".
     */
    private var _generated_KMF_ID: String? = java.lang.Integer.toString(this.hashCode()) + Date().time
    override fun getGenerated_KMF_ID(): String? {
        checkLazyLoad()
        return _generated_KMF_ID;
    }

    override fun setGenerated_KMF_ID(iP: String?) {
        checkLazyLoad()
        internal_generated_KMF_ID(iP, true)
    }

    private var _concept: kVariabilityConcept? = null
    override fun getConcept(): kVariabilityConcept? {
        checkLazyLoad()
        return _concept
    }

    override fun setConcept(conceptP: kVariabilityConcept?) {
        // The read-only check sits here because internal_concept performs none; attribute setters
        // check inside their internal_ methods instead.
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        internal_concept(conceptP, true, true)
    }


    override fun delete() {
        checkLazyLoad()
        // Steps run in a fixed order: flag deletion, remove from the factory, advertise REMOVE to
        // referencing elements, drop the inbound map, detach via the stored unset command, then
        // mark deleted.
        this.internal_deleteInProgress = true
        //field attribute
        originFactory!!.remove(this)
        //clean inbounds
        advertiseInboundRefs(ActionType.REMOVE, this)
        internal_inboundReferences.clear()
        // The unset command runs only when one has been stored.
        if (internal_unsetCmd != null) {
            internal_unsetCmd!!.run()
        }
        internal_is_deleted = true
    }

    override fun withName(p: String): kVariabilityConceptRef {
        setName(p);
        return this
    }

    private fun internal_name(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        // The comparison uses getName(), so setting "a" over an existing "a" changes nothing and
        // fires no event.
        if (iP != getName()) {
            // The path is captured before the value changes so the event reports where the element
            // was.
            var oldPath = path()
            var kmf_previousVal = _name
            _name = iP
            // The event carries the new value read back through the getter and the previous value
            // kept above.
            if (!inResolution && fireEvents) fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, getName(), kmf_previousVal, this, oldPath))
        }
    }

    override fun withConfident(p: Boolean): kVariabilityConceptRef {
        setConfident(p);
        return this
    }

    private fun internal_confident(iP: Boolean?, fireEvents: Boolean = true) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (iP != getConfident()) {
            var oldPath = path()
            var kmf_previousVal = _confident
            _confident = iP
            if (!inResolution && fireEvents) fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_confident, getConfident(), kmf_previousVal, this, oldPath))
        }
    }

    override fun withVerbatim(p: String): kVariabilityConceptRef {
        setVerbatim(p);
        return this
    }

    private fun internal_verbatim(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (iP != getVerbatim()) {
            var oldPath = path()
            var kmf_previousVal = _verbatim
            _verbatim = iP
            if (!inResolution && fireEvents) fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_verbatim, getVerbatim(), kmf_previousVal, this, oldPath))
        }
    }

    override fun withGenerated_KMF_ID(p: String): kVariabilityConceptRef {
        setGenerated_KMF_ID(p);
        return this
    }

    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (iP != getGenerated_KMF_ID()) {
            // The old path and old key must be taken before the ID changes, because both derive
            // from caches that are cleared next.
            var oldPath = path()
            //Path update
            var oldId = internalGetKey()
            if (!inResolution) {
                //Change ID management
                path_cache = null
                key_cache = null
            }
            // The parent and reference name are read before the write so the parent can be told
            // which old entry to re-index.
            var previousParent = eContainer();
            var previousRefNameInParent = this.getRefInParent();
            var kmf_previousVal = _generated_KMF_ID
            _generated_KMF_ID = iP;
            //ID update
            if (!inResolution) {
                if (fireEvents) fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, getGenerated_KMF_ID(), kmf_previousVal, this, oldPath))
                if (previousParent != null) {
                    // The parent re-files this element from oldId under its new key; the reference
                    // name is assumed non-null whenever a parent exists.
                    previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
                }
                // Elements that point at this one are asked to re-index it from oldId as well.
                advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
                // This second event carries the new path as its value alongside the old path.
                if (fireEvents) fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null, this, oldPath))
                // With nonContainedReference false, this class's visit reaches only this element
                // itself, since it declares no contained references.
                visit(cleanCacheVisitor, true, true, false);
            }
        }
    }

    fun internal_concept(conceptP: kVariabilityConcept?, setOpposite: Boolean, fireEvents: Boolean) {
        // Loads the element first so _concept compares against the loaded target, not an
        // unresolved null.
        checkLazyLoad()
        // The inbound link is added on a non-null new target and removed from the old target.
        if (_concept != conceptP) {
            val kmf_previousVal = _concept
            if (conceptP != null) {
                (conceptP as KMFContainerPersistenceImpl<*>).addInboundReference(this, Constants.ref_concept)
            }
            if (_concept != null) {
                (_concept as KMFContainerPersistenceImpl<*>).removeInboundReference(this, Constants.ref_concept)
            }
            _concept = conceptP
            // The event path is taken after the change, unlike the attribute setters which report
            // the old path.
            if (fireEvents) fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_concept, conceptP, kmf_previousVal, this, path()))
        }
    }

    override fun withConcept(ref: kVariabilityConcept): kVariabilityConceptRef {
        setConcept(ref); return this
    }


    /**
     * Dispatches by attribute or reference name; any other name throws, naming the mutation type,
     * the name and this element.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()

        when (refName) {
            // A non-String value becomes null through the safe cast instead of throwing.
            Constants.att_name ->
                internal_name(value as? String, fireEvents)
            Constants.att_confident ->
                internal_confident(value.toString().toBoolean(), fireEvents)
            Constants.att_verbatim ->
                internal_verbatim(value as? String, fireEvents)
            Constants.att_generated_KMF_ID ->
                internal_generated_KMF_ID(value as? String, fireEvents)
            Constants.ref_concept -> {
                when (mutationType) {
                    ActionType.SET -> internal_concept(value as? kVariabilityConcept, setOpposite, fireEvents)
                    // REMOVE clears the reference whatever value is passed.
                    ActionType.REMOVE -> internal_concept(null, setOpposite, fireEvents)
                    ActionType.ADD -> internal_concept(value as? kVariabilityConcept, setOpposite, fireEvents)
                    // There is nothing to re-index for a single-valued reference held directly in
                    // _concept.
                    ActionType.RENEW_INDEX -> {
                    }
                    else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                }
            }
            else -> throw Exception("Can not reflexively $mutationType for $refName on $this")
        }

    }

    /**
     * When the generated ID is null, the cache stays null and every call reads the ID again.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = this.getGenerated_KMF_ID()
        return key_cache
    }

    /**
     * Only the concept reference is searchable; it matches only when the held concept's key equals
     * idP, and every other relation name yields null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when (relationName) {
            Constants.ref_concept -> {
                val objFound = getConcept()
                if (objFound != null && objFound.internalGetKey() == idP) {
                    return objFound
                }
                return null
            }
            else -> return null
        }
    }


    /**
     * The concept is offered only when non-contained references are requested and beginVisitRef
     * accepts it; endVisitRef is called either way.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()
        visitor.beginVisitElem(this)
        if (nonContainedReference) {
            if (visitor.beginVisitRef(Constants.ref_concept, Constants.torsato_kVariabilityConcept)) {
                internal_visit(visitor, getConcept(), recursive, containedReference, nonContainedReference, Constants.ref_concept)
            }
            visitor.endVisitRef(Constants.ref_concept)
        }
        visitor.endVisitElem(this)
    }

    /**
     * Attributes are reported in the order verbatim, confident, generated ID, name, each read
     * through its lazy-loading getter.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()
        visitor.visit(getVerbatim(), Constants.att_verbatim, this)
        visitor.visit(getConfident(), Constants.att_confident, this)
        visitor.visit(getGenerated_KMF_ID(), Constants.att_generated_KMF_ID, this)
        visitor.visit(getName(), Constants.att_name, this)
    }

    /**
     * Returns the metaclass name constant from Constants.
     */
    override fun metaClassName(): String {
        return Constants.torsato_kVariabilityConceptRef
    }


}
