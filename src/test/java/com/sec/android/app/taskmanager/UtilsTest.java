/*
 * Checks that Utils reports a locale change until writeLocaleConfig records the current
 * configuration. This is tested for a fresh app, for a new locale, and for a new mobile country
 * and network code with the same locale.
 */
package com.sec.android.app.taskmanager;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void localeChangeIsSeenUntilTheConfigIsWritten() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Utils.isLocaleChange(context));
        Utils.writeLocaleConfig(context);
        assertFalse(Utils.isLocaleChange(context));

        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertTrue(Utils.isLocaleChange(context));
        Utils.writeLocaleConfig(context);
        assertFalse(Utils.isLocaleChange(context));

        // Same language but new mcc and mnc qualifiers, which also counts as a change.
        RuntimeEnvironment.setQualifiers("mcc310-mnc004-fr-rFR");
        assertTrue(Utils.isLocaleChange(context));
    }
}
