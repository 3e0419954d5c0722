package com.bralevio.measure

import com.bralevio.step.Vec3

/**
 * Результат одного измерения между точками `a` и `b`.
 *
 * Поля `aOwner`, `bOwner` по умолчанию null = «не подключено».
 *
 * `exactness` по умолчанию выводится из legacy-флага `exact`,
 * `exactnessReason` — из `exactness`.
 */
data class MeasureResult(
    val a: Vec3,
    val b: Vec3,
    /** Прямое расстояние между `a` и `b`. */
    val direct: Double,
    val dx: Double,
    val dy: Double,
    val dz: Double,
    /** null = не применимо. */
    val perpendicular: Double?,
    /** null = не применимо. */
    val angle: Double?,
    val kind: String,
    val exact: Boolean,
    val radius: Double? = null,
    val depth: Double? = null,
    val aOwner: SelectionOwner? = null,
    val bOwner: SelectionOwner? = null,
    val exactness: ExactnessLevel = ExactnessLevel.fromLegacyExact(exact),
    val exactnessReason: String = ExactnessReason.defaultFor(exactness),
)
