/*
 * Checks PermissionFragment against the activity from UnityGame: it is added once a callback is
 * set and the main looper idles, hasPermissions is true only when each listed permission is
 * granted, and each request result reaches the game as its own message carrying the request code.
 */
package com.norrino.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norrino.UnityGame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {
    @Rule
    public UnityGame game = new UnityGame();

    @Test
    public void checksPermissionsAndSendsRequestResults() {
        // Clearing the singleton makes getInstance build a fragment for this test's activity
        // instead of reusing one from an earlier test.
        PermissionFragment.instance = null;
        PermissionFragment fragment = PermissionFragment.getInstance();
        fragment.SetPermissionCallback("Game", "OnPermissions");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isAdded());

        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertFalse(fragment.hasPermissions(permissions));
        shadowOf(game.activity.getApplication()).grantPermissions(permissions[0]);
        // Granting only the first of two permissions is not enough.
        assertFalse(fragment.hasPermissions(permissions));
        shadowOf(game.activity.getApplication()).grantPermissions(permissions[1]);
        assertTrue(fragment.hasPermissions(permissions));
        // An empty list counts as all granted.
        assertTrue(fragment.hasPermissions(new String[0]));

        // The system answers the fragment's request once the player has chosen.
        fragment.requestPermissions(permissions, 5);
        int granted = PackageManager.PERMISSION_GRANTED;
        fragment.onRequestPermissionsResult(5, permissions, new int[] {granted, granted});
        fragment.onRequestPermissionsResult(6, permissions, new int[] {granted, PackageManager.PERMISSION_DENIED});
        // Even a result with no permissions is passed on to the game.
        fragment.onRequestPermissionsResult(7, new String[0], new int[0]);
        // The three results arrive in the order they were delivered, the second number in each
        // message being the request code passed in.
        assertTrue(game.received(), game.received().contains("UnitySendMessage Game.OnPermissions: 1 5 1 0\n"
                + "UnitySendMessage Game.OnPermissions: 1 6 1 1\n"
                + "UnitySendMessage Game.OnPermissions: 1 7 1 1\n"));
    }
}
