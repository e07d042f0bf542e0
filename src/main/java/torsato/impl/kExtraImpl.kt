/*
 * Implements a persistable model element that holds two text attributes (name, verbatim), two
 * string-list attributes (note, link), four integer attributes (row, rowspan, column, colspan) and
 * a generated identifier. Every property read or write first calls checkLazyLoad. Writes go
 * through a private internal_ setter that rejects read-only elements, ignores values equal to the
 * current one, stores the new value and fires a SET ModelEvent unless resolution is in progress or
 * events are turned off. reflexiveMutator routes writes by attribute name to those same setters,
 * converting strings into lists or ints. Changing the identifier also resets the key and path
 * caches and asks the parent and inbound references to re-index under the new key.
 */
package torsato.impl

import java.util.Date

import torsato.container.KMFContainerPersistenceImpl
import torsato.container.RemoveFromContainerCommand
import torsato.container.cleanCacheVisitor
import torsato.kExtra
import torsato.util.Constants

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.events.ModelEvent
import org.kevoree.modeling.api.persistence.PersistenceKMFFactory
import org.kevoree.modeling.api.time.blob.EntityMeta
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.AttConverter
import org.kevoree.modeling.api.util.ElementAttributeType
import org.kevoree.modeling.api.util.ModelAttributeVisitor
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * The constructor only takes now; every other field starts from the defaults declared below, with
 * no further setup.
 */
class kExtraImpl(override var now: Long) : KMFContainerPersistenceImpl<kExtra>, kExtra {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    /**
     * Maps each referencing element to the names of its references to this one; delete advertises
     * the removal through these entries and then empties the map.
     */
    override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap()
    override var internal_deleteInProgress: Boolean = false
    override var internal_is_deleted: Boolean = false
    override var is_root: Boolean = false
    override var internal_modelElementListeners: MutableList<ModelElementListener>? = null
    override var internal_modelTreeListeners: MutableList<ModelElementListener>? = null
    /**
     * A new instance counts as already resolved; while inResolution is true the setters skip
     * events and leave the caches alone.
     */
    override var isResolved: Boolean = true
    override var inResolution: Boolean = false
    override var originFactory: PersistenceKMFFactory? = null
    override var isDirty: Boolean = false
    override var meta: EntityMeta? = null
    /**
     * key_cache is filled lazily by internalGetKey, and both caches are reset when the identifier
     * changes outside resolution.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null

    /**
     * Text and integer attributes start from shared Constants defaults, while the list attributes
     * start as empty mutable ArrayLists.
     */
    private var _name: String? = Constants.STRING_DEFAULTVAL
    private var _verbatim: String? = Constants.STRING_DEFAULTVAL
    private var _note: List<String>? = ArrayList()
    private var _link: List<String>? = ArrayList()
    private var _row: Int? = Constants.INT_DEFAULTVAL
    private var _rowspan: Int? = Constants.INT_DEFAULTVAL
    private var _column: Int? = Constants.INT_DEFAULTVAL
    private var _colspan: Int? = Constants.INT_DEFAULTVAL
    /**
     * The initial id joins the decimal hashCode and the current epoch milliseconds, e.g. hashCode
     * 12345 at time 1000 gives "123451000"; assigning the backing field directly skips the
     * read-only check and fires no event.
     */
    private var _generated_KMF_ID: String? = "" + hashCode() + Date().getTime()

    //Getters - Setters - Adds

    override fun delete() {
        // deleteInProgress is set before the factory removal and the inbound notification, so code
        // reached from those calls can see a deletion is under way; internal_is_deleted is set
        // only after the optional unset command has run. originFactory!! throws
        // NullPointerException when no factory is attached.
        checkLazyLoad()
        internal_deleteInProgress = true
        originFactory!!.remove(this)
        advertiseInboundRefs(ActionType.REMOVE, this)
        internal_inboundReferences.clear()
        internal_unsetCmd?.run()
        internal_is_deleted = true
    }

    /**
     * Like every with* method, this goes through the public setter, so it gets the lazy load, the
     * read-only check and events, and returns this for chaining.
     */
    override fun withName(p: String): kExtra {
        name = p
        return this
    }

    /**
     * The getter loads before reading the backing field, and the setter loads before delegating,
     * so a caller never sees or overwrites unloaded state.
     */
    override var name: String?
        get() {
            checkLazyLoad()
            return _name
        }
        set(value) {
            checkLazyLoad()
            internal_name(value)

        }

