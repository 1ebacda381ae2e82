/*
 * Opens the response screen for a push button whose action number picks the kind of answer. It
 * checks which input views show and what reaches the platform when the answer is validated. open
 * wraps the push in a NotificationMessage and names the button; the action number also ends the
 * push id, so action 10 gives r10. Text answers arrive as MediaEvent events, a picture goes to the
 * media endpoint, and pressing back sends a Cancel event.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ResponseActivityTest extends PlatformTest {
    @Before
    public void start() {
        startRegistered(settings());
    }

    private SMResponseActivity open(int action) {
        Bundle extras = PushPayload.extras("r" + action, 1, "Question", "Tell us");
        extras.putString("btn", "[" + PushPayload.button("answer", "Answer", "", action) + "]");
        Intent intent = new Intent(app, SMResponseActivity.class);
        intent.putExtra("Notification", new NotificationMessage(extras));
        intent.putExtra("NotificationButtonID", "answer");
        return Robolectric.buildActivity(SMResponseActivity.class, intent).setup().get();
    }

    @Test
    public void aTextAnswerIsSentAsAnEventAndClosesTheScreen() {
        SMResponseActivity activity = open(8);
        // Action 8 takes only text, so the picture section is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.pictureResponse).getVisibility());

        // Validating with an empty field keeps the screen open.
        shadowOf(activity).clickMenuItem(R.id.sm_action_response_validation);
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.textField)).setText("Great film");
        shadowOf(activity).clickMenuItem(R.id.sm_action_response_validation);

        assertTrue(activity.isFinishing());
        // The event carries the typed text and the id of the button that opened the screen.
        waitFor(() -> events("MediaEvent").size() == 1);
        assertEquals("Great film", events("MediaEvent").get(0).get("text").getAsString());
        assertEquals("answer", events("MediaEvent").get(0).get("BtnID").getAsString());
    }

    @Test
    public void aPictureAnswerAsksForStorageThenSendsTheTakenPictureAsMedia() {
        // Without storage permission the camera button stays hidden, and action 9 shows no text
        // input.
        SMResponseActivity denied = open(9);
        assertEquals(View.GONE, denied.findViewById(R.id.takePictureFromCamera).getVisibility());
        assertEquals(View.GONE, denied.findViewById(R.id.textResponse).getVisibility());

        // Granting the permission before building a new screen makes the camera button appear.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SMResponseActivity activity = open(9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.takePictureFromCamera).getVisibility());
        Intent result = new Intent();
        result.putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        // Feeds in what a camera capture returns, a small bitmap under the data extra, with
        // request code 3. The preview image then becomes visible.
        activity.onActivityResult(3, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgView).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.sm_action_response_validation);
        waitFor(() -> records(SMManager.END_POINT_MEDIA, null).size() == 1);
        // The picture arrives encoded and non-empty in media, with an empty text alongside.
        assertFalse(records(SMManager.END_POINT_MEDIA, null).get(0).get("media").getAsString().isEmpty());
        assertEquals("", records(SMManager.END_POINT_MEDIA, null).get(0).get("text").getAsString());
    }

    @Test
    public void bothWithTextOnlyGoAsAnEventAndBackSendsTheCancel() {
        SMResponseActivity activity = open(10);
        ((EditText) activity.findViewById(R.id.textField)).setText("Later");
        // With action 10 and only text filled in, the answer goes out as an event.
        shadowOf(activity).clickMenuItem(R.id.sm_action_response_validation);

        // A second screen for the same push is left with back, which sends Cancel carrying the
        // push id r10.
        open(10).onBackPressed();

        waitFor(() -> events("MediaEvent").size() == 1 && events("Cancel").size() == 1);
        assertEquals("r10", events("Cancel").get(0).get("MessageID").getAsString());
    }
}
