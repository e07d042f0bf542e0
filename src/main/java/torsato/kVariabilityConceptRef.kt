package torsato

import org.kevoree.modeling.api.TimedContainer

/**
 * Describes a reference element that points at one feature or product through concept, beside
 * name, confident, verbatim and key attributes reached through get and set methods.
 */
interface kVariabilityConceptRef : TimedContainer<kVariabilityConceptRef> {

    fun getName(): String?
    fun setName(iP: String?)
    fun withName(p: String): kVariabilityConceptRef

    fun getConfident(): Boolean?
    fun setConfident(iP: Boolean?)
    fun withConfident(p: Boolean): kVariabilityConceptRef

    fun getVerbatim(): String?
    fun setVerbatim(iP: String?)
    fun withVerbatim(p: String): kVariabilityConceptRef

    fun getGenerated_KMF_ID(): String?
    fun setGenerated_KMF_ID(iP: String?)
    fun withGenerated_KMF_ID(p: String): kVariabilityConceptRef

    /**
     * ModelTest shows the concept is found by its key under the concept reference, follows a
     * re-point, and is cleared when that concept is deleted.
     */
    fun getConcept(): kVariabilityConcept?
    fun setConcept(conceptP: kVariabilityConcept?)
    fun withConcept(ref: kVariabilityConcept): kVariabilityConceptRef
}
