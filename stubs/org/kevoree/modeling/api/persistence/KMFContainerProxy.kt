// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.persistence

import org.kevoree.modeling.api.KMFContainer

/**
 * An element that belongs to a factory and may stand unresolved until first use: checkLazyLoad
 * loads its state, with inResolution set while it does.
 */
interface KMFContainerProxy : KMFContainer {
    var originFactory: PersistenceKMFFactory?
    var isResolved: Boolean
    var inResolution: Boolean
    var isDirty: Boolean

    fun setOriginPath(path: String)
    fun checkLazyLoad()
    fun relativeLookupFrom(base: KMFContainer, relationInParent: String, key: String): KMFContainer?
}
