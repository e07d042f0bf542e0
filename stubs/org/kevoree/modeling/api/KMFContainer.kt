// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api

import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ModelAttributeVisitor
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * A model element: its key and path, reflexive mutation by attribute or reference name,
 * containment, visiting, comparison, queries, read-only state and listeners.
 */
interface KMFContainer {
    fun internalGetKey(): String?
    fun path(): String
    fun metaClassName(): String
    fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean)
    fun eContainer(): KMFContainer?
    fun getRefInParent(): String?
    fun isRoot(): Boolean
    fun delete()
    fun isDeleted(): Boolean

    fun findByID(relationName: String, idP: String): KMFContainer?
    fun findByPath(query: String): KMFContainer?
    fun select(query: String): List<KMFContainer>

    fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean)
    fun visitAttributes(visitor: ModelAttributeVisitor)
    fun visitContained(visitor: ModelVisitor)
    fun visitNotContained(visitor: ModelVisitor)
    fun visitReferences(visitor: ModelVisitor)
    fun deepVisitContained(visitor: ModelVisitor)
    fun deepVisitNotContained(visitor: ModelVisitor)
    fun deepVisitReferences(visitor: ModelVisitor)

    fun modelEquals(similarObj: KMFContainer?): Boolean
    fun deepModelEquals(similarObj: KMFContainer?): Boolean
    fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace>
    fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace>

    fun isReadOnly(): Boolean
    fun isRecursiveReadOnly(): Boolean
    fun setRecursiveReadOnly()

    fun addModelElementListener(lst: ModelElementListener)
    fun removeModelElementListener(lst: ModelElementListener)
    fun removeAllModelElementListeners()
    fun addModelTreeListener(lst: ModelElementListener)
    fun removeModelTreeListener(lst: ModelElementListener)
    fun removeAllModelTreeListeners()
}
