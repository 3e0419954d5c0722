/*
 * Orbit camera whose pose is set by a target pivot, yaw, pitch and distance. update() turns these
 * into a cached eye position and an orthonormal right/up/forward basis. project and screenRay read
 * that cache without refreshing it, so update() must run after any parameter change.
 * viewProjMatrix refreshes the cache itself and builds the GL matrix. orbit, dolly, pan,
 * centerPivotAt and fit only edit the parameters.
 */
package com.bralevio.render

import com.bralevio.step.Vec3
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Orbit camera around a target point. The near plane follows the distance and the
 * fitted radius.
 */
class Camera {
    var targetX = 0f; var targetY = 0f; var targetZ = 0f; var distance = 300f
    /**
     * Angles are in radians; the default fovY is 45 degrees vertical.
     */
    var yaw = 0.7f; var pitch = 0.5f; var fovY = (Math.PI / 4).toFloat()
    var vw = 1f; var vh = 1f
    /**
     * fitRadius is set by fit and sizes both the near and far planes.
     */
    var fitRadius = 1f; var near = 0.02f
    var anchorX = 0f; var anchorY = 0f; var anchorZ = 0f
    /**
     * Cached eye, forward, right and up vectors, valid only as of the last update().
     */
    private var ex = 0f; private var ey = 0f; private var ez = 0f
    private var fx = 0f; private var fy = 0f; private var fz = 0f
    private var rx = 0f; private var ry = 0f; private var rz = 0f
    private var ux = 0f; private var uy = 0f; private var uz = 0f

    fun viewport(w: Float, h: Float) { vw = w; vh = h }

    fun update() {
        val cp = cos(pitch.toDouble()).toFloat(); val sp = sin(pitch.toDouble()).toFloat()
        val cy = cos(yaw.toDouble()).toFloat(); val sy = sin(yaw.toDouble()).toFloat()
        // Positive pitch gives negative dz, so the camera looks down on a Z-up world; the eye sits
        // distance units behind the target along forward.
        val dx = cp * cy; val dy = cp * sy; val dz = -sp
        ex = targetX - dx * distance; ey = targetY - dy * distance; ez = targetZ - dz * distance
        fx = dx; fy = dy; fz = dz
        // Right is forward crossed with world +Z, which is (fy, -fx, 0).
        var rx = fy; var ry = -fx; var rz = 0f
        var rl = sqrt((rx * rx + ry * ry + rz * rz).toDouble()).toFloat()
        // Looking straight up or down makes right zero-length, so world X is used instead.
        if (rl < 1e-5f) { rx = 1f; ry = 0f; rz = 0f; rl = 1f }
        this.rx = rx / rl; this.ry = ry / rl; this.rz = rz / rl
        // Up is right crossed with forward, already unit length because both are orthonormal.
        ux = this.ry * fz - this.rz * fy
        uy = this.rz * fx - this.rx * fz
        uz = this.rx * fy - this.ry * fx
        // Example: distance 300 with fitRadius 100 gives near 150; with fitRadius 250 the raw
        // value is -75, so the 1% floor gives 3.
        near = (distance - fitRadius * 1.5f).coerceAtLeast(distance * 0.01f).coerceAtLeast(0.02f)
    }

    fun project(x: Float, y: Float, z: Float): ScreenPt {
        val dx = x - ex; val dy = y - ey; val dz = z - ez
        val cz = dx * fx + dy * fy + dz * fz
        // Points at or inside the near plane return zero coordinates flagged as behind.
        if (cz <= near) return ScreenPt(0f, 0f, cz, behind = true)
        val cx = dx * rx + dy * ry + dz * rz
        val cyv = dx * ux + dy * uy + dz * uz
        val t = tan(fovY / 2f)
        val aspect = if (vh > 0) vw / vh else 1f
        val ndcx = (cx / cz) / (t * aspect)
        val ndcy = (cyv / cz) / t
        val sx = (ndcx * 0.5f + 0.5f) * vw
        // Screen y is flipped so it grows downward, and a point on the view axis lands at the
        // viewport centre.
        val sy = (1f - (ndcy * 0.5f + 0.5f)) * vh
        return ScreenPt(sx, sy, cz, behind = false)
    }

    fun project(v: Vec3): ScreenPt = project(v.x.toFloat(), v.y.toFloat(), v.z.toFloat())

    /// World ray through screen pixel (sx, sy): origin at the eye, unit direction toward
    /// the scene. Exact inverse of project's pinhole mapping.
    fun screenRay(sx: Float, sy: Float): Pair<Vec3, Vec3> {
        val t = tan(fovY / 2f)
        val aspect = if (vh > 0) vw / vh else 1f
        // Reverses project: pixel to NDC, then scaled by the same tangent and aspect.
        val ndcx = sx / vw * 2f - 1f
        val ndcy = 1f - sy / vh * 2f
        val cx = ndcx * t * aspect
        val cy = ndcy * t
        var dx = fx + cx * rx + cy * ux
        var dy = fy + cx * ry + cy * uy
        var dz = fz + cx * rz + cy * uz
        val l = kotlin.math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat().coerceAtLeast(1e-9f)
        dx /= l; dy /= l; dz /= l
        return Vec3(ex.toDouble(), ey.toDouble(), ez.toDouble()) to Vec3(dx.toDouble(), dy.toDouble(), dz.toDouble())
    }

