// Stand-in for the weldabex toolkit's date helpers.
package com.weldabex.toolkit.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    public static String DateToString(Date date, DateStyle dateStyle) {
        return new SimpleDateFormat(dateStyle.getValue()).format(date);
    }

    public static Date addDay(Date date, int dayAmount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, dayAmount);
        return calendar.getTime();
    }
}
