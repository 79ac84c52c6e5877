/*
 * Checks TutorialHelper.getWidgetAdditionMethod against faked devices: each case sets the
 * manufacturer, model and SDK_INT in Build through Robolectric, then compares the returned method.
 * SDK_INT is captured when the test instance is built and written back after every test, because
 * the field is static and a changed value would otherwise carry into later tests.
 */
package net.solbeno.android.qube.widget;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import net.solbeno.android.qube.widget.TutorialHelper.WidgetAdditionMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TutorialHelperTest {

    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * All three values are set before each lookup, because one test makes several lookups in a row
     * on the same static fields.
     */
    private static WidgetAdditionMethod on(String manufacturer, String model, int sdk) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        return TutorialHelper.getWidgetAdditionMethod();
    }

    @Test
    public void knownMakersGetTheirMethod() {
        assertEquals(WidgetAdditionMethod.LONG_PRESS, on("Google", "Pixel", 30));
        // For LGE the model decides the result: Nexus 5 gives LONG_PRESS and G3 gives WIDGET_TAB.
        assertEquals(WidgetAdditionMethod.LONG_PRESS, on("LGE", "Nexus 5", 23));
        assertEquals(WidgetAdditionMethod.WIDGET_TAB, on("LGE", "G3", 23));
        // For samsung the SDK decides the result: 19 gives LONG_PRESS and 18 gives WIDGET_TAB.
        assertEquals(WidgetAdditionMethod.LONG_PRESS, on("samsung", "SM-G900", 19));
        assertEquals(WidgetAdditionMethod.WIDGET_TAB, on("samsung", "GT-I9300", 18));
        assertEquals(WidgetAdditionMethod.LONG_PRESS, on("HTC", "One", 23));
        assertEquals(WidgetAdditionMethod.LONG_PRESS, on("HUAWEI", "P9", 23));
        assertEquals(WidgetAdditionMethod.LONG_PRESS, on("Sony", "Z5", 23));
        assertEquals(WidgetAdditionMethod.UNKNOWN, on("Acme", "Phone", 23));
    }

    @Test
    public void motorolaModelsAreLookedUpByModelAndSdk() {
        assertEquals(WidgetAdditionMethod.WIDGET_TAB, on("motorola", "XT1080", 19));
        assertEquals(WidgetAdditionMethod.LONG_PRESS, on("motorola", "Moto G3", 22));
        assertEquals(WidgetAdditionMethod.LONG_PRESS, on("motorola", "XT1033", 21));
        // The XT1080 that maps to WIDGET_TAB on SDK 19 is UNKNOWN on SDK 23, and an unlisted model
        // is UNKNOWN as well.
        assertEquals(WidgetAdditionMethod.UNKNOWN, on("motorola", "XT1080", 23));
        assertEquals(WidgetAdditionMethod.UNKNOWN, on("motorola", "XT9999", 21));
    }
}
