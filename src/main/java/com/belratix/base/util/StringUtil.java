package com.belratix.base.util;

import java.util.Locale;

public class StringUtil {

    /**
     * An amount with thousands separators: 12500 gives "12,500".
     */
    public static String stringWithAmount(long amount) {
        return String.format(Locale.US, "%,d", amount);
    }
}
