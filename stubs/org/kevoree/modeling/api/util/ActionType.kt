// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.util

enum class ActionType {
    SET, ADD, ADD_ALL, REMOVE, REMOVE_ALL, RENEW_INDEX
}
