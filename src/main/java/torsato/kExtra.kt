/*
 * Describes an extra element with name, verbatim, note and link lists, and row, column and span
 * positions, each set fluently.
 */
package torsato

import org.kevoree.modeling.api.TimedContainer

interface kExtra : TimedContainer<kExtra> {

    var name: String?
    fun withName(p: String): kExtra

    var verbatim: String?
    fun withVerbatim(p: String): kExtra

    /**
     * In a trace or a reflexive SET, note travels as one text whose items are split at unescaped $
     * signs, as both test classes check.
     */
    var note: List<String>?
    fun withNote(p: List<String>): kExtra

    var link: List<String>?
    fun withLink(p: List<String>): kExtra

    var row: Int?
    fun withRow(p: Int): kExtra

    var rowspan: Int?
    fun withRowspan(p: Int): kExtra

    var column: Int?
    fun withColumn(p: Int): kExtra

    var colspan: Int?
    fun withColspan(p: Int): kExtra

    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): kExtra
}
