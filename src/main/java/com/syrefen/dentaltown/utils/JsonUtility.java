/*
 * Reads typed values out of a Gson JsonArray by index, treating JSON null as an empty or zero
 * value. Most readers go through parseString, which turns null into "", so the string, boolean,
 * float and date readers share that rule. An index past the array's end makes JsonArray.get throw.
 * The Html, URL and decode variants pass text through HtmlUtility.Decode before use.
 */
package com.syrefen.dentaltown.utils;

import android.text.Html;

import com.google.gson.JsonArray;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonUtility {

    public static boolean parseBoolean( JsonArray data, int position )
    {
        String val = parseString(data, position);

        // The test ignores case, so "TRUE" and "1" give true, while null, "" and any other text
        // give false.
        return val.equalsIgnoreCase("true") || val.equalsIgnoreCase("1");
    }

    public static String parseString(JsonArray data, int position)
    {
        return data.get(position).isJsonNull() ? "" : data.get(position).getAsString();
    }

    public static String parseString(JsonArray data, int position, String defaultString)
    {
        String val = parseString(data, position);
        // Falls back to the default when the element is JSON null or an empty string.
        return !val.isEmpty() ? val : defaultString;
    }

    public static String parseStringAndDecode(JsonArray data, int position) {  return HtmlUtility.Decode(parseString(data, position)); }

    public static int parseInt(JsonArray data, int position)
    {
        return data.get(position).isJsonNull() ? 0 : data.get(position).getAsInt();
    }

    public static int parseInt(JsonArray data, int position, int defaultInt)
    {
        return !data.get(position).isJsonNull() ? data.get(position).getAsInt() : defaultInt;
    }
    public static String parseHtml(JsonArray data, int position)
    {
        return (data.get(position).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(data.get(position).getAsString())).toString().trim());
    }

    public static String parseURL(JsonArray data, int position) {return (data.get(position).isJsonNull() ? "" : HtmlUtility.Decode(data.get(position).getAsString()) ); }

    public static Float parseFloat(JsonArray data, int position)
    {
        // A JSON null becomes "", which makes Float.parseFloat throw NumberFormatException.
        return Float.parseFloat(parseString(data, position));
    }

    public static String parseDate(JsonArray data, int position, SimpleDateFormat formatter) {
        String value = parseString(data, position);

        if ( value != null && !value.isEmpty() )
        {
            // Keeps only digits and dots, e.g. "/Date(1400000000000)/" becomes "1400000000000",
            // which is read as epoch milliseconds.
            value = value.replaceAll("[^\\d.]", "");
            return formatter.format(new Date(Long.parseLong(value)));
        }

        return value;
    }

    public static long parseDate(JsonArray data, int position) {
        String value = parseString(data, position);

        if ( value != null && !value.isEmpty() )
        {
            value = value.replaceAll("[^\\d.]", "");
            return Long.parseLong(value);
        }

        return 0;
    }

    public static String formatDate(long date, SimpleDateFormat formatter){ return formatter.format(new Date(date)); }
}
