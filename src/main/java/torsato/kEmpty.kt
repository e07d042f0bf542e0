/*
 * Describes an element that has only name, confident, verbatim and key attributes, read and
 * written through explicit get and set methods; each with method sets one and returns this type.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kEmpty : TimedContainer<kEmpty> {

    fun getName(): String?
    fun setName(iP: String?)
    fun withName(p: String): kEmpty

    fun getConfident(): Boolean?
    fun setConfident(iP: Boolean?)
    fun withConfident(p: Boolean): kEmpty

    fun getVerbatim(): String?
    fun setVerbatim(iP: String?)
    fun withVerbatim(p: String): kEmpty

    fun getGenerated_KMF_ID(): String?
    fun setGenerated_KMF_ID(iP: String?)
    fun withGenerated_KMF_ID(p: String): kEmpty
}
