/*
 * Declares a TimedContainer of its own type with nullable name and generated_KMF_ID, each paired
 * with a kDomain-returning with-method.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kDomain : TimedContainer<kDomain> {

    var name: String?
    fun withName(p: String): kDomain

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kDomain
}
