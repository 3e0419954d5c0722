/*
 * Turns raw x, y, z into a Vec3 for one directory entry, either as given or placed through
 * transformForPoint using the parsed file, both directory maps and the transform table it
 * captures.
 */
package com.bralevio.step

import com.bralevio.step.IgesModelImporter.IgesDirectoryEntry
import com.bralevio.step.IgesModelImporter.IgesTransform
import com.bralevio.step.IgesModelImporter.ParsedIges
import com.bralevio.step.IgesModelImporter.transformForPoint

private class PointMapper(
            private val parameterOnly: Boolean,
            private val entry: IgesDirectoryEntry,
            private val parsed: ParsedIges,
            private val directoryBySequence: Map<Int, IgesDirectoryEntry>,
            private val directoryByParameter: Map<Int, IgesDirectoryEntry>,
            private val transforms: Map<Int, IgesTransform>,
        ) : (Double, Double, Double) -> Vec3 {
            /**
             * When parameterOnly is true, the coordinates are wrapped unchanged and none of the
             * captured maps are read; otherwise they go to transformForPoint.
             */
            override fun invoke(x: Double, y: Double, z: Double): Vec3 = if (parameterOnly) Vec3(x, y, z)
                else transformForPoint(parsed, directoryBySequence, directoryByParameter, transforms, entry, x, y, z)
        }
