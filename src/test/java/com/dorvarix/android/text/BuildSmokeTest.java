/*
 * Checks that the test build sees the app's resources and code: the app name string,
 * StringUtils.toInt parsing "12", and its fallback to the default 7 for "x".
 */
package com.dorvarix.android.text;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class BuildSmokeTest {

    @Test
    public void readsTheAppsOwnResourcesAndCode() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("財經新聞", context.getString(R.string.app_name));
        assertEquals(12, StringUtils.toInt("12", 0));
        assertEquals(7, StringUtils.toInt("x", 7));
    }
}
