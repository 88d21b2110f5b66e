/*
 * Adapts the axis's shared DecimalFormat to a one-argument function so it can serve as an axis
 * label formatter; invoke unboxes the number and returns the formatted text, e.g. 2.5 becomes
 * "2.5".
 */
package com.norrifen.graphics;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DefaultLabelFormatter extends Lambda implements Function1 {
    public static final DefaultLabelFormatter INSTANCE = new DefaultLabelFormatter();

    DefaultLabelFormatter() {
        super(1);
    }

    public final String format(double it) {
        String result = Axis.getDefaultFormatter().format(it);
        Intrinsics.checkNotNullExpressionValue(result, "DEFAULT_FORMATTER.format(it)");
        return result;
    }

    @Override
    public Object invoke(Object value) {
        return format(((Number) value).doubleValue());
    }
}
