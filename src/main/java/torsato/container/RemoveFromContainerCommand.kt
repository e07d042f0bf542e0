package torsato.container

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ActionType

/**
 * Kept by a contained element so that it can leave its container: run() applies mutatorType
 * (REMOVE) with element to the container's reference refName.
 */
class RemoveFromContainerCommand(val container: KMFContainer, val mutatorType: ActionType, val refName: String, val element: Any?) {

    fun run() {
        container.reflexiveMutator(mutatorType, refName, element, true, true)
    }
}
