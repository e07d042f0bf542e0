/*
 * Describes a product with the same cell collections as kAbstractProduct: myValuedCells kept in
 * step with each cell's myHeaderProducts, and constraints with each cell's concepts. Assigning
 * either list replaces it and fires one SET event whose previous value holds the replaced cells.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kProduct : TimedContainer<kProduct>, kVariabilityConcept {

    var name: String?
    fun withName(p: String): kProduct

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kProduct

    /**
     * Opposite of each cell's myHeaderProducts.
     */
    var myValuedCells: List<kValuedCell>
    fun addMyValuedCells(myValuedCellsP: kValuedCell): kProduct
    fun addAllMyValuedCells(myValuedCellsP: List<kValuedCell>): kProduct
    fun removeMyValuedCells(myValuedCellsP: kValuedCell): kProduct
    fun removeAllMyValuedCells(): kProduct
    fun findMyValuedCellsByID(key: String): kValuedCell?

    /**
     * Opposite of each cell's concepts.
     */
    var constraints: List<kValuedCell>
    fun addConstraints(constraintsP: kValuedCell): kProduct
    fun addAllConstraints(constraintsP: List<kValuedCell>): kProduct
    fun removeConstraints(constraintsP: kValuedCell): kProduct
    fun removeAllConstraints(): kProduct
    fun findConstraintsByID(key: String): kValuedCell?
}
