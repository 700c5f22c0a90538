/*
 * Static helpers that rewrite HTML held in strings. Encode and EncodeLTGT escape characters, while
 * Decode and BasicDecode share one regex loop that swaps entity matches for characters. The
 * blockquote and image helpers scan tags with fixed patterns. Every public method returns an empty
 * string for null input, so calls can be chained. The only shared state is the static patterns and
 * the entity table, filled once when the class loads.
 */
package com.syrefen.dentaltown.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML text helpers: entity encoding and decoding, blockquote tidying, tappable image tags.
 */
public class HtmlUtility {

    /**
     * Maps entity names to characters. decode lowercases the name before looking it up, so &AMP;
     * decodes like &amp;.
     */
    private static final Map<String, String> ENTITIES = new HashMap<>();
    static {
        String[] pairs = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00A0",
                "ndash", "\u2013", "mdash", "\u2014", "hellip", "\u2026", "lsquo", "\u2018", "rsquo", "\u2019",
                "ldquo", "\u201C", "rdquo", "\u201D", "copy", "\u00A9", "reg", "\u00AE", "trade", "\u2122",
                "bull", "\u2022", "deg", "\u00B0", "middot", "\u00B7", "laquo", "\u00AB", "raquo", "\u00BB"};
        // pairs alternates name and value, so stepping by two keeps each name with the character
        // after it.
        for (int i = 0; i < pairs.length; i += 2)
            ENTITIES.put(pairs[i], pairs[i + 1]);
    }

    /**
     * Group 1 is the entity body without & and ;, in decimal (#39), hex (#x27) or named (amp)
     * form. Text like "&foo" with no semicolon does not match and is kept as it is.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    /**
     * Only the five entities Encode writes, plus &apos;. Group 1 has the same shapes that decode
     * expects.
     */
    private static final Pattern BASIC_ENTITY = Pattern.compile("&(lt|gt|quot|apos|amp|#39);");
    /**
     * Group 1 captures the opening quote, so the backreference ends src at the same kind of quote.
     * Group 2 is the src value.
     */
    private static final Pattern IMG = Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*([\"'])(.*?)\\1[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINK_OPEN = Pattern.compile("<(acit|acet)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINK_CLOSE = Pattern.compile("</(acit|acet)\\s*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is "/" for a closing tag and empty for an opening one. Any attributes are matched,
     * so the replacements that use this pattern drop them.
     */
    private static final Pattern QUOTE_TAG = Pattern.compile("<(/?)blockquote\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    /** Encodes the characters that HTML gives meaning to. */
    public static String Encode(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The apostrophe becomes the numeric &#39;, which BasicDecode accepts as well as
                // &apos;.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Encodes only &lt; and &gt;, e.g. of an XML payload sent as a form value. */
    public static String EncodeLTGT(String s) {
        if (s == null)
            return "";
        return s.replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Decodes named and numeric entities in one pass. */
    public static String Decode(String s) {
        return decode(s, ENTITY);
    }

    /** Decodes only the entities that Encode writes. */
    public static String BasicDecode(String s) {
        return decode(s, BASIC_ENTITY);
    }

    private static String decode(String s, Pattern pattern) {
        if (s == null)
            return "";
        // Without any '&' no entity can match, so the input is returned unchanged.
        if (s.indexOf('&') < 0)
            return s;
        Matcher m = pattern.matcher(s);
        // appendReplacement and appendTail are used here with a StringBuffer.
        StringBuffer sb = new StringBuffer(s.length());
        while (m.find()) {
            String name = m.group(1);
            String value = null;
            if (name.startsWith("#")) {
                try {
                    // An x after # means hex. "#x41" parses "41" in base 16 to 65, and "#65"
                    // parses "65" in base 10; both give "A".
                    int code = (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X'))
                            ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                    // toChars gives a surrogate pair for code points above U+FFFF.
                    value = new String(Character.toChars(code));
                } catch (IllegalArgumentException ex) {
                    // Too many digits (NumberFormatException) and an invalid code point in toChars
                    // are both IllegalArgumentException. The entity is then kept as written.
                    value = null;
                }
            } else {
                value = ENTITIES.get(name.toLowerCase());
            }
            // quoteReplacement stops a decoded $ or \ from being read as a group reference.
            // Unknown names are put back as matched.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Wraps each image not already in a link element as &lt;acit src="X"&gt;&lt;img …&gt;&lt;/acit&gt;, so it can be tapped. */
    public static String linkifyImageTags(String html) {
        if (html == null)
            return "";
        Matcher m = IMG.matcher(html);
        StringBuilder sb = new StringBuilder(html.length() + 64);
        int last = 0;
        while (m.find()) {
            String before = html.substring(0, m.start());
            // An image is skipped when more acit or acet elements open than close before it,
            // meaning it already sits inside one. Skipping leaves last unchanged, so the image is
            // copied later with the text around it.
            if (count(LINK_OPEN, before) > count(LINK_CLOSE, before))
                continue;
            // For example, <img src="a.jpg"> becomes <acit src="a.jpg"><img src="a.jpg"></acit>,
            // with the src value copied as it stands.
            sb.append(html, last, m.start())
              .append("<acit src=\"").append(m.group(2)).append("\">")
              .append(m.group())
              .append("</acit>");
            last = m.end();
        }
        sb.append(html.substring(last));
        return sb.toString();
    }

    private static int count(Pattern p, String s) {
        Matcher m = p.matcher(s);
        int n = 0;
        while (m.find())
            n++;
        return n;
    }

    /** Plain blockquote tags, without line breaks just inside them. */
    public static String cleanupBlockquotes(String html) {
        if (html == null)
            return "";
        // First rewrites every quote tag as a bare <blockquote> or </blockquote>, so the next two
        // patterns only need the bare form. Then it strips runs of whitespace and <br> just after
        // an opening tag and just before a closing tag. For example, "<blockquote class=q><br> hi
        // <br/></blockquote>" becomes "<blockquote>hi</blockquote>".
        return QUOTE_TAG.matcher(html).replaceAll("<$1blockquote>")
                .replaceAll("(?i)(<blockquote>)(\\s|<br\\s*/?>)+", "$1")
                .replaceAll("(?i)(\\s|<br\\s*/?>)+(</blockquote>)", "$2");
    }

    /** Drops quotes (with their text) inside the html, so quoting it gives a single level of quote. */
    public static String createSingleBlockquote(String html) {
        if (html == null)
            return "";
        Matcher m = QUOTE_TAG.matcher(html);
        StringBuilder sb = new StringBuilder(html.length());
        int depth = 0;
        int last = 0;
        while (m.find()) {
            boolean closing = !m.group(1).isEmpty();
            // Text is copied only while depth is 0, outside every quote. The text before an
            // outermost opening tag is kept, and everything up to its matching close is dropped
            // with the tags.
            if (depth == 0 && !closing)
                sb.append(html, last, m.start());
            // Clamped at zero, so an unmatched closing tag cannot make depth negative.
            depth = closing ? Math.max(0, depth - 1) : depth + 1;
            last = m.end();
        }
        // A quote still open at the end takes the rest of the text with it: "x<blockquote>y" gives
        // "x".
        if (depth == 0)
            sb.append(html.substring(last));
        return sb.toString().trim();
    }

    /** Gives every blockquote the site's quote style. */
    public static String stylizeBlockquotes(String html) {
        if (html == null)
            return "";
        // Attributes are stripped first, so every opening tag ends up with exactly this one style
        // attribute.
        return QUOTE_TAG.matcher(html).replaceAll("<$1blockquote>")
                .replaceAll("(?i)<blockquote>", "<blockquote style=\"border-left:3px solid #999999;margin:0 0 0 8px;padding-left:8px\">");
    }

    /** Replaces Windows-1252 "smart" characters with plain ones. */
    public static String stripWindowsChars(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // Covers both the Unicode curly quotes and the C1 control codes where Windows-1252
                // puts these characters.
                case '\u2018': case '\u2019': case '\u0091': case '\u0092': sb.append('\''); break;
                case '\u201C': case '\u201D': case '\u0093': case '\u0094': sb.append('"'); break;
                case '\u2013': case '\u0096': sb.append('-'); break;
                // An em dash becomes two hyphens, unlike the en dash.
                case '\u2014': case '\u0097': sb.append("--"); break;
                case '\u2026': case '\u0085': sb.append("..."); break;
                case '\u00A0': sb.append(' '); break;
                default:
                    // Any other C1 control character (U+0080 to U+009F) is dropped. Everything
                    // else is kept.
                    if (c < '\u0080' || c > '\u009F')
                        sb.append(c);
            }
        }
        return sb.toString();
    }
}
