/*
 * Tests GameActivity under Robolectric by launching it through the app's launch intent and
 * checking its SDL surface, orientation lock, and message box. The message box tests imitate the
 * game: a separate thread calls messageboxShowMessageBox, which posts the dialog to the UI thread
 * and blocks until a button's id is notified. The test thread drives the main looper until the
 * dialog exists, acts on its views or keys, then drives the looper again and collects the thread's
 * result. ShadowDialog.reset clears the latest dialog so that each loop waits for its own box.
 */
package local.preservation.chaosrings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** Starts the activity that the app's launch intent resolves to, as the launcher does. */
    private static GameActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("local.preservation.chaosrings3");
        // Fails early if the launcher intent resolves to any other activity, so every test runs
        // against the manifest's real entry point.
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's call from its own thread; the UI thread runs until the dialog shows. */
    private static FutureTask<Integer> showBox(GameActivity activity, String message,
            int[] buttonFlags, int[] buttonIds, String[] buttonTexts) throws Exception {
        FutureTask<Integer> answer = new FutureTask<>(() -> activity.messageboxShowMessageBox(
            "Title", message, buttonFlags, buttonIds, buttonTexts));
        Thread game = new Thread(answer);
        game.setDaemon(true); // a box with no buttons never answers
        game.start();
        // The box is shown by a message posted from the game thread, so the looper must be idled
        // repeatedly until that post has run and the dialog exists.
        while (ShadowDialog.getLatestDialog() == null) {
            Thread.sleep(10);
            idle();
        }
        return answer;
    }

    private static int answer(FutureTask<Integer> answer) throws Exception {
        idle(); // the dismiss listener runs from a posted message
        // The timeout turns a dismissal that never notifies the waiting thread into a test failure
        // instead of a hang.
        return answer.get(5, TimeUnit.SECONDS);
    }

    /**
     * Searches depth first and checks a view before its children, so it returns the first match in
     * that order, or null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static GameActivity.CappedScroll scroll(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView(), GameActivity.CappedScroll.class);
    }

    /**
     * The buttons are the children of the one view inside the horizontal scroller, so child index
     * i is the i-th button text.
     */
    private static ViewGroup buttonRow(AlertDialog dialog) {
        return (ViewGroup) find(dialog.getWindow().getDecorView(), HorizontalScrollView.class)
            .getChildAt(0);
    }

    @Test
    public void launcherStartsGameActivityOnTheSurface() {
        GameActivity activity = launch();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof SDLSurface);
        assertFalse(content.getDefaultFocusHighlightEnabled());
        // SDLActivity logs a warning under the SDL tag for each library it cannot load, so the
        // first such line ending in " main" shows that main is the first library getLibraries
        // names.
        assertTrue(ShadowLog.getLogsForTag("SDL").get(0).msg.endsWith(" main"));
    }

    @Test
    public void orientationLockFromTheGameThread() throws Exception {
        GameActivity activity = launch();
        // Each pair is passed as the two arguments; for example, (true, true) must give reverse
        // landscape.
        boolean[][] calls = {{true, false}, {true, true}, {false, true}};
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE};
        for (int i = 0; i < calls.length; ++i) {
            boolean[] call = calls[i];
            Thread game = new Thread(() -> activity.setOrientationLock(call[0], call[1]));
            game.start();
            // Joining and then idling lets any orientation request posted from the game thread
            // take effect before it is read.
            game.join();
            idle();
            assertEquals(expected[i], activity.getRequestedOrientation());
        }
    }

    @Test
    public void messageBoxReturnsThePressedButtonsId() throws Exception {
        FutureTask<Integer> answer = showBox(launch(), "Message",
            new int[] {0, 0, 0}, new int[] {7, 8, 9}, new String[] {"Yes", "No", "Later"});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        TextView message = (TextView) scroll(dialog).getChildAt(0);
        assertEquals("Message", message.getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(3, buttonRow(dialog).getChildCount());
        // Clicking the second button must return buttonIds[1], which is 8; the flags are all zero
        // here, so the mapping depends on position alone.
        buttonRow(dialog).getChildAt(1).performClick();
        assertEquals(8, answer(answer));
    }

    @Test
    public void enterAndEscapeClickTheirButtonsOnceOnRelease() throws Exception {
        int[] keys = {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ESCAPE};
        int[] expected = {10, 20};
        GameActivity activity = launch();
        for (int i = 0; i < keys.length; ++i) {
            ShadowDialog.reset();
            FutureTask<Integer> answer = showBox(activity, "Message",
                new int[] {1, 2}, new int[] {10, 20}, new String[] {"OK", "Cancel"});
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // An unrelated key is left unhandled, while Enter picks the button flagged 1 (id 10)
            // and Escape the one flagged 2 (id 20).
            assertFalse(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
            assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            idle();
            // The key press alone must not answer; only the matching release clicks, which keeps
            // it to one click per key.
            assertTrue(dialog.isShowing());
            assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keys[i])));
            assertEquals(expected[i], answer(answer));
        }
    }

    @Test
    public void nullButtonTextsGiveNoButtons() throws Exception {
        showBox(launch(), "Message", null, null, null);
        assertEquals(0, buttonRow((AlertDialog) ShadowDialog.getLatestDialog()).getChildCount());
    }

    @Test
    public void dialogWidthFollowsTheScreensOrientation() throws Exception {
        String[] qualifiers = {"land", "port"};
        float[] fractions = {0.80f, 0.94f};
        for (int i = 0; i < qualifiers.length; ++i) {
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            ShadowDialog.reset();
            GameActivity activity = launch();
            showBox(activity, "Message", null, null, null);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // The width is truncated to an int; for example, a landscape screen 1000 pixels wide
            // gives 800.
            assertEquals((int) (metrics.widthPixels * fractions[i]),
                ShadowDialog.getLatestDialog().getWindow().getAttributes().width);
        }
    }

    @Test
    public void longMessageScrollsWithinHalfTheScreen() throws Exception {
        GameActivity activity = launch();
        showBox(activity, "Line\n".repeat(200), null, null, null);
        GameActivity.CappedScroll scroll = scroll((AlertDialog) ShadowDialog.getLatestDialog());
        // With 200 lines the text is taller than the cap; for example, on an 800-pixel-high screen
        // the scroller stays at 400 while its child is larger.
        int cap = activity.getResources().getDisplayMetrics().heightPixels / 2;
        assertEquals(cap, scroll.getHeight());
        assertTrue(scroll.getChildAt(0).getHeight() > cap);
    }
}
