/*
 * Wraps a vehicle identification number as a value object whose equality, hash and text depend
 * only on that string.
 */
package com.lanvevel.enabler.car;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VehicleInfo {

    @NotNull
    private final String vin;

    /**
     * vin must not be null, since hashCode calls vin.hashCode() without a check.
     */
    public VehicleInfo(@NotNull String vin) {
        this.vin = vin;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this != obj) {
            // Two instances are equal exactly when their VIN strings are equal, compared
            // case-sensitively.
            return (obj instanceof VehicleInfo) && Objects.equals(this.vin, ((VehicleInfo) obj).vin);
        }
        return true;
    }

    @NotNull
    public final String getVin() {
        return this.vin;
    }

    @Override
    public int hashCode() {
        return this.vin.hashCode();
    }

    @Override
    @NotNull
    public String toString() {
        return "VehicleInfo(vin=" + this.vin + ")";
    }
}
