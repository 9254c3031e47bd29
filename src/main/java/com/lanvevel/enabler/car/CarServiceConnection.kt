/*
 * Bridges the Car service binding to a callback: on connection it hands the Car from the shared
 * reference to the callback. It skips the callback while that reference is empty, and it ignores
 * disconnection.
 */
package com.lanvevel.enabler.car

import android.car.Car
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import kotlin.jvm.internal.Ref

class CarServiceConnection internal constructor(
    private val carRef: Ref.ObjectRef<Car?>,
    private val callback: (Car) -> Unit,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val car = carRef.element
        if (car != null) callback(car)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
    }
}
