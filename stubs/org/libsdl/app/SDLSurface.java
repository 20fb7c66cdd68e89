/*
 * Stand-in for SDL's Android surface: a plain SurfaceView that lets GameActivity build and run
 * where SDL's Android Java code is not at hand. Written from GameActivity's calls alone.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
