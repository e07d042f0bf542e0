package torsato

import org.kevoree.modeling.api.TimedContainer

/**
 * Describes an element with name, confident, verbatim and key attributes only, set directly or
 * through chaining with methods.
 */
interface kUnknown : TimedContainer<kUnknown> {

    var name: String?
    fun withName(p: String): kUnknown

    var confident: Boolean?
    fun withConfident(p: Boolean): kUnknown

    var verbatim: String?
    fun withVerbatim(p: String): kUnknown

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kUnknown
}
