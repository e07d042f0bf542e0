// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.util

enum class ElementAttributeType {
    ATTRIBUTE, REFERENCE, CONTAINMENT
}
