/*
 * Converts date and time strings read from JSON objects into millisecond values, returning 0
 * whenever the property is null, empty or cannot be parsed. Dates use a "yyyy-MM-dd" formatter
 * that is created on first use and then reused by this instance. Times are "H:M:S" strings, or
 * three ints, turned into milliseconds since midnight.
 */
package com.melvarel.sdk;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

class DateHelper {
    private SimpleDateFormat dateFormat;
    SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        return dateFormat;
    }

    long getDateAsUnixTimestamp(JSONObject jsonObject, String property) {
        SimpleDateFormat dateFormat = getDateFormat();
        long timestamp = 0;
        try {
            if (!jsonObject.isNull(property)) {
                String dateAsString = jsonObject.getString(property);
                if (!dateAsString.equals("")) {
                    // The pattern has no zone, so the formatter uses the device's default time
                    // zone and the result is midnight local time for that day.
                    timestamp = dateFormat.parse(dateAsString).getTime();
                }
            }
        } catch (Exception ex) {
            SMLog.e("SM_SDK", "Error while parsing the property " + property, ex);
        }
        return timestamp;
    }

    long getTimeAsUnixTimestamp(JSONObject jsonObject, String property) {
        long timestamp = 0;
        try {
            if (!jsonObject.isNull(property)) {
                String timeAsString = jsonObject.getString(property);
                if (!timeAsString.equals("")) {
                    String[] splittedTime = timeAsString.split(":");
                    // Example: "08:30:15" gives 28800000 + 1800000 + 15000 = 30615000. A string
                    // with fewer than three parts, or a non-numeric part, throws inside the try
                    // and the method returns 0.
                    timestamp = (Integer.valueOf(splittedTime[0]) * 60 * 60 * 1000) + (Integer.valueOf(splittedTime[1]) *  60 * 1000) + (Integer.valueOf(splittedTime[2]) * 1000);
                }
            }
        } catch (Exception ex) {
            SMLog.e("SM_SDK", "Error while parsing the property " + property, ex);
        }
        return timestamp;
    }

    long getTimeAsUnixTimestamp(int hours, int minutes, int seconds) {
        // The sum is computed in int before it is widened to long, so it stays exact only while
        // the total is below Integer.MAX_VALUE, about 596 hours.
        return (hours * 60 * 60 * 1000) + (minutes *  60 * 1000) + (seconds * 1000);
    }
}
