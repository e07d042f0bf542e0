package torsato.container

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.TimeTransaction
import org.kevoree.modeling.api.TimedContainer
import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.events.ModelEvent
import org.kevoree.modeling.api.persistence.KMFContainerProxy
import org.kevoree.modeling.api.time.TimeTree
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.AttConverter
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * The bodies every model element shares: containment and paths, events, inbound references,
 * visiting, read-only state, lookup, comparison, queries, and its versions at other time points
 * with lazy loading. Each element class holds the state declared here.
 */
interface KMFContainerPersistenceImpl<A> : KMFContainerProxy, TimedContainer<A> {

    var internal_eContainer: KMFContainer?
    var internal_containmentRefName: String?
    var internal_unsetCmd: RemoveFromContainerCommand?
    var internal_readOnlyElem: Boolean
    var internal_recursive_readOnlyElem: Boolean
    /**
     * Each element that references this one, with the names of the references that hold it.
     */
    var internal_inboundReferences: HashMap<KMFContainer, Set<String>>
    var internal_deleteInProgress: Boolean
    var internal_is_deleted: Boolean
    var is_root: Boolean
    var internal_modelElementListeners: MutableList<ModelElementListener>?
    var internal_modelTreeListeners: MutableList<ModelElementListener>?
    var path_cache: String?
    var key_cache: String?

    // Containment and paths

    fun setEContainer(container: KMFContainer?, unsetCmd: RemoveFromContainerCommand?, refNameInParent: String?) {
        internal_eContainer = container
        internal_unsetCmd = unsetCmd
        internal_containmentRefName = refNameInParent
        path_cache = null
    }

    override fun eContainer(): KMFContainer? {
        checkLazyLoad()
        return internal_eContainer
    }

    override fun getRefInParent(): String? {
        checkLazyLoad()
        return internal_containmentRefName
    }

    override fun isRoot(): Boolean {
        checkLazyLoad()
        return is_root
    }

    override fun isDeleted(): Boolean {
        return internal_is_deleted
    }

    /**
     * "/" for the root, parentPath/refName[key] below it, "" for an element outside any tree. An
     * element not loaded yet answers the path it was looked up by.
     */
    override fun path(): String {
        val cached = path_cache
        if (cached != null) {
            return cached
        }
        checkLazyLoad()
        val container = eContainer()
        val computed = if (is_root) "/" else if (container == null) "" else childPath(container.path(), getRefInParent(), internalGetKey())
        path_cache = computed
        return computed
    }

    private fun childPath(parentPath: String, refName: String?, key: String?): String {
        return when (parentPath) {
            "" -> ""
            "/" -> "/$refName[$key]"
            else -> "$parentPath/$refName[$key]"
        }
    }

    override fun relativeLookupFrom(base: KMFContainer, relationInParent: String, key: String): KMFContainer? {
        return originFactory?.lookup(childPath(base.path(), relationInParent, key))
    }

    // Events

    override fun addModelElementListener(lst: ModelElementListener) {
        if (internal_modelElementListeners == null) {
            internal_modelElementListeners = ArrayList()
        }
        internal_modelElementListeners!!.add(lst)
    }

    override fun removeModelElementListener(lst: ModelElementListener) {
        internal_modelElementListeners?.remove(lst)
    }

    override fun removeAllModelElementListeners() {
        internal_modelElementListeners = null
    }

    override fun addModelTreeListener(lst: ModelElementListener) {
        if (internal_modelTreeListeners == null) {
            internal_modelTreeListeners = ArrayList()
        }
        internal_modelTreeListeners!!.add(lst)
    }

    override fun removeModelTreeListener(lst: ModelElementListener) {
        internal_modelTreeListeners?.remove(lst)
    }

    override fun removeAllModelTreeListeners() {
        internal_modelTreeListeners = null
    }

    /**
     * To this element's listeners, then to the tree listeners of this element and its containers.
     */
    fun fireModelEvent(evt: ModelEvent) {
        internal_modelElementListeners?.forEach { it.elementChanged(evt) }
        fireModelEventOnTree(evt)
    }

    fun fireModelEventOnTree(evt: ModelEvent) {
        internal_modelTreeListeners?.forEach { it.elementChanged(evt) }
        (eContainer() as KMFContainerPersistenceImpl<*>?)?.fireModelEventOnTree(evt)
    }

    // Inbound references

    fun addInboundReference(path: KMFContainer, refName: String) {
        internal_inboundReferences[path] = internal_inboundReferences[path].orEmpty() + refName
    }

    fun removeInboundReference(path: KMFContainer, refName: String) {
        val remaining = internal_inboundReferences[path].orEmpty() - refName
        if (remaining.isEmpty()) {
            internal_inboundReferences.remove(path)
        } else {
            internal_inboundReferences[path] = remaining
        }
    }

