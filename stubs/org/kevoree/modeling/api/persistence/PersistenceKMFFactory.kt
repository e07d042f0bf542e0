// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.persistence

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.TimeTransaction

/**
 * Where the elements of one time point live: lookup by path, removal of a deleted element, and the
 * transaction that reaches the other time points.
 */
interface PersistenceKMFFactory {
    fun lookup(path: String): KMFContainer?
    fun remove(element: KMFContainer)
    fun getOriginTransaction(): TimeTransaction
}
