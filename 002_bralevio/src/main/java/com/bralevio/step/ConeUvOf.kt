package com.bralevio.step

import kotlin.math.atan2

// Maps a point to unit (u, v) on the cone: u from the angle about the frame axis, v from the height along it.
internal class ConeUvOf(f: Frame, t: Tessellator, uRange: Pair<Double, Double>, v0: Double, v1: Double) :
    (Vec3) -> DoubleArray {
    private val frame = f
    private val tessellator = t
    private val uRange = uRange
    private val v0 = v0
    private val v1 = v1
    override fun invoke(p: Vec3): DoubleArray {
        val d = p - frame.origin
        // atan2 returns an angle in (-π, π]; angleUnit has to bring it into uRange. v is the plain
        // height along Z, matching the Z offset used in ConeEval.
        val u = atan2(d.dot(frame.yAxis), d.dot(frame.xAxis))
        return doubleArrayOf(tessellator.angleUnit(u, uRange), tessellator.unitBetween(d.dot(frame.zAxis), v0, v1))
    }
}
