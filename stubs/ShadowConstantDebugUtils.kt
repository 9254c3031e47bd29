// The host's part beside the car service stand-in: Robolectric drops "final" from the fields of the
// classes that it loads, so the android.car library's check that a property id is a constant of
// VehiclePropertyIds (public static final ints) accepts public static ints here.
package stubs

import com.android.car.internal.util.ConstantDebugUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Field
import java.lang.reflect.Modifier

@Implements(ConstantDebugUtils::class, isInAndroidSdk = false)
class ShadowConstantDebugUtils {
    companion object {
        @JvmStatic
        @Implementation
        fun isIntConstant(field: Field) =
            field.type == Int::class.javaPrimitiveType && Modifier.isPublic(field.modifiers) && Modifier.isStatic(field.modifiers)
    }
}
