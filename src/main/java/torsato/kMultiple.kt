/*
 * Describes a constraint node shaped like kAnd: it contains kConstraint elements under contraints,
 * indexed by key, beside name, confident, verbatim and key attributes.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kMultiple : TimedContainer<kMultiple> {

    var name: String?
    fun withName(p: String): kMultiple

    var confident: Boolean?
    fun withConfident(p: Boolean): kMultiple

    var verbatim: String?
    fun withVerbatim(p: String): kMultiple

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kMultiple

    /**
     * Contained constraints, keyed by their key.
     */
    var contraints: List<kConstraint>
    /**
     * A constraint with an empty key is refused with an exception, and a constraint taken from
     * another container moves here.
     */
    fun addContraints(contraintsP: kConstraint): kMultiple
    fun addAllContraints(contraintsP: List<kConstraint>): kMultiple
    fun removeContraints(contraintsP: kConstraint): kMultiple
    fun removeAllContraints(): kMultiple
    fun findContraintsByID(key: String): kConstraint?
}
