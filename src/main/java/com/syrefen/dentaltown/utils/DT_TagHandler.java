/*
 * Extends Html.fromHtml with two custom tags: acit wraps a thumbnail with a DT_ClickableLinkSpan
 * to the full-size image, and acet wraps text with a DT_ClickableElementSpan for a video. On each
 * opening tag it reads the tag's attributes from the parser through reflection and drops a
 * zero-length marker span. On the matching closing tag it finds that marker, removes it and, if
 * text was emitted in between, attaches the real span over that text. Other tags are ignored here.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.xml.sax.XMLReader;

/**
 * DT_Tag to intercept html custom elements and convert them to custom spans
 */
public class DT_TagHandler implements Html.TagHandler {

    public Context context;

    /**
     * Holds the attributes of the most recently opened acit or acet tag, and the closing branch
     * reads from it.
     */
    HashMap<String, String> attributes;

    public DT_TagHandler(Context c) {
        context = c;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("acit")) {
            //  <acit src="full-size-image-url.png"><img src="thumbnail-url.png"></acit>
            int len = output.length();
            if (opening) {
                attributes = new HashMap<String, String>();
                processAttributes(xmlReader);
                // SPAN_MARK_MARK keeps the zero-length marker at this offset while text is
                // appended after it, so its start records where the element began.
                output.setSpan(new DT_ClickableLinkSpan("", context), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = getLast(output, DT_ClickableLinkSpan.class);
                // where is the marker's start; opening at length 10 and closing at length 15, for
                // example, gives a span over 10 to 15 with the tag's src.
                int where = output.getSpanStart(obj);

                output.removeSpan(obj);

                // An element with no content leaves where equal to len, so no clickable span is
                // added.
                if (where != len) {

                    String source = attributes.get("src");

                    DT_ClickableLinkSpan cls = new DT_ClickableLinkSpan(source, context);
                    // Flag 0 differs from SPAN_MARK_MARK, so getLast never mistakes this finished
                    // span for an open marker.
                    output.setSpan(cls, where, len, 0);
                }
            }
        } else if (tag.equalsIgnoreCase("acet")) {
            //  <acet src="video-url.mp4">Text about the element link</acet>
            int len = output.length();
            if (opening) {
                attributes = new HashMap<String, String>();
                processAttributes(xmlReader);
                output.setSpan(new DT_ClickableElementSpan("", "", context), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = getLast(output, DT_ClickableElementSpan.class);
                int where = output.getSpanStart(obj);

                output.removeSpan(obj);

                if (where != len) {

                    String source = attributes.get("src");
                    String title = attributes.get("title");

                    DT_ClickableElementSpan cls = new DT_ClickableElementSpan(source, title, context);
                    output.setSpan(cls, where, len, 0);
                }
            }
        }
    }


    /**
     * Searches backwards for a span of the given kind that still carries the marker flag, so the
     * last open marker in getSpans order is returned; it returns null when there is none.
     */
    private Object getLast(Editable text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);

        if (objs.length == 0) {
            return null;
        }
        else {
            for (int i = objs.length; i > 0; i--) {
                if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    return objs[i - 1];
                }
            }
        }

        return null;
    }

    /**
     * Use reflection to get the attribute values out of the xml
     */
    private void processAttributes(final XMLReader xmlReader) {
        try {
            // The field names belong to the internal parser that Html.fromHtml passes in; if any
            // lookup fails the exception is logged and attributes stays empty, so src and title
            // read as null.
            Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");

            elementField.setAccessible(true);

            Object element = elementField.get(xmlReader);
            Field attsField = element.getClass().getDeclaredField("theAtts");

            attsField.setAccessible(true);

            Object atts = attsField.get(element);
            Field dataField = atts.getClass().getDeclaredField("data");

            dataField.setAccessible(true);

            String[] data = (String[]) dataField.get(atts);
            Field lengthField = atts.getClass().getDeclaredField("length");

            lengthField.setAccessible(true);

            int len = (Integer) lengthField.get(atts);

            for(int i = 0; i < len; i++) {
                // The array holds five strings per attribute in SAX AttributesImpl layout (uri,
                // local name, qualified name, type, value), so entry i's name is at i*5+1 and its
                // value at i*5+4; for i = 1 these are indexes 6 and 9.
                this.attributes.put(data[i * 5 + 1], data[i * 5 + 4]);
            }
        }
        catch (Exception e) {
            Log.d("Dentaltown", "Exception: " + e);
        }
    }
}
