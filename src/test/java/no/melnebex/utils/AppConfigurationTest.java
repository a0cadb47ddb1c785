/*
 * Checks under Robolectric that AppConfiguration.getUserId follows the USER_ID value kept through
 * SharedPreferencesHelper: at the start the helper gives "" and getUserId gives "0", after "42" is
 * put and committed getUserId gives "42", and after null is put and committed they give "" and "0"
 * again.
 */
package no.melnebex.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest
{
    @Test
    public void userIdFollowsLoginAndLogout()
    {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        assertEquals("", sph.getValue(SharedPreferencesHelper.USER_ID));
        assertEquals("0", AppConfiguration.getUserId(context));

        // login stores the uid, logout writes null
        sph.putValue(SharedPreferencesHelper.USER_ID, "42");
        sph.commit();
        assertEquals("42", AppConfiguration.getUserId(context));
        sph.putValue(SharedPreferencesHelper.USER_ID, null);
        sph.commit();
        assertEquals("", sph.getValue(SharedPreferencesHelper.USER_ID));
        assertEquals("0", AppConfiguration.getUserId(context));
    }
}
