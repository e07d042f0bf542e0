/*
 * Describes an element with only name, confident, verbatim and key attributes, accessed through
 * explicit get and set methods rather than properties; with methods set a value and return this
 * type.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kInconsistent : TimedContainer<kInconsistent> {

    fun getName(): String?
    fun setName(iP: String?)
    fun withName(p: String): kInconsistent

    fun getConfident(): Boolean?
    fun setConfident(iP: Boolean?)
    fun withConfident(p: Boolean): kInconsistent

    fun getVerbatim(): String?
    fun setVerbatim(iP: String?)
    fun withVerbatim(p: String): kInconsistent

    fun getGenerated_KMF_ID(): String?
    fun setGenerated_KMF_ID(iP: String?)
    fun withGenerated_KMF_ID(p: String): kInconsistent
}
