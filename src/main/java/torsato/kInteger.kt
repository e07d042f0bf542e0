/*
 * Describes an element whose value is a nullable Int, beside name, confident, verbatim and key
 * attributes, all settable fluently.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kInteger : TimedContainer<kInteger> {

    var name: String?
    fun withName(p: String): kInteger

    var confident: Boolean?
    fun withConfident(p: Boolean): kInteger

    var verbatim: String?
    fun withVerbatim(p: String): kInteger

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kInteger

    var value: Int?
    fun withValue(p: Int): kInteger
}
