// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.util

import org.kevoree.modeling.api.KMFContainer

fun interface ModelAttributeVisitor {
    fun visit(value: Any?, name: String, parent: KMFContainer)
}
