/*
 * Checks how elements made by TorsatoFactory are found and compared: lookup by key, by relative
 * and absolute path, and by select queries with wildcards and attribute filters; shallow and deep
 * equality; and the traces that describe a model or the difference between two. Helpers build
 * small rooted kAnd models and expected traces, so each case states its inputs inline.
 */
package torsato

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.ActionType

import torsato.factory.TorsatoFactory
import torsato.util.Constants

class CompareAndQueryTest {

    /**
     * Builds a kAnd rooted in its own factory, with key and, the given name and one constraint
     * named c per key, so two calls with equal arguments give equal but distinct models.
     */
    private fun model(name: String, vararg keys: String): kAnd {
        val factory = TorsatoFactory()
        val and = factory.createkAnd().withGenerated_KMF_ID("and").withName(name)
        factory.root(and)
        for (key in keys) {
            and.addContraints(factory.createkConstraint().withGenerated_KMF_ID(key).withName("c"))
        }
        return and
    }

    /**
     * Every expected trace uses / as its second argument, the root's path as ModelTest shows,
     * because every change compared here is on the root kAnd.
     */
    private fun trace(type: ActionType, refName: String, objPath: String?, content: String?): ModelTrace {
        return ModelTrace(type, "/", refName, objPath, content)
    }

    @Test
    fun `elements are found by id, by path and by query`() {
        val factory = TorsatoFactory()
        val and = factory.createkAnd()
        factory.root(and)
        val a = factory.createkConstraint().withGenerated_KMF_ID("a").withName("x")
        val b = factory.createkConstraint().withGenerated_KMF_ID("b").withName("y")
        and.addAllContraints(listOf(a, b))
        // findByID takes a reference name and a key; findByPath takes a path relative to the
        // receiver, while factory.lookup and a leading / in select start from the root.
        assertSame(b, and.findByID(Constants.ref_contraints, "b"))
        assertSame(a, and.findByPath("contraints[a]"))
        assertSame(a, factory.lookup("/contraints[a]"))
        // [*] matches each constraint, and toSet ignores order; [name=y] keeps only the constraint
        // whose name is y.
        assertEquals(setOf(a, b), and.select("contraints[*]").toSet())
        assertEquals(listOf(b), and.select("contraints[name=y]"))
        assertEquals(listOf(a), and.select("/contraints[a]"))
        val feature = factory.createkAbstractFeature()
        val product = factory.createkProduct()
        val cell = factory.createkValuedCell()
        feature.addMyValuedCells(cell)
        product.addMyValuedCells(cell)
        // A query can cross references: from the feature through its cell to that cell's
        // myHeaderProducts, which is the product.
        assertEquals(listOf(product), feature.select("myValuedCells[*]/myHeaderProducts[*]"))
    }

    @Test
    fun `a path or filter that matches nothing finds nothing`() {
        val and = model("n", "k")
        // An unmatched filter, key or reference name gives an empty list from select and null from
        // findByPath rather than an exception; a path with no bracketed key finds nothing either.
        assertTrue(and.select("contraints[name=none]").isEmpty())
        assertTrue(and.select("contraints[other]").isEmpty())
        assertTrue(and.select("unknown[*]").isEmpty())
        assertNull(and.findByPath("contraints[other]"))
        assertNull(and.findByPath("contraints"))
    }

    @Test
    fun `models compare by attributes, deeply by references and contents, and as traces`() {
        val one = model("n", "k")
        val two = model("n", "k")
        assertTrue(one.modelEquals(two) && one.deepModelEquals(two))
        // Renames only the contained constraint of the second model.
        two.findContraintsByID("k")!!.name = "other"
        // modelEquals compares the receivers' own attributes, so a change inside a contained
        // element keeps it true, while deepModelEquals also compares contents and turns false.
        assertTrue(one.modelEquals(two))
        assertFalse(one.deepModelEquals(two))
        // An extra constraint k2 also breaks deep equality.
        assertFalse(one.deepModelEquals(model("n", "k", "k2")))

        // toTraces describes the whole model: a SET trace for each attribute and an ADD trace for
        // each contained element, pointing at its path.
        val traces = one.toTraces(true, true)
        assertTrue(traces.contains(trace(ActionType.SET, Constants.att_name, null, "n")))
        assertTrue(traces.contains(trace(ActionType.ADD, Constants.ref_contraints, "/contraints[k]", null)))

        val other = model("m", "k2")
        // Diff from one to other: name n becomes m, k2 is added and k is removed; the set
        // comparison ignores trace order.
        val diff = one.createTraces(other, false, false, false, false)
        assertEquals(setOf(trace(ActionType.SET, Constants.att_name, null, "m"), trace(ActionType.ADD, Constants.ref_contraints, "/contraints[k2]", null), trace(ActionType.REMOVE, Constants.ref_contraints, "/contraints[k]", null)), diff.toSet())
        // Setting the second flag drops REMOVE traces, and setting the fifth keeps only the
        // attribute SET traces.
        assertEquals(diff.filter { it.traceType != ActionType.REMOVE }, one.createTraces(other, false, true, false, false))
        assertEquals(diff.filter { it.traceType == ActionType.SET }, one.createTraces(other, false, false, false, true))
        // With the first flag set, elements present in both models are traced too, so the shared
        // constraint k yields an ADD; adding the fourth flag keeps only ADD traces.
        val shared = one.createTraces(two, true, false, false, false)
        assertTrue(shared.contains(trace(ActionType.ADD, Constants.ref_contraints, "/contraints[k]", null)))
        assertEquals(shared.filter { it.traceType == ActionType.ADD }, one.createTraces(two, true, false, true, false))
        // A model compared with itself yields no traces.
        assertTrue(one.createTraces(one, false, false, false, false).isEmpty())
    }

    @Test
    fun `a differing attribute or class breaks modelEquals`() {
        val factory = TorsatoFactory()
        val first = factory.createkSimple().withGenerated_KMF_ID("s")
        val second = factory.createkSimple().withGenerated_KMF_ID("s")
        assertTrue(first.modelEquals(second))
        second.verbatim = "v"
        assertFalse(first.modelEquals(second))
        // Same key and no attributes differing, but kUnknown is not kSimple, so they are not
        // equal.
        assertFalse(factory.createkUnknown().withGenerated_KMF_ID("s").modelEquals(first))
        assertFalse(first.modelEquals(null))
    }

    @Test
    fun `a list attribute survives its trace and is read back from it`() {
        val factory = TorsatoFactory()
        // Items hold a $ and a backslash, the separator and escape of the flat list text as
        // ModelTest shows, so this checks that both survive.
        val note = listOf("a", "b\$c", "d\\e")
        // Takes the content of the single trace for note, the list flattened into one text.
        val content = factory.createkExtra().withNote(note).toTraces(true, false).single { it.refName == Constants.att_note }.content
        val copy = factory.createkExtra()
        // Feeds that text back through a reflexive SET on a fresh element to rebuild the list.
        copy.reflexiveMutator(ActionType.SET, Constants.att_note, content, false, true)
        assertEquals(note, copy.note)
    }
}
