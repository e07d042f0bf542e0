// Stand-in for the modeling library org.kevoree.modeling.api (see README.md, "stubs/"): only
// what this project calls, written from its callers.
package org.kevoree.modeling.api.time.blob

/**
 * Stored meta data of an element's versions. The project only declares the field that holds it.
 */
class EntityMeta
