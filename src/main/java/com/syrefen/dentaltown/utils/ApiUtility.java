package com.syrefen.dentaltown.utils;

import android.content.Context;

/**
 * Addresses of the site's upload services and of the files members upload.
 */
public class ApiUtility {

    /** Base of member files: &lt;base&gt;&lt;memberId&gt;/avatars/&lt;file&gt;, &lt;base&gt;&lt;memberId&gt;/&lt;file&gt;. */
    public static String getUserUploadsUrl(Context context) {
        return AppProperties.property(context, "UserUploadsUrl");
    }

    /** The image upload service method, e.g. "UploadPostImageAsJpeg" or "UploadAvatarImageAsPng". */
    public static String getImageUploadUrl(Context context, String method) {
        return AppProperties.property(context, "SiteUrl") + method;
    }

    /** Base of uploaded post images: &lt;base&gt;&lt;memberId&gt;/&lt;imageName&gt;. */
    public static String getImageStoreUploadUrl(Context context) {
        return getUserUploadsUrl(context);
    }
}
