package com.dalraria.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date stamps for file names.
 */
public class DateProcessUtils {

    /**
     * Current local time as "yyyyMMddHHmmss", e.g. "20240131235959".
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