    /**
     * Tells every referrer, through each reference that holds this element: RENEW_INDEX with the
     * old key re-indexes this element there, REMOVE takes it out, opposites and events included.
     * The referrers change the map while they are told, so a copy is walked.
     */
    fun advertiseInboundRefs(action: ActionType, value: Any?) {
        val notify = action == ActionType.REMOVE
        for ((referrer, refNames) in HashMap(internal_inboundReferences)) {
            for (refName in refNames) {
                referrer.reflexiveMutator(action, refName, value, notify, notify)
            }
        }
    }

    // Visiting

    /**
     * Hands one element of the reference refName to the visitor, then visits it when recursive. A
     * deep walk skips what it already reached.
     */
    fun internal_visit(visitor: ModelVisitor, internalElem: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
        if (internalElem == null) {
            return
        }
        val visited = visitor.alreadyVisited
        if (visited != null && !visited.add(internalElem)) {
            return
        }
        visitor.visit(internalElem, refName, this)
        if (recursive) {
            internalElem.visit(visitor, recursive, containedReference, nonContainedReference)
        }
    }

    override fun visitContained(visitor: ModelVisitor) {
        visit(visitor, false, true, false)
    }

    override fun visitNotContained(visitor: ModelVisitor) {
        visit(visitor, false, false, true)
    }

    override fun visitReferences(visitor: ModelVisitor) {
        visit(visitor, false, true, true)
    }

    override fun deepVisitContained(visitor: ModelVisitor) {
        deepVisit(visitor, true, false)
    }

    override fun deepVisitNotContained(visitor: ModelVisitor) {
        deepVisit(visitor, false, true)
    }

    override fun deepVisitReferences(visitor: ModelVisitor) {
        deepVisit(visitor, true, true)
    }

    private fun deepVisit(visitor: ModelVisitor, containedReference: Boolean, nonContainedReference: Boolean) {
        visitor.alreadyVisited = hashSetOf<KMFContainer>(this)
        visit(visitor, true, containedReference, nonContainedReference)
        visitor.alreadyVisited = null
    }

    // Read-only

    fun setInternalReadOnly() {
        internal_readOnlyElem = true
    }

    fun setInternalRecursiveReadOnly() {
        internal_recursive_readOnlyElem = true
        setInternalReadOnly()
    }

    override fun isReadOnly(): Boolean {
        return internal_readOnlyElem
    }

    override fun isRecursiveReadOnly(): Boolean {
        return internal_recursive_readOnlyElem
    }

