package com.Game.Share.File.Transfer.receive;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Robolectric 4.18's commit reports success at once with no EXTRA_STATUS, which the app reads as a
 * failure; this shadow keeps the status receiver so a test reports the result as the platform does.
 */
@Implements(PackageInstaller.Session.class)
public class InstallSessionShadow extends ShadowPackageInstaller.ShadowSession {
    static IntentSender committed;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        committed = statusReceiver;
    }
}
