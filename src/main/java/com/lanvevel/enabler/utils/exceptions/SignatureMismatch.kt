package com.lanvevel.enabler.utils.exceptions

// The downloaded APK does not pass the signature check.
class SignatureMismatch(message: String?) : Exception(message)