    /**
     * Makes this element and everything it contains, deeply, read-only.
     */
    override fun setRecursiveReadOnly() {
        deepVisitContained(object : ModelVisitor() {
            override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
                (elem as KMFContainerPersistenceImpl<*>).setInternalRecursiveReadOnly()
            }
        })
        setInternalRecursiveReadOnly()
    }

    // Lookup and queries

    /**
     * Follows steps relation[key] joined by '/', from this element.
     */
    override fun findByPath(query: String): KMFContainer? {
        var current: KMFContainer? = this
        for (step in query.removePrefix("/").split('/')) {
            val open = step.indexOf('[')
            if (open < 0 || !step.endsWith("]")) {
                return null
            }
            current = current?.findByID(step.substring(0, open), step.substring(open + 1, step.length - 1))
        }
        return current
    }

    /**
     * Every element that steps relation[filter] joined by '/' reach from this element, where the
     * filter is a key, '*', or attribute=value.
     */
    override fun select(query: String): List<KMFContainer> {
        var selected: List<KMFContainer> = listOf(this)
        for (step in query.removePrefix("/").split('/')) {
            val refName = step.substringBefore('[')
            val filter = step.substringAfter('[', "*").removeSuffix("]")
            selected = selected.flatMap { referencesOf(it, true, true) }
                .filter { (name, target) ->
                    name == refName && when {
                        filter == "*" -> true
                        '=' in filter -> AttConverter.convFlatAtt(attributesOf(target)[filter.substringBefore('=')]) == filter.substringAfter('=')
                        else -> target.internalGetKey() == filter
                    }
                }
                .map { it.second }
                .distinct()
        }
        return selected
    }

    // Comparison

    override fun modelEquals(similarObj: KMFContainer?): Boolean {
        return similarObj != null && metaClassName() == similarObj.metaClassName() && attributesOf(this) == attributesOf(similarObj)
    }

    /**
     * Also the same references, and contained elements deeply equal.
     */
    override fun deepModelEquals(similarObj: KMFContainer?): Boolean {
        if (!modelEquals(similarObj)) {
            return false
        }
        val theirs = keyed(referencesOf(similarObj!!, true, true))
        if (keyed(referencesOf(this, true, true)).keys != theirs.keys) {
            return false
        }
        return keyed(referencesOf(this, true, false)).all { (key, child) -> child.deepModelEquals(theirs[key]) }
    }

    /**
     * A SET trace per attribute, its value as flat text, and an ADD trace per reference target.
     */
    override fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace> {
        val traces = ArrayList<ModelTrace>()
        if (attributes) {
            for ((name, value) in attributesOf(this)) {
                traces.add(ModelTrace(ActionType.SET, path(), name, null, AttConverter.convFlatAtt(value)))
            }
        }
        if (references) {
            for ((refName, target) in referencesOf(this, true, true)) {
                traces.add(ModelTrace(ActionType.ADD, path(), refName, target.path(), null))
            }
        }
        return traces
    }

    /**
     * The traces that turn this element into similarObj: the attributes it sets otherwise, the
     * targets it adds and, unless isMerge, those it removes. With isInter, the attributes and
     * targets both share instead.
     */
    override fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace> {
        val traces = ArrayList<ModelTrace>()
        if (similarObj == null) {
            return traces
        }
        if (!onlyReferences) {
            val mine = attributesOf(this)
            for ((name, value) in attributesOf(similarObj)) {
                if ((mine.containsKey(name) && mine[name] == value) == isInter) {
                    traces.add(ModelTrace(ActionType.SET, path(), name, null, AttConverter.convFlatAtt(value)))
                }
            }
        }
        if (!onlyAttributes) {
            val mine = keyed(referencesOf(this, true, true))
            val theirs = keyed(referencesOf(similarObj, true, true))
            for ((key, target) in theirs) {
                if (mine.containsKey(key) == isInter) {
                    traces.add(ModelTrace(ActionType.ADD, path(), key.substringBefore('['), target.path(), null))
                }
            }
            if (!isInter && !isMerge) {
                for ((key, target) in mine) {
                    if (!theirs.containsKey(key)) {
                        traces.add(ModelTrace(ActionType.REMOVE, path(), key.substringBefore('['), target.path(), null))
                    }
                }
            }
        }
        return traces
    }

    private fun attributesOf(element: KMFContainer): Map<String, Any?> {
        val attributes = LinkedHashMap<String, Any?>()
        element.visitAttributes { value, name, _ -> attributes[name] = value }
        return attributes
    }

    /**
     * Each target of element's references, with the name of the reference that holds it.
     */
    private fun referencesOf(element: KMFContainer, containedReference: Boolean, nonContainedReference: Boolean): List<Pair<String, KMFContainer>> {
        val references = ArrayList<Pair<String, KMFContainer>>()
        element.visit(object : ModelVisitor() {
            override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
                references.add(refNameInParent to elem)
            }
        }, false, containedReference, nonContainedReference)
        return references
    }

    private fun keyed(references: List<Pair<String, KMFContainer>>): Map<String, KMFContainer> {
        return references.associate { (refName, target) -> "$refName[${target.internalGetKey()}]" to target }
    }

    // Time points

    override fun getOriginTransaction(): TimeTransaction {
        return originFactory!!.getOriginTransaction()
    }

    override fun timeTree(): TimeTree {
        return getOriginTransaction().timeTree(path())
    }

    override fun jump(time: Long): A? {
        return timeTree().resolve(time)?.let { versionAt(it) }
    }

    override fun previous(): A? {
        return timeTree().previous(now)?.let { versionAt(it) }
    }

    override fun next(): A? {
        return timeTree().next(now)?.let { versionAt(it) }
    }

    override fun first(): A? {
        return timeTree().first()?.let { versionAt(it) }
    }

    override fun last(): A? {
        return timeTree().last()?.let { versionAt(it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun versionAt(time: Long): A? {
        return getOriginTransaction().time(time).lookup(path()) as A?
    }

    override fun setOriginPath(path: String) {
        path_cache = path
    }

    /**
     * An element looked up at a time point with no version of its own loads the state of the
     * latest earlier version on first use: its attributes, then its references, each target taken
     * at this time point where it has a path. Nothing fires and no cache is cleared meanwhile. A
     * null attribute keeps its default, as the reflexive path reads numbers from text.
     */
    override fun checkLazyLoad() {
        if (isResolved) {
            return
        }
        isResolved = true
        inResolution = true
        val previous = previous() as KMFContainerPersistenceImpl<*>?
        if (previous != null) {
            is_root = previous.is_root
            for (trace in previous.toTraces(true, false)) {
                if (trace.content != null) {
                    reflexiveMutator(ActionType.SET, trace.refName, trace.content, false, false)
                }
            }
            for ((refName, target) in referencesOf(previous, true, true)) {
                val targetPath = target.path()
                val targetHere = if (targetPath == "") null else originFactory!!.lookup(targetPath)
                reflexiveMutator(ActionType.ADD, refName, targetHere ?: target, false, false)
            }
        }
        inResolution = false
    }
}
