/*
 * A kCell extension that exposes a nullable, writable kVariabilityConcept.
 */
package mivefen

import torsato.kCell
import torsato.kVariabilityConcept

interface Header : kCell {
    /**
     * Returns a Header for the given concept.
     */
    fun withConcept(ref: kVariabilityConcept): Header

    var concept: kVariabilityConcept?
}