    /// Column-major world->clip for GL; the view is taken relative to the anchor to keep
    /// float precision.
    fun viewProjMatrix(): FloatArray {
        // Refreshes the basis so the matrix never uses a stale pose.
        update()
        val aspect = if (vh > 0) vw / vh else 1f
        val far = distance + fitRadius * 4f
        val proj = Mat4.perspective(fovY, aspect, near, far)
        // Subtracting the anchor keeps the translation small, which preserves float precision for
        // large coordinates.
        val exA = ex - anchorX; val eyA = ey - anchorY; val ezA = ez - anchorZ
        val view = FloatArray(16)
        // Column-major rows of the view rotation are right, up and -forward, because GL cameras
        // look down -Z.
        view[0] = rx; view[1] = ux; view[2] = -fx; view[3] = 0f
        view[4] = ry; view[5] = uy; view[6] = -fy; view[7] = 0f
        view[8] = rz; view[9] = uz; view[10] = -fz; view[11] = 0f
        view[12] = -(rx * exA + ry * eyA + rz * ezA)
        view[13] = -(ux * exA + uy * eyA + uz * ezA)
        view[14] = (fx * exA + fy * eyA + fz * ezA)
        view[15] = 1f
        return Mat4.mul(proj, view)
    }

    // --- interaction ---
    fun orbit(dYaw: Float, dPitch: Float) {
        yaw += dYaw
        // Clamping just short of pi/2 keeps the right vector from degenerating.
        pitch = (pitch + dPitch).coerceIn(-1.52f, 1.52f)
    }
    fun dolly(factor: Float) { distance = (distance * factor).coerceIn(0.01f, 1.0e7f) }
    fun pan(dxPx: Float, dyPx: Float) {
        // World size of one pixel at the target depth; at distance 300 with 45 degrees fov and vh
        // 1000 it is about 0.25.
        val worldPerPx = 2f * distance * tan(fovY / 2f) / vh
        targetX -= rx * dxPx * worldPerPx; targetY -= ry * dxPx * worldPerPx; targetZ -= rz * dxPx * worldPerPx
        targetX += ux * dyPx * worldPerPx; targetY += uy * dyPx * worldPerPx; targetZ += uz * dyPx * worldPerPx
    }

    // --- view/zoom commands ---
    /// Move the pivot along the view axis to the depth of a world point and set the
    /// distance to that depth; ignored when the point is closer than the near plane.
    fun centerPivotAt(px: Float, py: Float, pz: Float) {
        update()
        val along = (px - ex) * fx + (py - ey) * fy + (pz - ez) * fz
        if (along < near) return
        // With distance equal to along, the eye stays where it was and only the pivot moves.
        targetX = ex + fx * along; targetY = ey + fy * along; targetZ = ez + fz * along
        distance = along.coerceIn(0.01f, 1e7f)
    }

    /// Set the view orientation directly.
    fun setOrientation(yawRad: Float, pitchRad: Float) { yaw = yawRad; pitch = pitchRad }

    /// Fit the world-space bounding box and set the canonical isometric direction.
    fun fit(minX: Float, minY: Float, minZ: Float, maxX: Float, maxY: Float, maxZ: Float) {
        targetX = (minX + maxX) * 0.5f; targetY = (minY + maxY) * 0.5f; targetZ = (minZ + maxZ) * 0.5f
        val dx = maxX - minX; val dy = maxY - minY; val dz = maxZ - minZ
        val radius = 0.5f * sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat().coerceAtLeast(1e-3f)
        fitRadius = radius
        val aspect = if (vh > 0) vw / vh else 1f
        val vHalf = fovY * 0.5f
        // The smaller of the vertical and horizontal half-angles is used, so the sphere fits both
        // directions.
        val hHalf = atan(tan(vHalf) * aspect)
        val half = minOf(vHalf, hHalf).coerceAtLeast(0.05f)
        // Example: radius 100 in a square view gives 100 / sin(22.5 degrees), about 261, then 15%
        // margin, about 300.
        distance = (radius / sin(half)) * 1.15f
        yaw = ISO_YAW
        pitch = ISO_PITCH
    }

    companion object {
        const val ORBIT_RAD_PER_PX = 0.0045f

        /// Isometric view direction: 135 deg yaw, about 35.26 deg pitch.
        const val ISO_YAW = 2.3562f
        /**
         * This is atan(1/sqrt 2), the elevation of a cube's body diagonal.
         */
        const val ISO_PITCH = 0.6155f
    }
}
