/*
 * A function object that returns an instance's id as its key.
 */
package com.bralevio.step

internal object ConstructionMarkerId : (Instance) -> Long {
    override fun invoke(instance: Instance): Long = instance.id
}
