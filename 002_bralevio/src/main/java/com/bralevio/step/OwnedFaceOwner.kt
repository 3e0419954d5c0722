/*
 * Holds the STEP entity ids and type names of a face, its surface and its enclosing shell and
 * solid, all optional, so that an all-default value means no known owner.
 */
package com.bralevio.step

/**
 * Compact semantic identity for the STEP connectivity that owns a face.
 */
data class OwnedFaceOwner(
    val faceEntityId: Long? = null,
    val faceType: String? = null,
    val surfaceEntityId: Long? = null,
    val surfaceType: String? = null,
    val shellEntityId: Long? = null,
    val shellType: String? = null,
    val shellClosed: Boolean = false,
    val shellOrientation: Boolean = true,
    val solidEntityId: Long? = null,
    val solidType: String? = null,
) {
    /**
     * Only the shell and solid ids count here; type names or shellClosed set without an id still
     * give false.
     */
    val hasShellOrSolid: Boolean get() =
        shellEntityId != null || solidEntityId != null

    companion object {
        val EMPTY = OwnedFaceOwner()
    }
}