    private fun internal_name(iP: String?, fireEvents: Boolean = true) {
        if (this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // The comparison reads through the getter, and Kotlin == compares by value, so setting an
        // equal string changes nothing and fires no event; oldPath is taken before the write so
        // the event records where the element was.
        if (iP != name) {
            val oldPath = path()
            val kmf_previousVal = _name
            _name = iP
            if (!inResolution && fireEvents) {
                // The event carries the new value, the previous backing value and the path from
                // before the change.
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withVerbatim(p: String): kExtra {
        verbatim = p
        return this
    }

    override var verbatim: String?
        get() {
            checkLazyLoad()
            return _verbatim
        }
        set(value) {
            checkLazyLoad()
            internal_verbatim(value)

        }

    private fun internal_verbatim(iP: String?, fireEvents: Boolean = true) {
        if (this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != verbatim) {
            val oldPath = path()
            val kmf_previousVal = _verbatim
            _verbatim = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_verbatim, verbatim, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withNote(p: List<String>): kExtra {
        note = p
        return this
    }

    override var note: List<String>?
        get() {
            checkLazyLoad()
            return _note
        }
        set(value) {
            checkLazyLoad()
            internal_note(value)

        }

    private fun internal_note(iP: List<String>?, fireEvents: Boolean = true) {
        if (this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // For lists, == compares contents, so an equal new list fires nothing; the list passed in
        // is stored as the same reference, not copied.
        if (iP != note) {
            val oldPath = path()
            val kmf_previousVal = _note
            _note = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_note, note, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withLink(p: List<String>): kExtra {
        link = p
        return this
    }

    override var link: List<String>?
        get() {
            checkLazyLoad()
            return _link
        }
        set(value) {
            checkLazyLoad()
            internal_link(value)

        }

    private fun internal_link(iP: List<String>?, fireEvents: Boolean = true) {
        if (this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != link) {
            val oldPath = path()
            val kmf_previousVal = _link
            _link = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_link, link, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withRow(p: Int): kExtra {
        row = p
        return this
    }

    override var row: Int?
        get() {
            checkLazyLoad()
            return _row
        }
        set(value) {
            checkLazyLoad()
            internal_row(value)

        }

    private fun internal_row(iP: Int?, fireEvents: Boolean = true) {
        if (this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Both sides are nullable Ints compared with ==, so equal numbers count as unchanged
        // whether or not they are the same boxed object.
        if (iP != row) {
            val oldPath = path()
            val kmf_previousVal = _row
            _row = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_row, row, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withRowspan(p: Int): kExtra {
        rowspan = p
        return this
    }

    override var rowspan: Int?
        get() {
            checkLazyLoad()
            return _rowspan
        }
        set(value) {
            checkLazyLoad()
            internal_rowspan(value)

        }

    private fun internal_rowspan(iP: Int?, fireEvents: Boolean = true) {
        if (this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != rowspan) {
            val oldPath = path()
            val kmf_previousVal = _rowspan
            _rowspan = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_rowspan, rowspan, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withColumn(p: Int): kExtra {
        column = p
        return this
    }

    override var column: Int?
        get() {
            checkLazyLoad()
            return _column
        }
        set(value) {
            checkLazyLoad()
            internal_column(value)

        }

    private fun internal_column(iP: Int?, fireEvents: Boolean = true) {
        if (this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != column) {
            val oldPath = path()
            val kmf_previousVal = _column
            _column = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_column, column, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withColspan(p: Int): kExtra {
        colspan = p
        return this
    }

    override var colspan: Int?
        get() {
            checkLazyLoad()
            return _colspan
        }
        set(value) {
            checkLazyLoad()
            internal_colspan(value)

        }

    private fun internal_colspan(iP: Int?, fireEvents: Boolean = true) {
        if (this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != colspan) {
            val oldPath = path()
            val kmf_previousVal = _colspan
            _colspan = iP
            if (!inResolution && fireEvents) {
                fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_colspan, colspan, kmf_previousVal, this, oldPath))
            }
        }
    }

    override fun withGenerated_KMF_ID(p: String): kExtra {
        generated_KMF_ID = p
        return this
    }

    override var generated_KMF_ID: String?
        get() {
            checkLazyLoad()
            return _generated_KMF_ID
        }
        set(value) {
            checkLazyLoad()
            internal_generated_KMF_ID(value)

        }

    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        if (this.isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != generated_KMF_ID) {
            val oldPath = path()
            // internalGetKey still returns the cached or current id here, so oldId is the key from
            // before the change.
            val oldId = internalGetKey()
            if (!inResolution) {
                // Clearing the caches outside resolution makes the next internalGetKey and path
                // calls rebuild them from the new id.
                path_cache = null
                key_cache = null
            }
            // Parent and reference name are captured before the id changes so the parent can be
            // told which old key to re-index.
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()
            val kmf_previousVal = _generated_KMF_ID
            _generated_KMF_ID = iP
            if (!inResolution) {
                if (fireEvents) {
                    fireModelEvent(ModelEvent(ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal, this, oldPath))
                }
                if (previousParent != null) {
                    // With a parent present, the !! throws if no reference name is recorded; the
                    // parent re-indexes the entry stored under oldId, without opposite updates or
                    // events.
                    previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
                }
                advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
                if (fireEvents) {
                    // The second event reports RENEW_INDEX with the new path as its value and the
                    // old path, carrying no previous value.
                    fireModelEvent(ModelEvent(ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null, this, oldPath))
                }
                // Because visit covers only this element, cleanCacheVisitor sees just this
                // instance.
                visit(cleanCacheVisitor, true, true, false)
            }
        }
    }

    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        if (Constants.att_name == refName) {
            // as? turns any non-String value into null, so a value of another type clears name
            // instead of throwing.
            internal_name(value as? String, fireEvents)
        } else if (Constants.att_verbatim == refName) {
            internal_verbatim(value as? String, fireEvents)
        } else if (Constants.att_note == refName) {
            // Only a java.util.ArrayList is taken as a list; a String is split by
            // AttConverter.convAttFlat and its parts are copied into a new ArrayList; any other
            // type, including null, leaves note untouched.
            if (value is java.util.ArrayList<*>) {
                internal_note(value as List<String>, fireEvents)
            } else if (value is String) {
                val splitted = AttConverter.convAttFlat(value)
                val tempArrayValues = ArrayList<String>()
                splitted.forEach {
                    tempArrayValues.add(it)
                }
                internal_note(tempArrayValues, fireEvents)
            }
        } else if (Constants.att_link == refName) {
            if (value is java.util.ArrayList<*>) {
                internal_link(value as List<String>, fireEvents)
            } else if (value is String) {
                val splitted = AttConverter.convAttFlat(value)
                val tempArrayValues = ArrayList<String>()
                splitted.forEach {
                    tempArrayValues.add(it)
                }
                internal_link(tempArrayValues, fireEvents)
            }
        } else if (Constants.att_row == refName) {
            // Parsing via toString accepts an Int or a numeric string, e.g. "3" gives 3, but 3.0
            // becomes "3.0" and null becomes "null", and both throw NumberFormatException.
            internal_row(value.toString().toInt(), fireEvents)
        } else if (Constants.att_rowspan == refName) {
            internal_rowspan(value.toString().toInt(), fireEvents)
        } else if (Constants.att_column == refName) {
            internal_column(value.toString().toInt(), fireEvents)
        } else if (Constants.att_colspan == refName) {
            internal_colspan(value.toString().toInt(), fireEvents)
        } else if (Constants.att_generated_KMF_ID == refName) {
            internal_generated_KMF_ID(value as? String, fireEvents)
        } else {
            // An unknown attribute name is an error; the message names the action, the attribute
            // and this element.
            throw Exception("Can not reflexively " + mutationType + " for " + refName + " on " + this.toString())
        }
    }

    /**
     * The key is the id, cached on first use: with id "a" the first call stores "a", and after the
     * id is set to "b" the cache is cleared, so the next call stores "b".
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = generated_KMF_ID
        return key_cache
    }

    /**
     * The when has only an else branch, so every lookup returns null whatever relation or id is
     * given.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when (relationName) {
            else -> return null
        }
    }

    /**
     * The recursion and reference flags are ignored, so the visitor gets exactly one begin and one
     * end call, both for this element.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    /**
     * The attributes are visited in this fixed order, each read through its getter, so each read
     * triggers checkLazyLoad again.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()
        visitor.visit(verbatim, Constants.att_verbatim, this)
        visitor.visit(colspan, Constants.att_colspan, this)
        visitor.visit(generated_KMF_ID, Constants.att_generated_KMF_ID, this)
        visitor.visit(link, Constants.att_link, this)
        visitor.visit(name, Constants.att_name, this)
        visitor.visit(column, Constants.att_column, this)
        visitor.visit(rowspan, Constants.att_rowspan, this)
        visitor.visit(row, Constants.att_row, this)
        visitor.visit(note, Constants.att_note, this)
    }

    /**
     * The returned constant is the meta-class name used to identify this element's type.
     */
    override fun metaClassName(): String {
        return Constants.torsato_kExtra
    }
}
