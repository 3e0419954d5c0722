package com.bralevio.step

/** Diagnostic classes reported while loading a STEP file. */
enum class StepIssueKind {
    /** The entity or subrecord is not supported. */
    UNSUPPORTED_ENTITY,

    /** A curved face could not use its typed representation, so planar coverage preserved area. */
    PLANAR_FALLBACK,

    /** A face was unsupported or could not be tessellated and was excluded. */
    DROPPED_FACE,

    /** A topological face contained too few coincidence-merged vertices. */
    DEGENERATE_LOOP,

    /** The retry ladder increased sampling density. */
    DENSE_RETRY,

    /** One or more parse atoms were skipped while preserving the rest. */
    PARSE_RECOVERY,

    /** A B-rep face referenced a representation item outside the supported taxonomy. */
    UNKNOWN_REPRESENTATION_ITEM,

    /** A face backed by an unsupported surface type failed to produce bounded triangles. */
    UNKNOWN_FACE_TYPE,

    /** A pcurve loop was self-intersecting or degenerate and no XY fallback was safe. */
    PCURVE_TRIM,
}
