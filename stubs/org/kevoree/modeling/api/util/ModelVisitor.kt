// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.util

import org.kevoree.modeling.api.KMFContainer

/**
 * Walks an element: begin and end of each element, each reference it may decline, and each
 * element reached through a reference. A deep walk over non-contained references fills
 * alreadyVisited so that it reaches each element once.
 */
abstract class ModelVisitor {
    var alreadyVisited: MutableSet<KMFContainer>? = null

    open fun beginVisitElem(elem: KMFContainer) {}
    open fun endVisitElem(elem: KMFContainer) {}
    open fun beginVisitRef(refName: String, refType: String): Boolean = true
    open fun endVisitRef(refName: String) {}

    abstract fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer)
}
