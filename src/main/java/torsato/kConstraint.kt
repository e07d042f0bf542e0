/*
 * Declares a TimedContainer of its own type with nullable properties, each paired with a
 * with-method returning kConstraint.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kConstraint : TimedContainer<kConstraint> {

    var name: String?
    fun withName(p: String): kConstraint

    /**
     * Being Boolean?, confident can be true, false or null.
     */
    var confident: Boolean?
    fun withConfident(p: Boolean): kConstraint

    var verbatim: String?
    fun withVerbatim(p: String): kConstraint

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kConstraint
}
