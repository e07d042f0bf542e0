// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.events

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ElementAttributeType

/**
 * A change of one attribute or reference of source; sourcePath is the source's path when the
 * change was made.
 */
class ModelEvent(
    val type: ActionType,
    val elementAttributeType: ElementAttributeType,
    val elementAttributeName: String,
    val value: Any?,
    val previousValue: Any?,
    val source: KMFContainer,
    val sourcePath: String?
) {
    override fun toString(): String = "ModelEvent($type $elementAttributeName on $sourcePath: $previousValue -> $value)"
}
