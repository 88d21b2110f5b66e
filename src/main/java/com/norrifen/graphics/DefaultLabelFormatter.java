package com.norrifen.graphics;

import f.b0.c.k;
import f.b0.c.l;

final class DefaultLabelFormatter extends l implements f.b0.b.l {
    public static final DefaultLabelFormatter INSTANCE = new DefaultLabelFormatter();

    DefaultLabelFormatter() {
        super(1);
    }

    public final String format2(double it) {
        String result = Axis.getDefaultFormatter().format(it);
        k.d(result, "DEFAULT_FORMATTER.format(it)");
        return result;
    }

    @Override
    public Object j(Object p1) {
        return format2(((Number) p1).doubleValue());
    }
}
