/*
 * Holds the model's text constants as compile-time values. These are attribute and reference names
 * used in traces, events, findByID and reflexiveMutator, qualified meta-class names, default
 * attribute values and exception messages, so code and tests name model parts the same way.
 */
package torsato.util

/**
 * Every name the model reads: attribute and reference names as their text, meta-class names,
 * attribute defaults and exception texts.
 */
object Constants {

    /**
     * Attribute names; ModelTest reads att_value back as an event's attribute name, and the trace
     * tests use att_name and att_note as trace reference names.
     */
    const val att_name: String = "name"
    const val att_confident: String = "confident"
    const val att_verbatim: String = "verbatim"
    const val att_generated_KMF_ID: String = "generated_KMF_ID"
    const val att_value: String = "value"
    const val att_note: String = "note"
    const val att_link: String = "link"
    const val att_row: String = "row"
    const val att_rowspan: String = "rowspan"
    const val att_column: String = "column"
    const val att_colspan: String = "colspan"

    /**
     * Reference names; contraints belongs to kAnd and kMultiple and constraints to features and
     * products, and each spelling is used exactly as given.
     */
    const val ref_concept: String = "concept"
    const val ref_concepts: String = "concepts"
    const val ref_constraints: String = "constraints"
    const val ref_contraints: String = "contraints"
    const val ref_myHeaderFeatures: String = "myHeaderFeatures"
    const val ref_myHeaderProducts: String = "myHeaderProducts"
    const val ref_myValuedCells: String = "myValuedCells"

    /**
     * Qualified meta-class names, one per model type, including kConstraint and kDomain.
     */
    const val torsato_kAbstractFeature: String = "torsato.kAbstractFeature"
    const val torsato_kAbstractProduct: String = "torsato.kAbstractProduct"
    const val torsato_kAnd: String = "torsato.kAnd"
    const val torsato_kBoolean: String = "torsato.kBoolean"
    const val torsato_kConstraint: String = "torsato.kConstraint"
    const val torsato_kDomain: String = "torsato.kDomain"
    const val torsato_kDouble: String = "torsato.kDouble"
    const val torsato_kEmpty: String = "torsato.kEmpty"
    const val torsato_kExtra: String = "torsato.kExtra"
    const val torsato_kInconsistent: String = "torsato.kInconsistent"
    const val torsato_kInteger: String = "torsato.kInteger"
    const val torsato_kMultiple: String = "torsato.kMultiple"
    const val torsato_kProduct: String = "torsato.kProduct"
    const val torsato_kSimple: String = "torsato.kSimple"
    const val torsato_kUnknown: String = "torsato.kUnknown"
    const val torsato_kValuedCell: String = "torsato.kValuedCell"
    const val torsato_kVariabilityConcept: String = "torsato.kVariabilityConcept"
    const val torsato_kVariabilityConceptRef: String = "torsato.kVariabilityConceptRef"

    const val STRING_DEFAULTVAL: String = ""
    const val BOOLEAN_DEFAULTVAL: Boolean = false
    const val INT_DEFAULTVAL: Int = 0
    const val DOUBLE_DEFAULTVAL: Double = 0.0

    /**
     * Exception messages; ModelTest checks READ_ONLY_EXCEPTION when a read-only cell is added, and
     * LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION when setContraints gets a null list.
     */
    const val READ_ONLY_EXCEPTION: String = "This element is read-only and can't be changed"
    const val ELEMENT_HAS_NO_KEY_IN_COLLECTION: String = "An element of the collection has no key"
    const val EMPTY_KEY: String = "The element to add has an empty key"
    const val LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION: String = "The list given to the setter is null"
    /**
     * Ends in a colon and a space, so the mutation type can follow it in the message.
     */
    const val UNKNOWN_MUTATION_TYPE_EXCEPTION: String = "Unknown mutation type: "
}
