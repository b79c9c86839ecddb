package me.jalnerel.jalnerel.nanoleafclient.responsemodels

/**
 * Featured scenes keyed by scene identifier; only the keys are read.
 */
data class SceneIdentifiersResponse(
    val sceneIdentifiersDictionary: Map<String, Any>?
)
