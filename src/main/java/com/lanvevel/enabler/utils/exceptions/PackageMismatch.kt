package com.lanvevel.enabler.utils.exceptions

// The downloaded APK holds another package than the car app.
class PackageMismatch(message: String?) : Exception(message)
