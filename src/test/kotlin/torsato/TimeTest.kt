/*
 * Tests versioned model elements across time points. A factory made at one time point gives
 * elements whose versions at other time points share a path, and time(t).lookup returns the
 * version in force at t. The first test checks that each time point gets its own object, and that
 * next, previous, first, last and jump link these objects. The second test checks that lazy
 * loading fires no events and that times before the first version give null. The third test checks
 * that a delete ends a path's versions and that a later re-creation is found.
 */
package torsato

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import org.kevoree.modeling.api.events.ModelEvent

import torsato.factory.TorsatoFactory

class TimeTest {

    @Test
    fun `a model at time 0 is looked up and changed at time 5, and navigated both ways`() {
        val factory = TorsatoFactory(0)
        val and = factory.createkAnd().withName("v0")
        factory.root(and)
        val constraint = factory.createkConstraint().withGenerated_KMF_ID("k").withName("c0")
        and.addContraints(constraint)

        // Nothing has been written at 5 yet, so this object copies the values of time 0 but
        // reports now as 5.
        val and5 = factory.time(5).lookup("/") as kAnd
        assertEquals(5, and5.now)
        assertEquals("v0", and5.name)
        val constraint5 = and5.findContraintsByID("k")!!
        assertNotSame(constraint, constraint5)
        assertEquals("c0", constraint5.name)
        assertSame(and5, constraint5.eContainer())
        and5.name = "v5"
        constraint5.name = "c5"
        // Edits made through the time-5 objects leave the time-0 objects unchanged.
        assertEquals(listOf("v0", "c0"), listOf(and.name, constraint.name))

        assertSame(and5, and.next())
        assertSame(and, and5.previous())
        assertSame(and, and5.first())
        assertSame(and5, and.last())
        // jump falls back to the latest version not after the requested time: 4 resolves to 0, and
        // 9 resolves to 5.
        assertSame(and, and5.jump(4))
        assertSame(and5, and.jump(9))
        assertSame(constraint, constraint5.previous())
        // After the edits, the root path has versions at 0 and 5.
        assertEquals(listOf<Long?>(0, 5), listOf(and.timeTree().first(), and.timeTree().last()))
        assertNull(and.previous())
        assertNull(and5.next())
    }

    @Test
    fun `a lazily loaded element fires no events while it loads, and a time before the first version gives null`() {
        val factory = TorsatoFactory(3)
        // The second entry holds a '$', the separator of a list's flat text, so it must be escaped
        // to stay one entry.
        val extra = factory.createkExtra().withName("s").withNote(listOf("a", "b\$c"))
        factory.root(extra)
        val later = factory.time(8).lookup("/") as kExtra
        val events = ArrayList<ModelEvent>()
        later.addModelElementListener { events.add(it) }
        // Reading note loads the element; the next assertion requires that this load fires no
        // events.
        assertEquals(listOf("a", "b\$c"), later.note)
        assertTrue(events.isEmpty())
        later.name = "t"
        assertEquals(1, events.size)
        // The factory began at 3, so time 1 comes before any version.
        assertNull(factory.time(1).lookup("/"))
        assertNull(extra.jump(1))
        assertNull(factory.createkExtra().next())
    }

    @Test
    fun `a delete at a later time point ends the path's versions there, and a new version after it is found`() {
        val f0 = TorsatoFactory(0)
        val and = f0.createkAnd().withName("v0")
        f0.root(and)
        val constraint = f0.createkConstraint().withGenerated_KMF_ID("a").withName("A")
        and.addContraints(constraint)
        val f5 = f0.time(5)
        val and5 = f5.lookup("/") as kAnd
        (f5.lookup("/contraints[a]") as kConstraint).delete()

        assertNull(and5.findContraintsByID("a"))
        assertNull(f5.lookup("/contraints[a]"))
        // The delete also hides the path at every later time point, such as 7.
        assertNull(f0.time(7).lookup("/contraints[a]"))
        assertSame(constraint, f0.lookup("/contraints[a]"))
        assertEquals("A", constraint.name)
        assertSame(constraint, and.findContraintsByID("a"))
        assertSame(and, constraint.eContainer())
        // Versions of the path end at the delete, so jumps to 5 or 7 give null, while time 0 stays
        // intact.
        assertNull(constraint.jump(5))
        assertNull(constraint.jump(7))

        val f8 = f0.time(8)
        // A new element with the same key at 8 starts versions again on the same path; jump(9) and
        // time 10 both reach it.
        val again = f8.createkConstraint().withGenerated_KMF_ID("a").withName("B")
        (f8.lookup("/") as kAnd).addContraints(again)
        assertSame(again, constraint.jump(9))
        assertEquals("B", (f0.time(10).lookup("/contraints[a]") as kConstraint).name)
    }
}
