/*
 * Picks how a user adds a home screen widget on the running device by checking Build.MODEL and
 * Build.MANUFACTURER in a fixed order. A few manufacturers map straight to one method. For Samsung
 * the result also depends on the SDK level. For Motorola, a per-call list of model and SDK pairs
 * is searched from the top. Any other device gets UNKNOWN.
 */
package net.solbeno.android.qube.widget;

import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TutorialHelper {
    public static final String TAG = TutorialHelper.class.getSimpleName();

    /**
     * UNKNOWN is the fallback result, returned when no rule or mapping matches.
     */
    public enum WidgetAdditionMethod {
        UNKNOWN,
        LONG_PRESS,
        WIDGET_TAB;
    }

    /**
     * Returns the WidgetAdditionMethod for the current Android device.
     * Nexus models and Google devices use LONG_PRESS. On Samsung the value depends on the sdk:
     * sdk <= 18 gives WIDGET_TAB, else LONG_PRESS. LG uses WIDGET_TAB; HTC, Huawei and Sony use
     * LONG_PRESS. For Motorola a mapping list of model and sdk is used. Otherwise UNKNOWN.
     * @return See description
     */
    public static WidgetAdditionMethod getWidgetAdditionMethod() {
        // The UNKNOWN default is kept for unlisted manufacturers and for Motorola devices whose
        // exact model and SDK pair is not in the list.
        WidgetAdditionMethod widgetAdditionMethod = WidgetAdditionMethod.UNKNOWN;
        // This check runs before any manufacturer branch. Any model whose lowercased name starts
        // with "nexus" gets LONG_PRESS, whatever its manufacturer reports.
        if (Build.MODEL.toLowerCase().startsWith("nexus") ||
                Build.MANUFACTURER.toLowerCase().equals("google")) {
            widgetAdditionMethod = WidgetAdditionMethod.LONG_PRESS;
        } else if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            // Samsung has a widget tab for sdk <= 18
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                widgetAdditionMethod = WidgetAdditionMethod.LONG_PRESS;
            } else {
                widgetAdditionMethod = WidgetAdditionMethod.WIDGET_TAB;
            }
        } else if (Build.MANUFACTURER.toLowerCase().equals("lg") ||
                Build.MANUFACTURER.toLowerCase().equals("lge")) {
            widgetAdditionMethod = WidgetAdditionMethod.WIDGET_TAB;
        } else if (Build.MANUFACTURER.toLowerCase().equals("htc")) {
            widgetAdditionMethod = WidgetAdditionMethod.LONG_PRESS;
        } else if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
            widgetAdditionMethod = WidgetAdditionMethod.LONG_PRESS;
        } else if (Build.MANUFACTURER.toLowerCase().equals("sony")) {
            widgetAdditionMethod = WidgetAdditionMethod.LONG_PRESS;
        } else if (Build.MANUFACTURER.toLowerCase().equals("motorola")) {
            // An instance is needed because createMappingList is an instance method and
            // MotorolaMapping is a non-static inner class. The list is rebuilt on every Motorola
            // lookup.
            TutorialHelper tutorialHelper = new TutorialHelper();
            List<MotorolaMapping> mappingList = tutorialHelper.createMappingList();
            // The raw model and SDK level are logged at info level before matching, whether or not
            // a match is found.
            Log.i(TAG, Build.MODEL + " " + Build.VERSION.SDK_INT);
            Iterator<MotorolaMapping> iterator = mappingList.iterator();
            while (iterator.hasNext()) {
                MotorolaMapping mapping = iterator.next();
                // First matching entry wins
                if (mapping.model.equals(Build.MODEL.toLowerCase()) && mapping.osVersion == Build.VERSION.SDK_INT) {
                    widgetAdditionMethod = mapping.widgetAdditionMethod;
                    break;
                }
            }
        }
        return widgetAdditionMethod;
    }

    /**
     * One immutable row of the Motorola table. The model is lowercased at construction, so table
     * entries can be written in any case.
     */
    private class MotorolaMapping {
        public final String model;
        public final int osVersion;
        public final WidgetAdditionMethod widgetAdditionMethod;

        public MotorolaMapping(String model, int osVersion, WidgetAdditionMethod widgetAdditionMethod) {
            this.model = model.toLowerCase();
            this.osVersion = osVersion;
            this.widgetAdditionMethod = widgetAdditionMethod;
        }
    }
    /**
     * Builds the Motorola table in lookup order. Because the first match wins, moving an entry can
     * change which value a duplicated model and SDK pair resolves to.
     */
    private List<MotorolaMapping> createMappingList() {
        List<MotorolaMapping> mappingList = new LinkedList<>();
        mappingList.add(new MotorolaMapping("Moto G3",  21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("Moto G3",  22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("Moto G3",  23, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1032",   18, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1033",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1033",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1080",   16, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1080",   17, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1080",   18, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1080",   19, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1080",   21, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1254",   19, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1254",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1254",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1254",   23, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1505",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1505",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1505",   23, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1585",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1585",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1585",   23, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1563",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1563",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1563",   23, WidgetAdditionMethod.LONG_PRESS));
        // For SDK 21 and 22 these XT1033 entries are never reached, because earlier LONG_PRESS
        // entries match first. Only SDK 18 and 19 resolve to WIDGET_TAB here.
        mappingList.add(new MotorolaMapping("XT1033",   18, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1033",   19, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1033",   21, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1033",   22, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1069",   19, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1069",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1069",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1069",   23, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1526",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1526",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1526",   23, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1058",   16, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1058",   17, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1058",   18, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1058",   19, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1058",   21, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1058",   22, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1565",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1565",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1565",   23, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1030",   19, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1031",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1031",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1097",   19, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1097",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1097",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1097",   23, WidgetAdditionMethod.LONG_PRESS));
        // These repeat the XT1097 entries just above with the same values, so lookups give the
        // same result either way.
        mappingList.add(new MotorolaMapping("XT1097",   19, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1097",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1097",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1097",   23, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1063",   19, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1063",   21, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1063",   22, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1063",   23, WidgetAdditionMethod.LONG_PRESS));
        mappingList.add(new MotorolaMapping("XT1021",   19, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1021",   21, WidgetAdditionMethod.WIDGET_TAB));
        mappingList.add(new MotorolaMapping("XT1021",   22, WidgetAdditionMethod.WIDGET_TAB));
        return mappingList;
    }
}
