/*
 * Holds one attachment reference, with its shortened content type, its download href and an
 * optional value that is set later. The static helpers classify content types for NmsObject and
 * its callers.
 */
package com.google.android.clockwork.numbersync.api;

/**
 * References content attached to an NMS object.
 */
public class NmsPayloadPart {

    private String mValue;
    private String mContentType;
    private String mHref;

    public NmsPayloadPart(String contentType, String href) {
        mContentType = contentType;
        mHref = href;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getHref() {
        return mHref;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    /**
     * Exact, case-sensitive comparison, so parameters must already be stripped from the type, as
     * NmsObject.shortenContentType does; null gives false.
     */
    public static boolean isTextType(String contentType) {
        return "text/plain".equals(contentType) ||
                "text/html".equals(contentType) ||
                "application/vnd.wap.xhtml+xml".equals(contentType);
    }

    public static boolean isImageType(String contentType) {
        // Any subtype qualifies, for example "image/jpeg"; null gives false.
        return contentType != null && contentType.startsWith("image/");
    }

    public static boolean isSmilType(String contentType) {
        // Media types are case-insensitive, so "application/smil" and "APPLICATION/SMIL" both
        // match, with or without parameters.
        return contentType != null && contentType.regionMatches(true, 0, "application/smil", 0, 16);
    }
}
