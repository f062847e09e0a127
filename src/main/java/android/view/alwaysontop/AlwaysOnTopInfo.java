/*
 * Builds the description of one AOT service from a ResolveInfo. The id is the component's short
 * flattened name. The constructor opens the service's metadata XML, skips to the first start tag
 * and reads an isDisableList resource attribute, which is 0 when absent. Missing metadata, or a
 * document with no tag, throws XmlPullParserException, so callers must catch it to skip that
 * service.
 */
package android.view.alwaysontop;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One AOT app, read from its service and its "android.alwaysontop" metadata. An isDisableList
 * attribute naming a resource leaves the app out of the enabled list.
 */
public final class AlwaysOnTopInfo {
    static final String META_DATA = "android.alwaysontop";

    final ResolveInfo mService;
    final String mId;
    final int mIsDisableListResId;

    public AlwaysOnTopInfo(Context context, ResolveInfo service)
            throws XmlPullParserException, IOException {
        mService = service;
        ServiceInfo si = service.serviceInfo;
        // For example, package com.x with service com.x.Foo gives "com.x/.Foo", the id that the
        // manager and the picker use as a key.
        mId = getComponent().flattenToShortString();

        PackageManager pm = context.getPackageManager();
        XmlResourceParser parser = si.loadXmlMetaData(pm, META_DATA);
        // loadXmlMetaData returns null when the service declares no metadata under this name.
        if (parser == null) {
            throw new XmlPullParserException("No " + META_DATA + " meta-data");
        }
        try {
            int type;
            // The empty loop body advances past the declaration, comments and text until the first
            // element or the end of the document.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                    && type != XmlPullParser.START_TAG) {
            }
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("Meta-data does not start with a tag");
            }
            // With a null namespace, the attribute is looked up by its bare name; 0 is returned
            // when it is missing or is not a resource reference.
            mIsDisableListResId = parser.getAttributeResourceValue(null, "isDisableList", 0);
        } finally {
            // The parser is closed even when the start-tag check throws.
            parser.close();
        }
    }

    public String getId() {
        return mId;
    }

    public ComponentName getComponent() {
        // A new ComponentName is built on each call.
        return new ComponentName(mService.serviceInfo.packageName, mService.serviceInfo.name);
    }

    public int getIsDisableListResourceId() {
        return mIsDisableListResId;
    }

    public CharSequence loadLabel(PackageManager pm) {
        return mService.loadLabel(pm);
    }
}
