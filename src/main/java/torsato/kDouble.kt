/*
 * Describes an element whose value is a nullable Double, set directly or through withValue, beside
 * name, confident, verbatim and key attributes.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kDouble : TimedContainer<kDouble> {

    var name: String?
    fun withName(p: String): kDouble

    var confident: Boolean?
    fun withConfident(p: Boolean): kDouble

    var verbatim: String?
    fun withVerbatim(p: String): kDouble

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kDouble

    var value: Double?
    fun withValue(p: Double): kDouble
}
