/*
 * Opens the large text editor with a title and a prefilled value, appends text and confirms. It
 * then checks that the activity returns RESULT_OK with the whole edited text.
 */
package no.melnebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import no.melnebex.mellorautils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LargeTextActivityTest
{
    @Test
    public void editedTextIsReturnedAsValue()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LargeTextActivity.class);
        // The title extra fills the header and the value extra prefills the edit field.
        intent.putExtra("title", "Conclusion");
        intent.putExtra("value", "Scaffold checked");
        LargeTextActivity activity = Robolectric.buildActivity(LargeTextActivity.class, intent).setup().get();
        EditText editText = (EditText) activity.findViewById(R.id.editText);
        assertEquals("Conclusion", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Scaffold checked", editText.getText().toString());

        // Appends instead of replacing, so the check proves the returned value is the whole edited
        // text rather than the extra passed in.
        editText.append(", railing missing on level 3");
        // Confirming finishes with RESULT_OK and puts the text back under the same value key.
        activity.findViewById(R.id.buttonOK).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Scaffold checked, railing missing on level 3", shadow.getResultIntent().getStringExtra("value"));
    }
}
