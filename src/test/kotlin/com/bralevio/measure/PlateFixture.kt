package com.bralevio.measure

import com.bralevio.render.Camera
import com.bralevio.step.StepEngine
import com.bralevio.step.StepModel
import com.bralevio.step.Vec3
import java.security.MessageDigest

/**
 * The FreeCAD plate (60 x 40 x 5 mm, through holes of radius 4 on axes at (15,20) and (45,20)),
 * loaded as the viewer loads it, and a camera fitted to it.
 */
object PlateFixture {
    fun resource(name: String): ByteArray =
        requireNotNull(PlateFixture::class.java.getResourceAsStream("/measure/$name")) { name }.readBytes()

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun model(): StepModel = StepEngine.load(resource("plate2holes.step")).model

    /** Centre of a hole: on its axis, in the top face (where the hole's rim and the end of its wall have their centres). */
    fun holeCentre(x: Double) = Vec3(x, 20.0, 5.0)

    /** A camera fitted to the model in an 800 x 600 view, as a viewer sets it up. */
    fun camera(model: StepModel, fromBelow: Boolean = false): Camera = Camera().apply {
        viewport(800f, 600f)
        fit(
            model.min.x.toFloat(), model.min.y.toFloat(), model.min.z.toFloat(),
            model.max.x.toFloat(), model.max.y.toFloat(), model.max.z.toFloat(),
        )
        if (fromBelow) setOrientation(yaw, -pitch)
        update()
    }

    /** The saved hole-centre to hole-centre measurement, picked through SnapIndex. */
    fun holeCentreMeasurement(model: StepModel): Measurement {
        val camera = camera(model)
        val index = SnapIndex(model)
        fun pick(x: Double) = camera.project(holeCentre(x)).let { index.query(it.x, it.y, camera)!! }
        return measure(pick(15.0).toSelection(), pick(45.0).toSelection()).toMeasurement()
    }
}
