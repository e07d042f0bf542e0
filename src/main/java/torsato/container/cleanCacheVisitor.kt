package torsato.container

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * Clears the path and key caches of every element it visits, after a change that makes them
 * stale.
 */
object cleanCacheVisitor : ModelVisitor() {

    override fun beginVisitElem(elem: KMFContainer) {
        val cached = elem as KMFContainerPersistenceImpl<*>
        cached.path_cache = null
        cached.key_cache = null
    }

    override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
    }
}
