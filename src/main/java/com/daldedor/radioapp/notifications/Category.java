/*
 * Parses one category element of a notifications XML stream into its modules, and passes subscribe
 * calls and preference calls down to each module.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Category {

    private String strName;
    private ArrayList<Module> arrModules;

    /**
     * The parser must sit on the <category> start tag. The constructor consumes events up to the
     * matching end tag and leaves the parser there, and it throws if the name attribute is missing
     * or empty.
     */
    Category(XmlPullParser objXmlParser) throws IOException, XmlPullParserException {
        arrModules = new ArrayList<Module>();
        strName = objXmlParser.getAttributeValue(null, "name");
        if (strName == null || strName.isEmpty()) {
            throw new XmlPullParserException("Missing name attribute for <category> tag");
        }
        // Other start tags are skipped but their children are still walked, so a <module> nested
        // deeper is still picked up. A document that ends before </category> returns without
        // error.
        int intEventType = objXmlParser.next();
        while (intEventType != XmlPullParser.END_DOCUMENT) {
            String strTag = objXmlParser.getName();
            switch (intEventType) {
                case XmlPullParser.START_TAG:
                    if (strTag.equalsIgnoreCase("module")) {
                        arrModules.add(new Module(this, objXmlParser));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (strTag.equalsIgnoreCase("category")) {
                        return;
                    }
                    break;
            }
            intEventType = objXmlParser.next();
        }
    }

    public String getName() {
        return strName;
    }

    public void subscribe(Context objContext) {
        for(Module objModule: arrModules) {
            objModule.subscribe(objContext);
        }
    }

    /**
     * Once one module returns true, the || short-circuits and later modules are not asked. With no
     * modules the result is false.
     */
    boolean receiveNotifications(AppCompatActivity objActivity) {
        boolean blnReceiveNotifications = false;
        for(Module objModule: arrModules) {
            if (blnReceiveNotifications || objModule.receiveNotifications(objActivity)) {
                blnReceiveNotifications = true;
            }
        }

        return blnReceiveNotifications;
    }

    /**
     * Writes the same value to every notification in every module.
     */
    public void setReceiveNotifications(AppCompatActivity objActivity, boolean blnValue) {
        for(Module objModule: arrModules) {
            objModule.setReceiveNotifications(objActivity, blnValue);
        }
    }
}
