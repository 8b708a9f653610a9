/*
 * Checks that plugin.tpnactivityindicator shows a dialog when asked and hides it when told. It
 * also follows the activity lifecycle: the dialog is hidden on pause and shown again on resume
 * only while the Lua side still wants it.
 */
package plugin.tpnactivityindicator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.fenvedor.engine.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityIndicatorTest {

    private static Dialog dialog() {
        // Idles the main looper so work queued on the main thread has run before the latest dialog
        // is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsAndHidesTheDialog() {
        Engine.start();
        Engine.run("indicator = require 'plugin.tpnactivityindicator'; indicator.setActivityIndicator(true)", "=show");
        assertTrue(dialog().isShowing());
        Engine.run("indicator.setActivityIndicator(false)", "=hide");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void pauseHidesAndResumeShowsAgainWhileWanted() {
        Engine.start();
        Engine.run("indicator = require 'plugin.tpnactivityindicator'; indicator.setActivityIndicator(true)", "=show");
        // Engine.activity is a Robolectric ActivityController, so pause() and resume() drive the
        // activity's lifecycle callbacks.
        Engine.activity.pause();
        assertFalse(dialog().isShowing());
        Engine.activity.resume();
        assertTrue(dialog().isShowing());
        Engine.run("indicator.setActivityIndicator(false)", "=hide");
        // After setActivityIndicator(false), a full pause and resume cycle must not bring the
        // dialog back.
        Engine.activity.pause().resume();
        assertFalse(dialog().isShowing());
    }
}
