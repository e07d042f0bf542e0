// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.time

import java.util.TreeSet

/**
 * The time points at which one element has a version. Each question answers null where there is
 * no such time point.
 */
class TimeTree(private val times: TreeSet<Long>) {
    fun first(): Long? = if (times.isEmpty()) null else times.first()
    fun last(): Long? = if (times.isEmpty()) null else times.last()
    fun previous(time: Long): Long? = times.lower(time)
    fun next(time: Long): Long? = times.higher(time)

    /**
     * The time point whose version is in force at time: the latest one not after it.
     */
    fun resolve(time: Long): Long? = times.floor(time)
}
