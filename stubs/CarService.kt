// A stand-in for the vehicle's car service (package com.android.car), which can't be had here. It
// answers the calls that the android.car library makes to read a property, with the VIN that the
// host gives it; Host registers it with Robolectric for the intent action "android.car.ICar".
package stubs

import android.car.ICar
import android.car.ICarResultReceiver
import android.car.hardware.CarPropertyValue
import android.car.hardware.property.ICarProperty
import android.car.hardware.property.ICarPropertyEventListener
import android.os.IBinder
import com.android.car.internal.ICarServiceHelper
import com.android.car.internal.property.AsyncPropertyServiceRequestList
import com.android.car.internal.property.CarSubscription
import com.android.car.internal.property.IAsyncPropertyResultCallback

class CarService(private val vin: String) : ICar.Stub() {
    /**
     * Here any property id read at area 0 gives the VIN, whereas a car service returns each
     * property's own value.
     */
    private val properties = object : ICarProperty.Stub() {
        // The VIN is a global property, which a car service gives only at area id 0.
        override fun getProperty(propertyId: Int, areaId: Int) =
            if (areaId == 0) CarPropertyValue(propertyId, areaId, vin) else throw IllegalArgumentException("area id $areaId is not supported")
        override fun registerListener(subscriptions: List<CarSubscription>, listener: ICarPropertyEventListener) = unsupported()
        override fun unregisterListener(propertyId: Int, listener: ICarPropertyEventListener) = unsupported()
        override fun getPropertyList() = unsupported()
        override fun setProperty(value: CarPropertyValue<*>, listener: ICarPropertyEventListener) = unsupported()
        override fun getReadPermission(propertyId: Int) = unsupported()
        override fun getWritePermission(propertyId: Int) = unsupported()
        override fun getPropertyConfigList(propertyIds: IntArray) = unsupported()
        override fun getPropertiesAsync(requests: AsyncPropertyServiceRequestList, callback: IAsyncPropertyResultCallback, timeoutMs: Long) = unsupported()
        override fun cancelRequests(requestIds: IntArray) = unsupported()
        override fun setPropertiesAsync(requests: AsyncPropertyServiceRequestList, callback: IAsyncPropertyResultCallback, timeoutMs: Long) = unsupported()
        override fun getSupportedNoReadPermPropIds(propertyIds: IntArray) = unsupported()
        override fun isSupportedAndHasWritePermissionOnly(propertyId: Int) = unsupported()
    }

    /**
     * Only the property service is handed out, while a car service also gives its other managers'
     * binders by name.
     */
    override fun getCarService(serviceName: String): IBinder? = if (serviceName == "property") properties else null
    override fun setSystemServerConnections(helper: ICarServiceHelper, receiver: ICarResultReceiver) = unsupported()
    override fun getCarConnectionType() = unsupported()
    override fun isFeatureEnabled(featureName: String) = unsupported()
    override fun enableFeature(featureName: String) = unsupported()
    override fun disableFeature(featureName: String) = unsupported()
    override fun getAllEnabledFeatures() = unsupported()
    override fun getAllPendingDisabledFeatures() = unsupported()
    override fun getAllPendingEnabledFeatures() = unsupported()
    override fun getCarManagerClassForFeature(featureName: String) = unsupported()

    /**
     * Every other call throws here, where a car service answers it.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the stand-in")
}
