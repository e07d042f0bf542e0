package torsato

import org.kevoree.modeling.api.TimedContainer

/**
 * A cell held by features and products: the single header feature or product whose myValuedCells
 * hold it, and the concepts whose constraints hold it.
 */
interface kValuedCell : TimedContainer<kValuedCell> {

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kValuedCell

    var myHeaderFeatures: kAbstractFeature?
    var myHeaderProducts: kVariabilityConcept?
    val concepts: List<kVariabilityConcept>
}
