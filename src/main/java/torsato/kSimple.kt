/*
 * Describes a plain element with only name, confident, verbatim and key attributes, each settable
 * fluently.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kSimple : TimedContainer<kSimple> {

    var name: String?
    fun withName(p: String): kSimple

    var confident: Boolean?
    fun withConfident(p: Boolean): kSimple

    var verbatim: String?
    fun withVerbatim(p: String): kSimple

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kSimple
}
