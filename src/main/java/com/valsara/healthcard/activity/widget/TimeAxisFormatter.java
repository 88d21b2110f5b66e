package com.valsara.healthcard.activity.widget;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Date;

final class TimeAxisFormatter extends Lambda implements Function1 {
    public static final TimeAxisFormatter INSTANCE = new TimeAxisFormatter();

    TimeAxisFormatter() {
        super(1);
    }

    // X values are epoch milliseconds. Shifts the axis value by 300000 ms before formatting it as a
    // short date in the default locale, so a tick at midnight that comes back a few milliseconds
    // early still names its own day.
    public final String invoke(double value) {
        // Example: 1000.7 becomes 1000 ms and then 301000 ms; the fraction is dropped before the
        // shift.
        return ParameterGraph.getDateFormatter().format(new Date((long) value + 300000L));
    }

    @Override
    public Object invoke(Object o) {
        // Any Number is accepted and formatted as a double.
        return invoke(((Number) o).doubleValue());
    }
}
