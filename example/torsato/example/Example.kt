/*
 * Builds a small model at time point 0: two cells under a feature, one of them also under a
 * product, and a rooted constraint set that is searched by path. It then reads and renames the
 * root at time point 10 and deletes a cell.
 */
package torsato.example

import torsato.kAnd
import torsato.kConstraint
import torsato.kProduct
import torsato.factory.TorsatoFactory

/**
 * One use of the library, from the factory on, printing what each step gives back.
 */
fun main() {
    val factory = TorsatoFactory(0)

    val feature = factory.createkAbstractFeature().withName("colour")
    val product = factory.createkProduct().withName("car")
    val red = factory.createkValuedCell().withGenerated_KMF_ID("red")
    val blue = factory.createkValuedCell().withGenerated_KMF_ID("blue")
    feature.addAllMyValuedCells(listOf(red, blue))
    // The cell keeps its header feature and its header product under separate reference names, so
    // adding red to the product does not take it from the feature.
    product.addMyValuedCells(red)
    println("cells of ${feature.name}: ${feature.getMyValuedCells().mapNotNull { it.generated_KMF_ID }.sorted()}")
    // myHeaderProducts is typed as kVariabilityConcept, hence the cast to read the product's name.
    println("red's header feature and product: ${red.myHeaderFeatures?.name}, ${(red.myHeaderProducts as kProduct).name}")

    feature.addModelElementListener { println("listener heard: $it") }
    feature.name = "color"

    val rules = factory.createkAnd().withName("rules")
    // Rooting gives rules the path "/", so each constraint added below gets a path of the form
    // /refName[key].
    factory.root(rules)
    rules.addContraints(factory.createkConstraint().withGenerated_KMF_ID("c1").withName("needs red"))
    rules.addContraints(factory.createkConstraint().withGenerated_KMF_ID("c2").withName("no blue"))
    val found = factory.lookup("/contraints[c2]") as kConstraint
    println("found at ${found.path()}: ${found.name}")

    // No version exists at time 10, so lookup makes a new element from the time-0 one, and that
    // element copies its state the first time it is read.
    val later = factory.time(10).lookup("/") as kAnd
    println("at time ${later.now}: ${later.name}, constraints ${later.contraints.mapNotNull { it.name }.sorted()}")
    later.name = "rules, revised"
    // The rename at time 10 changes only the new element; jump(0) looks up the time-0 version,
    // which still answers "rules".
    println("changed at time 10: ${later.name}; jump back to time 0: ${later.jump(0)?.name}")

    blue.delete()
    println("blue deleted: ${blue.isDeleted()}; cells of ${feature.name}: ${feature.getMyValuedCells().map { it.generated_KMF_ID }}")
}
