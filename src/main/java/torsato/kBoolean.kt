/*
 * Describes an element holding a nullable Boolean value beside name, confident, verbatim and key
 * attributes, each with a with setter for chaining.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kBoolean : TimedContainer<kBoolean> {

    var name: String?
    fun withName(p: String): kBoolean

    var confident: Boolean?
    fun withConfident(p: Boolean): kBoolean

    var verbatim: String?
    fun withVerbatim(p: String): kBoolean

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kBoolean

    var value: Boolean?
    fun withValue(p: Boolean): kBoolean
}
