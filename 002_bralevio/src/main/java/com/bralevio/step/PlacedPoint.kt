/*
 * Wraps one directory entry, the parsed file and its lookup maps into a three-argument function,
 * so point-producing code can place coordinates without carrying that context around.
 */
package com.bralevio.step

import com.bralevio.step.IgesModelImporter.IgesDirectoryEntry
import com.bralevio.step.IgesModelImporter.IgesTransform
import com.bralevio.step.IgesModelImporter.ParsedIges
import com.bralevio.step.IgesModelImporter.transformForPoint

/**
 * All five values are captured when the object is built, so each call reuses the same entry, maps
 * and transform table.
 */
private class PlacedPoint(
                private val entry: IgesDirectoryEntry,
                private val parsed: ParsedIges,
                private val directoryBySequence: Map<Int, IgesDirectoryEntry>,
                private val directoryByParameter: Map<Int, IgesDirectoryEntry>,
                private val transforms: Map<Int, IgesTransform>,
            ) : (Double, Double, Double) -> Vec3 {
                /**
                 * Every call forwards x, y and z to transformForPoint using the named arguments,
                 * with no pass-through case, unlike the mappers that check parameterOnly.
                 */
                override fun invoke(x: Double, y: Double, z: Double): Vec3 = transformForPoint(
                    parsed = parsed,
                    directoryBySequence = directoryBySequence,
                    directoryByParameter = directoryByParameter,
                    transforms = transforms,
                    entry = entry,
                    x = x,
                    y = y,
                    z = z,
                )
            }
