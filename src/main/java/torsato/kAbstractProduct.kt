package torsato

import org.kevoree.modeling.api.TimedContainer

/**
 * Describes a product whose myValuedCells and constraints properties hold valued cells in step
 * with each cell's myHeaderProducts and concepts. Assigning either property replaces the whole
 * list and detaches the cells that leave it.
 */
interface kAbstractProduct : TimedContainer<kAbstractProduct>, kVariabilityConcept {

    var name: String?
    fun withName(p: String): kAbstractProduct

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kAbstractProduct

    /**
     * Opposite of each cell's myHeaderProducts.
     */
    var myValuedCells: List<kValuedCell>
    fun addMyValuedCells(myValuedCellsP: kValuedCell): kAbstractProduct
    fun addAllMyValuedCells(myValuedCellsP: List<kValuedCell>): kAbstractProduct
    fun removeMyValuedCells(myValuedCellsP: kValuedCell): kAbstractProduct
    fun removeAllMyValuedCells(): kAbstractProduct
    fun findMyValuedCellsByID(key: String): kValuedCell?

    /**
     * Opposite of each cell's concepts.
     */
    var constraints: List<kValuedCell>
    /**
     * Adding to constraints leaves myValuedCells untouched, so one cell may sit in both
     * collections, as ModelTest checks.
     */
    fun addConstraints(constraintsP: kValuedCell): kAbstractProduct
    fun addAllConstraints(constraintsP: List<kValuedCell>): kAbstractProduct
    fun removeConstraints(constraintsP: kValuedCell): kAbstractProduct
    fun removeAllConstraints(): kAbstractProduct
    fun findConstraintsByID(key: String): kValuedCell?
}
