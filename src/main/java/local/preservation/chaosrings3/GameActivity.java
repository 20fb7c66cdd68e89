package local.preservation.chaosrings3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Launcher GameActivity for Chaos Rings 3 LOCAL PRESERVATION EDITION.
 * Extends SDLActivity to load SDL and host the native game.
 * Handles orientation lock and the Android messagebox.
 */
public class GameActivity extends SDLActivity {

    /**
     * Sets the current orientation lock.
     *
     * @param locked true to lock to a fixed landscape orientation, false for
     *               user-controlled landscape.
     * @param reversed when locked, true for reverse landscape instead of landscape.
     */
    public void setOrientationLock(boolean locked, boolean reversed) {
        // Unlocked still stays landscape; the user can only flip between the two landscape sides.
        final int orientation = locked 
            ? (reversed 
                ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE 
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            : ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        // setRequestedOrientation must run on the UI thread, so this may be called from any
        // thread.
        runOnUiThread(() -> setRequestedOrientation(orientation));
    }

    /**
     * Returns the native library to load.
     *
     * @return Array containing "main" (loads as libmain.so).
     */
    @Override
    protected String[] getLibraries()
    {
        return new String[] {
            "main"
        };
    }

    /**
     * Creates the SDL surface.
     *
     * - API 26+: Disables the default focus highlight.
     *
     * @param context The context to create the surface with.
     * @return The configured SDLSurface.
     */
    @Override
    protected SDLSurface createSDLSurface(Context context) {
        SDLSurface surface = super.createSDLSurface(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            surface.setDefaultFocusHighlightEnabled(false);
        }
        return surface;
    }

    /**
     * Replaces SDLActivity's default messagebox with a dialog whose message
     * scrolls within a height cap and whose width is capped to the screen.
     * Must still write to messageboxSelection and notify() on dismiss, or the
     * native caller waiting on it never resumes.
     */
    @Override
    protected void messageboxCreateAndShow(Bundle args) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float scale = metrics.density;

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(args.getString("title"));
        // Back and outside touches do not dismiss it.
        dialog.setCancelable(false);
        // Selection is written by the button handler before dismiss(), so the waiting native
        // thread sees the chosen id once notified here.
        dialog.setOnDismissListener(d -> {
            synchronized (messageboxSelection) {
                messageboxSelection.notify();
            }
        });

        final TextView message = new TextView(this);
        message.setText(args.getString("message"));
        message.setGravity(Gravity.START);
        // 15sp text, 20dp horizontal and 8dp vertical padding.
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        // Pixels from dp, truncated: at density 2.0 this gives 40px and 16px.
        int horizontalPadding = (int)(20 * scale);
        int verticalPadding = (int)(8 * scale);
        message.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        // Cap the message's height at half the screen so a long body scrolls
        // instead of pushing the title and buttons off-screen.
        final int messageCap = (int)(metrics.heightPixels * 0.5f);
        // With a 1080px-tall screen, the cap is 540px.
        final CappedScroll scroll = new CappedScroll(this, messageCap);
        scroll.addView(message);

        final int[] buttonFlags = args.getIntArray("buttonFlags");
        final int[] buttonIds = args.getIntArray("buttonIds");
        final String[] buttonTexts = args.getStringArray("buttonTexts");

        final SparseArray<Button> buttons = new SparseArray<>();
        // Buttons live in a horizontally scrollable row so they never overflow
        // the dialog's width.
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);

        // A null buttonTexts yields a dialog with no buttons; otherwise buttonIds and buttonFlags
        // must be at least as long as buttonTexts.
        for (int i = 0; buttonTexts != null && i < buttonTexts.length; ++i) {
            final Button button = new Button(this);
            final int id = buttonIds[i];
            button.setText(buttonTexts[i]);
            button.setAllCaps(false); // override Material's uppercase default
            button.setOnClickListener(v -> {
                // This must be set before dismiss(), because dismissing runs the listener that
                // wakes the native waiter.
                messageboxSelection[0] = id;
                dialog.dismiss();
            });
            // 1 = SDL_MESSAGEBOX_BUTTON_RETURNKEY_DEFAULT
            if ((buttonFlags[i] & 1) != 0) {
                // If several buttons carry the same flag, the last one in the array takes the key.
                buttons.put(KeyEvent.KEYCODE_ENTER, button);
            }
            // 2 = SDL_MESSAGEBOX_BUTTON_ESCAPEKEY_DEFAULT
            if ((buttonFlags[i] & 2) != 0) {
                buttons.put(KeyEvent.KEYCODE_ESCAPE, button);
            }
            buttonRow.addView(button);
        }

        HorizontalScrollView buttonScroll = new HorizontalScrollView(this);
        // Filling the viewport stretches the row to the dialog width, so CENTER gravity centres
        // buttons when they fit.
        buttonScroll.setFillViewport(true);
        buttonScroll.addView(buttonRow);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(buttonScroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setView(container);

        dialog.setOnKeyListener((d, keyCode, event) -> {
            Button button = buttons.get(keyCode);
            if (button == null) {
                return false;
            }
            // Mapped keys are consumed on both down and up so the dialog's default key handling
            // never sees them, but the click fires only on up, so one press clicks once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                button.performClick();
            }
            return true;
        });

        dialog.show();
        // Cap the dialog to most of the screen width (wider in portrait) and let its
        // height wrap its content. Applied after show so it overrides the size the
        // framework gives the window.
        if (dialog.getWindow() != null) {
            boolean landscape = metrics.widthPixels > metrics.heightPixels;
            // In a 2400x1080 landscape display the dialog is 1920px wide.
            float widthFraction = landscape ? 0.80f : 0.94f;
            dialog.getWindow().setLayout(
                (int)(metrics.widthPixels * widthFraction),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** A ScrollView whose height is capped at {@code cap} pixels. */
    static final class CappedScroll extends ScrollView {
        private final int cap;

        CappedScroll(Context context, int cap) {
            super(context);
            this.cap = cap;
        }

        /**
         * AT_MOST replaces the parent's height spec, so the view may be shorter than the cap but
         * never taller.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Limit our own height to at most the cap; taller content scrolls.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST));
        }
    }
}
