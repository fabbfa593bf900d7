/*
 * Formats timestamps with Joda-Time, builds the current clock time as a zero-padded string, and
 * capitalizes the first letter of each word in the result of currentDate.
 */
package com.library.controlcenter.util;

import java.util.Calendar;

public class DateTimeUtils {

    public static String formatDate(Long longDate, org.joda.time.format.DateTimeFormatter dateTimeFormatter) {

        return new org.joda.time.DateTime(longDate).toString(dateTimeFormatter);

    }


    public static String formatDate(Long longDate) {

        // The pattern gives the full weekday, the full month name and an unpadded day of month, in
        // the default locale.
        org.joda.time.format.DateTimeFormatter dateTimeFormatter = org.joda.time.format.DateTimeFormat.forPattern("EEEE, MMMM d");
        return formatDate(longDate, dateTimeFormatter);
    }

    public static String currentTime() {

        Integer hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Integer minute = Calendar.getInstance().get(Calendar.MINUTE);

        String strhour = hour.toString();
        String strminute = minute.toString();
        // Pads single-digit fields, so 9:05 becomes "09:05" instead of "9:5".
        if (strhour.length() == 1) {
            strhour = "0" + strhour;
        }
        if (strminute.length() == 1) {
            strminute = "0" + strminute;
        }

        return strhour + ":" + strminute;
    }

    public static String currentDate() {

        org.joda.time.DateTime dateTime = org.joda.time.DateTime.now();
        return capitalizeWords(formatDate(Long.valueOf(dateTime.getMillis())));

    }

    /**
     * Capitalizes each word within the text.
     */
    public static String capitalizeWords(String text) {
        StringBuilder sb = new StringBuilder(text);
        boolean found = true;
        for (int i = 0; i < sb.length(); i++) {
            // Only a plain space starts a new word. Other whitespace is neither capitalized nor
            // treated as a word break, so in "a\tb" the b stays lowercase.
            if (sb.charAt(i) == ' ')
                found = true;
            else if (found && !Character.isWhitespace(sb.charAt(i))) {
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
                found = false;
            }
        }
        return sb.toString();
    }

}
