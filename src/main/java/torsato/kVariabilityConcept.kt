package torsato

import org.kevoree.modeling.api.KMFContainer

/**
 * What a valued cell's concepts, a concept reference and a header point at: a feature or a
 * product.
 */
interface kVariabilityConcept : KMFContainer
