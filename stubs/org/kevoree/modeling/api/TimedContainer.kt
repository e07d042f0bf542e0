// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api

import org.kevoree.modeling.api.time.TimeTree
import org.kevoree.modeling.api.time.blob.EntityMeta

/**
 * An element at one time point (now). Its versions at other time points share its path; A is the
 * element's own type.
 */
interface TimedContainer<A> : KMFContainer {
    var now: Long
    var meta: EntityMeta?

    fun jump(time: Long): A?
    fun previous(): A?
    fun next(): A?
    fun first(): A?
    fun last(): A?
    fun timeTree(): TimeTree
    fun getOriginTransaction(): TimeTransaction
}
