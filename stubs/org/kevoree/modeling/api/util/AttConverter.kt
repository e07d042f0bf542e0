// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.util

/**
 * Attribute values as flat text: a list's entries joined by '$', where '\' escapes a '$' or a
 * '\' inside an entry; any other value as its text.
 */
object AttConverter {
    fun convAttFlat(flat: String): List<String> {
        val entries = ArrayList<String>()
        if (flat.isEmpty()) {
            return entries
        }
        val current = StringBuilder()
        var escaped = false
        for (c in flat) {
            if (escaped) {
                current.append(c)
                escaped = false
            } else if (c == '\\') {
                escaped = true
            } else if (c == '$') {
                entries.add(current.toString())
                current.setLength(0)
            } else {
                current.append(c)
            }
        }
        entries.add(current.toString())
        return entries
    }

    fun convFlatAtt(value: Any?): String? {
        if (value is List<*>) {
            return value.joinToString("$") { it.toString().replace("\\", "\\\\").replace("$", "\\$") }
        }
        return value?.toString()
    }
}
