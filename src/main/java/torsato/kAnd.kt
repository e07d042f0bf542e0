/*
 * Describes a constraint node that contains kConstraint elements under contraints, beside name,
 * confident, verbatim and key attributes. Contained constraints take this node as container and
 * path parent, and lose both when removed or replaced.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kAnd : TimedContainer<kAnd> {

    var name: String?
    fun withName(p: String): kAnd

    var confident: Boolean?
    fun withConfident(p: Boolean): kAnd

    var verbatim: String?
    fun withVerbatim(p: String): kAnd

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kAnd

    /**
     * Contained constraints, keyed by their key.
     */
    var contraints: List<kConstraint>
    fun addContraints(contraintsP: kConstraint): kAnd
    fun addAllContraints(contraintsP: List<kConstraint>): kAnd
    fun removeContraints(contraintsP: kConstraint): kAnd
    fun removeAllContraints(): kAnd
    fun findContraintsByID(key: String): kConstraint?
}
