/*
 * Describes where a reference measurement came from, and reports separately whether its method and
 * its artifact can be audited.
 */
package com.bralevio.measure

import java.util.Locale

data class MeasurementTruthSource(
    val name: String = "unknown",
    val trustedForExact: Boolean = false,
    val version: String = "",
    val method: String = "",
    val command: String = "",
    val artifact: String = "",
    val artifactSha256: String = "",
) {
    val artifactSha256Normalized: String get() = artifactSha256.trim().lowercase(Locale.US)
    /**
     * A blank name, or "unknown" in any case or padding, fails, as does a blank version, method or
     * command.
     */
    val hasAuditableMethod: Boolean get() =
        name.isNotBlank() && name.trim().lowercase(Locale.US) != "unknown" &&
                version.isNotBlank() && method.isNotBlank() && command.isNotBlank()

    /**
     * Needs a non-blank artifact and a hash that matches SHA256_HEX after trimming and
     * lowercasing.
     */
    val hasAuditableArtifact: Boolean get() =
        artifact.isNotBlank() && SHA256_HEX.matches(artifactSha256Normalized)
}
