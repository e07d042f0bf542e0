/*
 * Describes a feature that holds valued cells in two collections, each kept in step with a field
 * of the cell. Adding to myValuedCells sets the cell's myHeaderFeatures, and adding to constraints
 * puts this feature in the cell's concepts; removing undoes it. Both collections are indexed by
 * each cell's generated_KMF_ID, and the with and add methods return this type so calls chain.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kAbstractFeature : TimedContainer<kAbstractFeature>, kVariabilityConcept {

    var name: String?
    fun withName(p: String): kAbstractFeature

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kAbstractFeature

    /**
     * Opposite of each cell's myHeaderFeatures.
     */
    fun getMyValuedCells(): List<kValuedCell>
    fun setMyValuedCells(myValuedCellsP: List<kValuedCell>)
    /**
     * ModelTest shows that a cell whose key is already present is skipped, and a cell with an
     * empty key is refused with an exception.
     */
    fun addMyValuedCells(myValuedCellsP: kValuedCell): kAbstractFeature
    fun addAllMyValuedCells(myValuedCellsP: List<kValuedCell>): kAbstractFeature
    fun removeMyValuedCells(myValuedCellsP: kValuedCell): kAbstractFeature
    fun removeAllMyValuedCells(): kAbstractFeature
    fun findMyValuedCellsByID(key: String): kValuedCell?

    /**
     * Opposite of each cell's concepts.
     */
    fun getConstraints(): List<kValuedCell>
    fun setConstraints(constraintsP: List<kValuedCell>)
    fun addConstraints(constraintsP: kValuedCell): kAbstractFeature
    fun addAllConstraints(constraintsP: List<kValuedCell>): kAbstractFeature
    fun removeConstraints(constraintsP: kValuedCell): kAbstractFeature
    fun removeAllConstraints(): kAbstractFeature
    fun findConstraintsByID(key: String): kValuedCell?
}
