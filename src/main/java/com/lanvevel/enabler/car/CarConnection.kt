/*
 * Reads the vehicle identification number through the Car API and wraps it in a VehicleInfo,
 * falling back to a JSON summary of the device's build fields. getVehicleInfo blocks its caller on
 * a lock condition until the CarServiceConnection callback has read the VIN, disconnected and
 * signalled, or until five seconds pass. The Car reaches that callback through a shared reference
 * filled in after createCar returns.
 */
package com.lanvevel.enabler.car

import android.car.Car
import android.car.VehiclePropertyIds
import android.car.hardware.property.CarPropertyManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class CarConnection(private val context: Context) {
    private val timeoutInSeconds: Long = 5
    private val CAR_INFO_VEHICLE_ID: Int = VehiclePropertyIds.INFO_VIN

    fun getVehicleInfo(): VehicleInfo {
        val vin = Ref.ObjectRef<String?>()

        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
            val lock = ReentrantLock()
            val condition = lock.newCondition()

            val callback: (Car) -> Unit = { car ->
                vin.element = readVin(car, CAR_INFO_VEHICLE_ID)

                car.disconnect()

                lock.withLock {
                    condition.signal()
                }
            }

            val carRef = Ref.ObjectRef<Car?>()
            val carService = CarServiceConnection(carRef, callback)
            val car = Car.createCar(context, carService)
            carRef.element = car

            car?.connect()

            lock.withLock {
                condition.await(timeoutInSeconds, TimeUnit.SECONDS)
            }

            // Reaching this point without a VIN means the callback did not finish within the
            // timeout. A blank VIN is already replaced by a NO_VIN string, so a blank value does
            // not throw here.
            if (vin.element == null) throw IllegalStateException("Unable to connect to Car API")
        }

        // Only devices without the automotive feature reach the fallback text, because the
        // automotive branch either sets the VIN or throws.
        return VehicleInfo(vin.element ?: "NOT_AUTOMOTIVE ${getDeviceInfoJson()}")
    }

    private fun getDeviceInfoJson(): String {
        return JSONObject().apply {
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("product", Build.PRODUCT)
            put("board", Build.BOARD)
            put("hardware", Build.HARDWARE)
            put("serial", Build.getSerial())
        }.toString()
    }

    private fun readVin(car: Car, propertyId: Int): String {
        val carPropertyManager = car.getCarManager("property") as CarPropertyManager
        // 0: the area id of a global property
        val property = carPropertyManager.getProperty<String>(propertyId, 0)
        val propertyValue = property?.value
        return if (propertyValue.isNullOrBlank()) "NO_VIN ${getDeviceInfoJson()}" else propertyValue
    }
}
