// Stand-in for Crashlytics' Answers ContentViewEvent: a content name and type.
package com.crashlytics.android.answers;

/**
 * Unlike the Answers ContentViewEvent, this stub has no content id and no custom attributes; it
 * keeps only a name and a type.
 */
public class ContentViewEvent {

    private String contentName;
    private String contentType;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public String toString() {
        return "{contentName=" + contentName + ", contentType=" + contentType + "}";
    }
}
