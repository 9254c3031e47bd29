/*
 * Holds one shared instance that exposes a fixed-size list of five integers.
 */
package com.lanvevel.enabler;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ConstantIntegers {

    @NotNull
    public static final ConstantIntegers INSTANCE = new ConstantIntegers();

    @NotNull
    private static final List<Integer> values = Arrays.asList(new Integer[]{0, 3, 4, 1, 5});

    private ConstantIntegers() {
    }

    @NotNull
    public final List<Integer> getValues() {
        // Every call returns the same shared list. Arrays.asList makes it fixed-size, so add or
        // remove throws.
        return values;
    }
}
