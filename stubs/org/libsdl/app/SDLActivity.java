/*
 * Stand-in for SDL's Android activity and the native game it hosts, neither of which is part of
 * this project: it loads the libraries that getLibraries() names where they exist, shows the
 * surface, and hands the game's message box to the UI thread. Written from GameActivity's calls
 * and overrides alone.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public abstract class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The id of the message box's pressed button; notified once it is written. */
    protected final int[] messageboxSelection = new int[1];

    /** The native libraries to load, by the name System.loadLibrary takes. */
    protected abstract String[] getLibraries();

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                // There is no game binary here: say which library is missing and go on.
                Log.w(TAG, "Cannot load library " + library, e);
            }
        }
        setContentView(createSDLSurface(this));
    }

    /** Shows the message box that args describe; runs on the UI thread. */
    protected abstract void messageboxCreateAndShow(Bundle args);

    /**
     * Called by the game from its own thread: shows the message box on the UI thread and waits
     * for it to be dismissed.
     *
     * @return the id of the button that was pressed, or -1 if the wait was interrupted.
     */
    public int messageboxShowMessageBox(String title, String message, int[] buttonFlags,
            int[] buttonIds, String[] buttonTexts) {
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putIntArray("buttonFlags", buttonFlags);
        args.putIntArray("buttonIds", buttonIds);
        args.putStringArray("buttonTexts", buttonTexts);
        synchronized (messageboxSelection) {
            runOnUiThread(() -> messageboxCreateAndShow(args));
            try {
                messageboxSelection.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            return messageboxSelection[0];
        }
    }
}
