package com.Game.Share.File.Transfer.send;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, remembering the last one the app opened so a test can feed it frames. */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
    static Camera opened;

    @Implementation
    protected static Camera open() {
        opened = ShadowCamera.open();
        return opened;
    }
}
