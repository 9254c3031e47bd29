package json

import org.json.JSONObject

// The int under the key, or null when the key is absent so that the caller's default applies.
fun JSONObject.getIntOrDefault(key: String): Int? = if (has(key)) getInt(key) else null
