/*
 * Static string helpers: an empty check, substring counting, insertion before a marker, and
 * stripping of an XML string wrapper from upload responses.
 */
package com.syrefen.dentaltown.utils;

public class StringUtility {

	public static final int INDEX_NOT_FOUND = -1;

	public static boolean isEmpty(String str) { return str == null || str.length() == 0; }

	public static int countMatches(String str, String sub)
	{
		if (isEmpty(str) || isEmpty(sub)) {
			return 0;
		}

		int count = 0;
		int idx = 0;

		// The search resumes after each match, so matches don't overlap: "aaaa" with "aa" counts
		// 2.
		while ((idx = str.indexOf(sub, idx)) != INDEX_NOT_FOUND) {
			count++;
			idx += sub.length();
		}

		return count;
	}

    public static String injectString( String orig, String injectThis, String beforeThis )
    {
        if ( orig != null && !orig.isEmpty() )
        {
            // Inserts before the last occurrence: ("a.b.c", "X", ".") gives "a.bX.c". If there is
            // no occurrence, orig is unchanged.
            int index = orig.lastIndexOf(beforeThis);

            if ( index > INDEX_NOT_FOUND )
                orig = orig.substring( 0, index) + injectThis + orig.substring( index );
        }

        return  orig;
    }

	public static String cleanUploadApiString( String str )
	{
		// Line breaks are removed before the wrapper tags, then the remainder is trimmed. Null or
		// empty input is returned as is.
		if ( str != null && str.length() > 0 )
			str = str.replaceAll("(\r\n|\n\r|\r|\n)", "")
				.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "")
				.replace("<string xmlns=\"http://www.uploads-central.example/\">", "")
				.replace("<string xmlns=\"http://www.main-site.example/\">", "")
				.replace("</string>", "")
				.trim();

		return  str;
	}

}
