package com.bralevio.step

object IgesModelImporter : ModelImporter {

    /**
     * Pointers refer to other directory entries; transformPointer is null when the entity has no
     * transformation.
     */
    internal data class IgesDirectoryEntry(
        val directorySequence: Int,
        val type: Int,
        val parameterPointer: Int,
        val transformPointer: Int?,
        val form: Int,
        val label: String,
    )

    private data class IgesParameterEntity(
        val type: Int,
        val values: List<Double>,
        val raw: String,
        val directoryPointer: Int?,
    )

    private data class IgesLoopUse(
        val type: Int,
        val pointer: Int,
        val index: Int,
        val agreesWithCurve: Boolean,
        val parameterCurvePointers: List<Int>,
    )

    private data class IgesLoop(
        val uses: List<IgesLoopUse>,
    )

    /**
     * When outerLoopFirst is true, the first entry of loopPointers is the face's outer boundary
     * and the rest are holes.
     */
    private data class IgesFace(
        val surfacePointer: Int,
        val loopPointers: List<Int>,
        val outerLoopFirst: Boolean,
    )

    private data class IgesEdgeList(
        val edges: List<IgesBrepEdge>,
    )

    // Delimiters and model units from the IGES global section; defaults apply when the section omits them.
    internal data class IgesGlobalInfo(
        val parameterDelimiter: Char = ',',
        val recordDelimiter: Char = ';',
        val unitScaleToMm: Double = 1.0,
        val unitName: String = "MM",
    )

    internal object IgesParser
}
