/*
 * Finds installed icon packs and reads the drawable names that one pack declares. Packs are found
 * by asking the package manager for activities that handle the themes intent action, and each
 * match becomes an IconItem of package name, label and icon. For a single pack, the names come
 * from its appfilter XML, read from its compiled xml resources or, failing that, from its assets.
 * The constructor already runs one scan, and each later call to loadIconEntries replaces the
 * stored list with a new one.
 */
package com.alrivia.launcher.ui.settings.editicons;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.alrivia.launcher.ui.settings.editicons.model.IconItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackLoader {


    private Context context;
    /**
     * Replaced, not appended to, on each scan.
     */
    private ArrayList<IconItem> entries;

    public IconPackLoader(Context context) {
        this.context = context;
        loadIconEntries();
    }

    /**
     * Returns an empty list when no activity handles the action. The returned list is the same
     * object as the entries field, so a caller that adds rows to it also changes this loader's
     * stored list.
     */
    public ArrayList loadIconEntries() {

        entries = new ArrayList<>();
        final PackageManager pm = context.getPackageManager();

        Intent intent = new Intent();
        intent.setAction("org.adw.launcher.THEMES");
        // GET_META_DATA makes the returned ResolveInfo objects carry each activity's meta-data.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
        ArrayList<ResolveInfo> apps = new ArrayList<ResolveInfo>(resolveInfos);

        for (ResolveInfo resolveInfo : apps) {
            entries.add(new IconItem(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.loadLabel(pm).toString(), resolveInfo.loadIcon(pm)));
        }

        return entries;
    }

    /**
     * Returns the distinct values of every item tag's drawable attribute, in the order they first
     * appear. For example, items naming "clock", "mail" and "clock" give ["clock", "mail"]. A
     * missing package, no appfilter in either place, or malformed XML returns whatever was
     * collected before the failure, possibly an empty list, and no exception escapes.
     */
    public ArrayList<String> loadAppFilterDrawables(final String packageName) {
        final ArrayList<String> drawableNames = new ArrayList<>();
        final HashSet<String> seenItems = new HashSet<>();
        final PackageManager packageManager = context.getPackageManager();
        Resources resources;
        XmlPullParser xmlPullParser = null;
        InputStream appFilterStream = null;
        try {
            resources = packageManager.getResourcesForApplication(packageName);
            // getIdentifier returns 0 when the package has no xml resource named appfilter, which
            // sends the search to the assets instead.
            int appFilterId = resources.getIdentifier("appfilter", "xml", packageName);
            if (appFilterId > 0) {
                xmlPullParser = resources.getXml(appFilterId);
            } else {
                // no resources appfilter found in the ADW Theme apk file, try in assets now
                try {
                    appFilterStream = resources.getAssets()
                            .open("appfilter.xml");
                    XmlPullParserFactory factory = XmlPullParserFactory
                            .newInstance();
                    factory.setNamespaceAware(true);
                    xmlPullParser = factory.newPullParser();
                    // The asset file is read as UTF-8 regardless of any encoding declared inside
                    // it.
                    xmlPullParser.setInput(appFilterStream, "utf-8");
                } catch (IOException e) {
                    // no appfilter.xml in the assets either; the parser stays null
                }
            }
            // Null here means neither source exists, and the method then returns the empty list.
            if (xmlPullParser != null) {

                int eventType = xmlPullParser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    if (eventType == XmlPullParser.START_TAG) {
                        String parserItem = xmlPullParser.getName();

                        String filterName;
                        if (parserItem.equals("iconback")) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (xmlPullParser.getAttributeName(i)
                                        .startsWith("img")) {
                                    xmlPullParser.getAttributeValue(i);
                                }
                            }
                        }
                        // getting iconmask (if exists)
                        else if (parserItem.equals("iconmask")) {
                            if (xmlPullParser.getAttributeCount() > 0) {
                                if (xmlPullParser.getAttributeName(0).equals("img1")) {
                                    xmlPullParser.getAttributeValue(0);
                                }
                            }
                        }
                        // getting iconupon (if exists)
                        else if (parserItem.equals("iconupon")) {
                            if (xmlPullParser.getAttributeCount() > 0) {
                                if (xmlPullParser.getAttributeName(0).equals("img1")) {
                                    xmlPullParser.getAttributeValue(0);
                                }
                            }
                        }
                        // getting scale (if exists)
                        else if (parserItem.equals("scale")) {
                            if (xmlPullParser.getAttributeCount() > 0) {
                                filterName = xmlPullParser.getAttributeName(0);
                                filterName.equals("factor");
                            }
                        } else if (parserItem.equals("item")) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (xmlPullParser.getAttributeName(i)
                                        .equals("component")) {
                                    xmlPullParser.getAttributeValue(i);

                                } else if (xmlPullParser.getAttributeName(i)
                                        .equals("drawable")) {
                                    // HashSet.add returns false for a name already seen, so
                                    // duplicates are dropped while the list keeps first-seen
                                    // order.
                                    if (seenItems.add(xmlPullParser.getAttributeValue(i)))
                                        drawableNames.add(xmlPullParser.getAttributeValue(i));

                                }
                            }

                        }
                    }
                    // next() throws on malformed XML, and the catches below turn that into an
                    // early return of the partial list.
                    eventType = xmlPullParser.next();
                }
            }

        } catch (PackageManager.NameNotFoundException | XmlPullParserException ignored) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only a resource parser is an XmlResourceParser that needs closing; the asset parser
            // is released by closing its stream below.
            if (xmlPullParser instanceof XmlResourceParser) {
                ((XmlResourceParser) xmlPullParser).close();
            }
            if (appFilterStream != null) {
                try {
                    appFilterStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return drawableNames;
    }
}
