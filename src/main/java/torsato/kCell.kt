/*
 * Declares a model element that is a TimedContainer of its own type, with nullable properties each
 * paired with a with-method returning kCell, so calls can be chained.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kCell : TimedContainer<kCell> {

    var name: String?
    fun withName(p: String): kCell

    var verbatim: String?
    fun withVerbatim(p: String): kCell

    var note: List<String>?
    fun withNote(p: List<String>): kCell

    var link: List<String>?
    fun withLink(p: List<String>): kCell

    /**
     * Row, column and their spans are nullable Int, with no range declared here.
     */
    var row: Int?
    fun withRow(p: Int): kCell

    var rowspan: Int?
    fun withRowspan(p: Int): kCell

    var column: Int?
    fun withColumn(p: Int): kCell

    var colspan: Int?
    fun withColspan(p: Int): kCell

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kCell
}
