// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.trace

import org.kevoree.modeling.api.util.ActionType

/**
 * One step that changes the element at srcPath: SET the attribute refName to the flat text
 * content, or ADD or REMOVE the element at objPath in the reference refName.
 */
data class ModelTrace(val traceType: ActionType, val srcPath: String, val refName: String, val objPath: String?, val content: String?)
