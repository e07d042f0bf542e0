/*
 * Exercises the model through TorsatoFactory: fluent attribute setters, change events and
 * listeners, reflexive setting from text, and the two-way links between features, products and
 * valued cells. It also covers containment in kAnd and kMultiple, key indexing, visitors, deletion
 * and read-only locking. Helpers build a rooted kAnd with one constraint, collect what a visitor
 * reaches and read the previous value of a collection SET event, all on the factory field.
 */
package torsato

import java.lang.reflect.InvocationTargetException

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.events.ModelEvent
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ModelVisitor

import torsato.factory.TorsatoFactory
import torsato.util.Constants

class ModelTest {

    /**
     * JUnit creates a new ModelTest instance per test method by default, so each test starts with
     * a fresh factory and roots or lookups from other tests cannot leak in.
     */
    private val factory = TorsatoFactory()

    /**
     * Roots a fresh kAnd in the factory and adds one constraint with the given key, so that
     * constraint's path is /contraints[key].
     */
    private fun rootWithConstraint(key: String): Pair<kAnd, kConstraint> {
        val and = factory.createkAnd()
        factory.root(and)
        val constraint = factory.createkConstraint().withGenerated_KMF_ID(key)
        and.addContraints(constraint)
        return and to constraint
    }

    /**
     * Runs the given visit call with a visitor that records each reached element with the
     * reference name it came through, in visit order; the parent argument is not kept.
     */
    private fun reached(visit: (ModelVisitor) -> Unit): List<Pair<String, KMFContainer>> {
        val found = ArrayList<Pair<String, KMFContainer>>()
        visit(object : ModelVisitor() {
            override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
                found.add(refNameInParent to elem)
            }
        })
        return found
    }

    /**
     * Returns the element first set and the previous value reported when it is replaced. The
     * collection is set to a list holding old, a listener is added only afterwards so that first
     * set is not heard, and a second set replaces it. The single SET event's previous value is a
     * map whose single value should be old itself, so callers assert both entries are the same
     * object.
     */
    private fun <T : KMFContainer> previousOnSet(element: KMFContainer, create: () -> T, set: (List<T>) -> Unit): List<Any?> {
        val old = create()
        set(listOf(old))
        val events = ArrayList<ModelEvent>()
        element.addModelElementListener { events.add(it) }
        set(listOf(create()))
        return listOf(old, (events.single { it.type == ActionType.SET }.previousValue as Map<*, *>).values.single())
    }

    @Test
    fun `each class is created by the factory and its attributes set fluently and read back`() {
        // Each with method returns the element, so reading the value right after the chain proves
        // the chaining and the stored value together.
        assertEquals("f", factory.createkAbstractFeature().withName("f").name)
        assertEquals("ap", factory.createkAbstractProduct().withName("ap").name)
        assertEquals("p", factory.createkProduct().withName("p").name)
        assertEquals("c", factory.createkValuedCell().withGenerated_KMF_ID("c").generated_KMF_ID)
        val constraint = factory.createkConstraint().withName("k").withConfident(true).withVerbatim("v")
        assertEquals(listOf("k", true, "v"), listOf(constraint.name, constraint.confident, constraint.verbatim))
        assertEquals("a", factory.createkAnd().withName("a").name)
        assertEquals("m", factory.createkMultiple().withName("m").name)
        assertEquals(true, factory.createkBoolean().withValue(true).value)
        assertEquals(3, factory.createkInteger().withValue(3).value)
        assertEquals(1.5, factory.createkDouble().withValue(1.5).value)
        assertEquals("s", factory.createkSimple().withName("s").name)
        // kEmpty, kInconsistent and kVariabilityConceptRef expose get methods instead of
        // properties.
        assertEquals("e", factory.createkEmpty().withName("e").getName())
        assertEquals("i", factory.createkInconsistent().withVerbatim("i").getVerbatim())
        assertEquals(false, factory.createkUnknown().withConfident(false).confident)
        val extra = factory.createkExtra().withNote(listOf("a", "b")).withRow(2).withColspan(3)
        assertEquals(listOf(listOf("a", "b"), 2, 3), listOf(extra.note, extra.row, extra.colspan))
        assertEquals("r", factory.createkVariabilityConceptRef().withName("r").getName())
        assertEquals("d", factory.createkDomain().withName("d").name)
    }

    @Test
    fun `a changed attribute fires one SET event with its previous value, an equal one fires nothing`() {
        // The value is set to 7 before the listener is attached, so the creation value is not
        // counted.
        val integer = factory.createkInteger().withValue(7)
        val events = ArrayList<ModelEvent>()
        integer.addModelElementListener { events.add(it) }
        // The change from 7 to 8 fires one event; withValue(8) then sets an equal value, which
        // fires nothing, leaving one event.
        integer.value = 8
        integer.withValue(8)
        assertEquals(1, events.size)
        // The event carries the type SET, the attribute name value, the new value 8, the previous
        // value 7 and the element as source.
        assertEquals(listOf<Any?>(ActionType.SET, Constants.att_value, 8, 7, integer), events[0].let { listOf(it.type, it.elementAttributeName, it.value, it.previousValue, it.source) })
        // After all listeners are removed, the change to 9 is not recorded and the count stays 1.
        integer.removeAllModelElementListeners()
        integer.value = 9
        assertEquals(1, events.size)
    }

    @Test
    fun `attributes are set by name from text, list attributes from flat text, and an unknown name throws`() {
        val integer = factory.createkInteger()
        // reflexiveMutator sets an attribute by name from text, parsed for its type: 42 as Int,
        // 2.5 as Double, and TRUE as true.
        integer.reflexiveMutator(ActionType.SET, Constants.att_value, "42", false, true)
        val double = factory.createkDouble()
        double.reflexiveMutator(ActionType.SET, Constants.att_value, "2.5", false, true)
        val simple = factory.createkSimple()
        simple.reflexiveMutator(ActionType.SET, Constants.att_confident, "TRUE", false, true)
        val extra = factory.createkExtra()
        // This Kotlin literal is x$y\$z: the unescaped $ splits items and the backslash keeps the
        // next $ literal, giving x and y$z.
        extra.reflexiveMutator(ActionType.SET, Constants.att_note, "x\$y\\\$z", false, true)
        assertEquals(listOf<Any?>(42, 2.5, true, listOf("x", "y\$z")), listOf(integer.value, double.value, simple.confident, extra.note))
        // An attribute name the class lacks throws, and text that is not an Int for an Int
        // attribute throws NumberFormatException.
        assertThrows<Exception> { extra.reflexiveMutator(ActionType.SET, "unknown", "v", false, true) }
        assertThrows<NumberFormatException> { integer.reflexiveMutator(ActionType.SET, Constants.att_value, "many", false, true) }
    }

    @Test
    fun `cells added to a feature and a product get them as headers and concepts, and lose them on removal`() {
        val feature = factory.createkAbstractFeature()
        val product = factory.createkProduct()
        val cell = factory.createkValuedCell().withGenerated_KMF_ID("c1")
        // The add methods return the receiver, so one chain puts the cell in both of the feature's
        // collections; the product does the same, giving the cell two concepts.
        feature.addMyValuedCells(cell).addConstraints(cell)
        product.addMyValuedCells(cell).addConstraints(cell)
        // Each add wrote the opposite field: a header feature, a header product and one concepts
        // entry per owner.
        assertSame(feature, cell.myHeaderFeatures)
        assertSame(product, cell.myHeaderProducts)
        assertEquals(setOf(feature, product), cell.concepts.toSet())
        assertSame(cell, feature.findMyValuedCellsByID("c1"))
        assertSame(cell, product.findConstraintsByID("c1"))
        // Removing the single cell and removing all of them both clear the opposite fields,
        // leaving the cell with no header and no concepts.
        feature.removeMyValuedCells(cell).removeAllConstraints()
        product.removeAllMyValuedCells().removeConstraints(cell)
        assertNull(cell.myHeaderFeatures)
        assertNull(cell.myHeaderProducts)
        assertTrue(cell.concepts.isEmpty())
        assertTrue(feature.getMyValuedCells().isEmpty() && product.constraints.isEmpty())
    }

    @Test
    fun `setting a cell's header adds it there and takes it from the previous header`() {
        val first = factory.createkAbstractFeature()
        val second = factory.createkAbstractFeature()
        val cell = factory.createkValuedCell()
        // Setting the cell's side adds the cell to first's list.
        cell.myHeaderFeatures = first
        assertEquals(listOf(cell), first.getMyValuedCells())
        // Adding to second moves the header, and first's list loses the cell, since a cell has one
        // header feature.
        second.addMyValuedCells(cell)
        assertSame(second, cell.myHeaderFeatures)
        assertTrue(first.getMyValuedCells().isEmpty())
        // Clearing the header removes the cell from second as well.
        cell.myHeaderFeatures = null
        assertTrue(second.getMyValuedCells().isEmpty())
    }

    @Test
    fun `set and addAll replace and extend a collection with opposites in step`() {
        val product = factory.createkAbstractProduct()
        val (a, b, c) = List(3) { factory.createkValuedCell() }
        // a and b become the product's cells, with the product as their header.
        product.myValuedCells = listOf(a, b)
        // b and c join constraints, so b is now in both collections.
        product.addAllConstraints(listOf(b, c))
        // Replacing the list detaches a and b as headers but leaves constraints untouched, so b
        // keeps the product in its concepts.
        product.myValuedCells = listOf(c)
        assertEquals(listOf(c), product.myValuedCells)
        assertNull(a.myHeaderProducts)
        assertSame(product, c.myHeaderProducts)
        assertEquals(setOf(b, c), product.constraints.toSet())
        assertEquals(listOf(product), b.concepts)
        // Factories for fresh elements, so each set inside previousOnSet gets a new one.
        val cell = { factory.createkValuedCell() }
        val constraint = { factory.createkConstraint() }
        val feature = factory.createkAbstractFeature()
        val other = factory.createkProduct()
        val and = factory.createkAnd()
        val multiple = factory.createkMultiple()
        // Covers every collection setter: both lists of kAbstractFeature, kAbstractProduct and
        // kProduct, and contraints of kAnd and kMultiple.
        listOf(
            previousOnSet(feature, cell) { feature.setMyValuedCells(it) }, previousOnSet(feature, cell) { feature.setConstraints(it) },
            previousOnSet(product, cell) { product.myValuedCells = it }, previousOnSet(product, cell) { product.constraints = it },
            previousOnSet(other, cell) { other.myValuedCells = it }, previousOnSet(other, cell) { other.constraints = it },
            previousOnSet(and, constraint) { and.contraints = it }, previousOnSet(multiple, constraint) { multiple.contraints = it },
        ).forEach { assertSame(it[0], it[1]) }
    }

    @Test
    fun `a duplicate key is ignored, an empty key and a null list are refused`() {
        val feature = factory.createkAbstractFeature()
        val cell = factory.createkValuedCell().withGenerated_KMF_ID("same")
        // The second cell shares the key same, so that add is skipped and the first cell stays
        // rather than being replaced.
        feature.addMyValuedCells(cell).addMyValuedCells(factory.createkValuedCell().withGenerated_KMF_ID("same"))
        assertEquals(listOf(cell), feature.getMyValuedCells())
        // An empty key is refused for cells in a feature and for constraints in a kMultiple.
        assertThrows<Exception> { feature.addConstraints(factory.createkValuedCell().withGenerated_KMF_ID("")) }
        assertThrows<Exception> { factory.createkMultiple().addContraints(factory.createkConstraint().withGenerated_KMF_ID("")) }
        val and = factory.createkAnd()
        // Kotlin will not pass null to a List parameter in a direct call, so the setter is reached
        // by reflection; Method.invoke wraps what the setter throws in InvocationTargetException,
        // whose cause carries the model's message.
        val error = assertThrows<InvocationTargetException> { and.javaClass.getMethod("setContraints", List::class.java).invoke(and, null) }
        assertEquals(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION, error.cause!!.message)
    }

    @Test
    fun `a concept reference points at a feature or a product, finds it by id, and follows deletes`() {
        val feature = factory.createkAbstractFeature().withGenerated_KMF_ID("f")
        val product = factory.createkProduct().withGenerated_KMF_ID("p")
        // withConcept returns the reference itself, so ref points at the feature.
        val ref = factory.createkVariabilityConceptRef().withConcept(feature)
        // findByID on the concept reference matches the pointed-at element's key.
        assertSame(feature, ref.findByID(Constants.ref_concept, "f"))
        ref.setConcept(product)
        assertSame(product, ref.getConcept())
        // After the re-point, the old key f no longer resolves.
        assertNull(ref.findByID(Constants.ref_concept, "f"))
        // Deleting the feature, which is no longer referenced, leaves the ref on the product;
        // deleting the product clears the ref.
        feature.delete()
        assertSame(product, ref.getConcept())
        product.delete()
        assertNull(ref.getConcept())
    }

    @Test
    fun `kAnd and kMultiple contain constraints, with container, path, removal and tree listeners`() {
        val (and, constraint) = rootWithConstraint("k1")
        // A contained constraint knows its container and the reference name it sits under.
        assertSame(and, constraint.eContainer())
        assertEquals(Constants.ref_contraints, constraint.getRefInParent())
        // The root's path is /, and a contained element's path is its reference name with its key
        // in brackets.
        assertEquals(listOf("/", "/contraints[k1]"), listOf(and.path(), constraint.path()))
        assertTrue(and.isRoot())
        val heard = ArrayList<ModelEvent>()
        // A tree listener on the root hears a change made on a contained constraint, with the
        // constraint as source.
        and.addModelTreeListener { heard.add(it) }
        constraint.name = "changed"
        assertEquals(listOf(constraint), heard.map { it.source })
        // Removal clears the container, and the path becomes empty text.
        and.removeContraints(constraint)
        assertNull(constraint.eContainer())
        assertEquals("", constraint.path())
        assertTrue(and.contraints.isEmpty())
        // The detached constraint can join another container and is found there by its key.
        val multiple = factory.createkMultiple().addContraints(constraint)
        assertSame(multiple, constraint.eContainer())
        assertSame(constraint, multiple.findContraintsByID("k1"))
        // Replacing the whole list detaches the old constraint.
        multiple.contraints = listOf(factory.createkConstraint())
        assertNull(constraint.eContainer())
    }

    @Test
    fun `a changed id re-indexes the element in its container and its referrers`() {
        val (and, constraint) = rootWithConstraint("old")
        // Changing the key re-indexes the constraint in its container: the new key is found, the
        // old one is gone and the path is rebuilt.
        constraint.generated_KMF_ID = "new"
        assertSame(constraint, and.findContraintsByID("new"))
        assertNull(and.findContraintsByID("old"))
        assertEquals("/contraints[new]", constraint.path())
        val feature = factory.createkAbstractFeature()
        val cell = factory.createkValuedCell().withGenerated_KMF_ID("c")
        // The same re-indexing holds across non-containment references in both directions: the
        // cell under the feature's constraints, and the feature under the cell's concepts.
        feature.addConstraints(cell)
        cell.generated_KMF_ID = "d"
        assertSame(cell, feature.findConstraintsByID("d"))
        feature.generated_KMF_ID = "g"
        assertSame(feature, cell.findByID(Constants.ref_concepts, "g"))
    }

    @Test
    fun `visits reach contained, non-contained and deep references once, and every attribute`() {
        val (and, constraint) = rootWithConstraint("k")
        val feature = factory.createkAbstractFeature()
        val product = factory.createkProduct()
        val cell = factory.createkValuedCell()
        feature.addMyValuedCells(cell)
        product.addMyValuedCells(cell)
        // Only the contained constraint is reached, through contraints.
        assertEquals(listOf(Constants.ref_contraints to constraint), reached { and.visitContained(it) })
        // kAnd holds no filled non-contained reference, so nothing is visited.
        assertTrue(reached { and.visitNotContained(it) }.isEmpty())
        // The feature's own non-contained visit reaches only its cell, not what lies beyond it.
        assertEquals(listOf(cell), reached { feature.visitNotContained(it) }.map { it.second })
        // The deep visit follows the cell on to the product; the feature itself is not part of the
        // result.
        assertEquals(setOf(cell, product), reached { feature.deepVisitNotContained(it) }.map { it.second }.toSet())
        // deepVisitReferences reaches exactly two elements here.
        assertEquals(2, reached { feature.deepVisitReferences(it) }.size)
        assertEquals(listOf(constraint), reached { and.deepVisitContained(it) }.map { it.second })
        val names = ArrayList<String>()
        // visitAttributes reports each attribute of kAnd by name; the set holds its four declared
        // attributes.
        and.visitAttributes { _, name, _ -> names.add(name) }
        assertEquals(setOf(Constants.att_name, Constants.att_confident, Constants.att_verbatim, Constants.att_generated_KMF_ID), names.toSet())
    }

    @Test
    fun `a deleted element leaves the factory, its container and its referrers`() {
        val (and, constraint) = rootWithConstraint("k")
        // The factory resolves the constraint by path while it is contained.
        assertSame(constraint, factory.lookup("/contraints[k]"))
        // Delete marks the element deleted and takes it out of its container and out of factory
        // lookup.
        constraint.delete()
        assertTrue(constraint.isDeleted())
        assertTrue(and.contraints.isEmpty())
        assertNull(factory.lookup("/contraints[k]"))
        val feature = factory.createkAbstractFeature()
        val cell = factory.createkValuedCell()
        feature.addMyValuedCells(cell).addConstraints(cell)
        // Deleting a cell removes it from both collections of its feature.
        cell.delete()
        assertTrue(feature.getMyValuedCells().isEmpty() && feature.getConstraints().isEmpty())
        val other = factory.createkValuedCell()
        feature.addMyValuedCells(other).addConstraints(other)
        // Deleting a feature clears its cells' header and concepts entries.
        feature.delete()
        assertNull(other.myHeaderFeatures)
        assertTrue(other.concepts.isEmpty())
    }

    @Test
    fun `setRecursiveReadOnly makes every setter below throw`() {
        val (and, constraint) = rootWithConstraint("k")
        // Locks the root and, recursively, the contained constraint.
        and.setRecursiveReadOnly()
        assertTrue(and.isRecursiveReadOnly() && constraint.isReadOnly())
        // Attribute setters, collection adds and reflexive sets then all throw.
        assertThrows<Exception> { constraint.name = "x" }
        assertThrows<Exception> { and.addContraints(factory.createkConstraint()) }
        assertThrows<Exception> { constraint.reflexiveMutator(ActionType.SET, Constants.att_verbatim, "v", false, true) }
        // A locked cell cannot be added even to a writable feature, so the refusal comes from the
        // cell, and the error carries READ_ONLY_EXCEPTION.
        val cell = factory.createkValuedCell()
        cell.setRecursiveReadOnly()
        val error = assertThrows<Exception> { factory.createkAbstractFeature().addMyValuedCells(cell) }
        assertEquals(Constants.READ_ONLY_EXCEPTION, error.message)
        // A newly created element starts writable.
        assertFalse(factory.createkSimple().isReadOnly())
    }
}
