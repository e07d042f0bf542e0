// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api

import org.kevoree.modeling.api.persistence.PersistenceKMFFactory
import org.kevoree.modeling.api.time.TimeTree

/**
 * One model seen at every time point: time(t) gives the factory of time point t, and timeTree(path)
 * the time points at which the element of that path has a version.
 */
interface TimeTransaction {
    fun time(time: Long): PersistenceKMFFactory
    fun timeTree(path: String): TimeTree
}
