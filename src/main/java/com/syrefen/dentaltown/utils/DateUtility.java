/*
 * Formats time values as short readable strings: elapsed seconds as a relative age, and a
 * colon-separated media duration as whole minutes. Both methods are static and keep no state.
 */
package com.syrefen.dentaltown.utils;

public class DateUtility {

    /**
     * Convert Seconds to time string in this format: "X hour ago" This is used to display the time
     * since a forum was posted
     */
    public static String secondsToTime(double seconds, boolean abbreviated) {
        int temp = (int) seconds;

        // Seconds are truncated to whole minutes before any branch, so 0 to 59 seconds give "0
        // minutes ago" and 90 seconds gives "1 minute ago".
        temp = temp / 60;

        String result = "";

        if (temp == 1) {
            // one minute
            result = temp + " minute ago";
            if (abbreviated) {
                result = "1m";
            }
        } else if (temp < 60) {
            // under one hour
            result = temp + " minutes ago";
            if (abbreviated) {
                result = temp + "m";
            }
        } else if (temp >= 60 && temp < 120) {
            // one hour, singular
            temp = temp / 60;
            result = temp + " hour ago";
            if (abbreviated) {
                result = temp + "hr";
            }
        } else if (temp >= 120 && temp < 1440) {
            // make hours plural
            temp = temp / 60;
            // Hours are truncated: 7200 seconds is 120 minutes, giving "2 hours ago" or "2hrs",
            // while 119 minutes still reads as one hour.
            result = temp + " hours ago";
            if (abbreviated) {
                result = temp + "hrs";
            }
        } else if (temp >= 1440 && temp < 2880) {
            // days
            temp = temp / 1440;
            result = temp + " day ago";
            if (abbreviated) {
                result = temp + "d";
            }
        } else if (temp >= 2880 && temp < 43200) {
            // days plural
            temp = temp / 1440;
            // A day is 1440 minutes and a month is taken as 30 days, or 43200 minutes; 3 days,
            // which is 4320 minutes, gives "3 days ago" or "3d".
            result = temp + " days ago";
            if (abbreviated) {
                result = temp + "d";
            }
        } else if (temp >= 43200 && temp < 86400) {
            // month
            temp = temp / 43200;
            result = temp + " month ago";
            if (abbreviated) {
                result = temp + " month";
            }
        } else {
            // months plural
            temp = temp / 43200;
            // Everything from 86400 minutes up lands here, so 90 days gives "3 months ago"; the
            // abbreviated month forms keep their leading space, unlike the other units.
            result = temp + " months ago";
            if (abbreviated) {
                result = temp + " months";
            }
        }

        return result;
    }

    /**
     * Convert file duration string format (eg. 00:11:03 hh:mm:ss) into a string duration (eg. 11 min)
     */
    public static String fileDurationToTime(String fileDuration) {
        String time = "";

        // Null or empty input returns the empty string.
        if (fileDuration != null && !fileDuration.isEmpty()) {
            String[] parts = fileDuration.split(":");

            int duration = 0;

            // A single part is read as minutes, so "45" gives "45 mins".
            if (parts.length == 1) {
                duration += Integer.parseInt(parts[0]);
            } else if (parts.length == 3) {
                // Three parts are hours:minutes:seconds, and seconds add only whole minutes, so
                // "00:11:03" gives 11 and reads "11 mins".
                duration += (Integer.parseInt(parts[0]) * 60) + (Integer.parseInt(parts[1]));
                duration += (Integer.parseInt(parts[2]) / 60);
            } else {
                // Two parts, or any count other than one or three, use the first two as
                // minutes:seconds, so "05:30" gives 5.
                duration += Integer.parseInt(parts[0]);
                duration += (Integer.parseInt(parts[1]) / 60);
            }

            // Zero minutes, as with "00:00:45", shows as "< 1 min", and exactly one minute drops
            // the plural s. A non-numeric part throws NumberFormatException to the caller.
            if (duration < 1) {
                time += "< 1 min";
            } else {
                time += duration + " min" + (duration == 1 ? "" : "s");
            }
        }

        return time;
    }

}
