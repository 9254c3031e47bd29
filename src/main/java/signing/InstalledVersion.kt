package signing

// The car app's installed state; a missing package is not installed, with version 0.
class InstalledVersion @JvmOverloads constructor(val isInstalled: Boolean, val versionCode: Long = 0)
