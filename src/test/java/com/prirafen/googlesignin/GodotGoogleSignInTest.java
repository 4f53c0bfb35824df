/*
 * Checks the plugin's sign-in flow against the shadow picker, using a fresh Example host per test
 * instance. Each test calls signIn, acts as the person through pick or close, then asserts on the
 * recorded signals. signInAndPick decodes the returned token to check what the plugin forwarded,
 * and the last test checks that Godot's registry finds the plugin through its manifest entry.
 */
package com.prirafen.googlesignin;

import static org.junit.Assert.*;

import android.os.Bundle;

import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GodotGoogleSignInTest {
    private static final String CLIENT = "1234-game.apps.googleusercontent.com";
    private static final String ACCOUNT = "ana@example.com";

    private final Example host = new Example();

    /**
     * Expects the last signal to be sign_in_ok with the token at index 1 and the account at index
     * 2, then base64url-decodes the token's middle dot-separated part into its claims.
     */
    private JSONObject signInAndPick(String nonce, boolean authorized) throws Exception {
        host.plugin.signIn(CLIENT, nonce, authorized);
        host.picker.pick(ACCOUNT);
        List<Object> ok = host.signals.get(host.signals.size() - 1);
        assertEquals(List.of("sign_in_ok", ACCOUNT), List.of(ok.get(0), ok.get(2)));
        return new JSONObject(new String(Base64.getUrlDecoder().decode(((String) ok.get(1)).split("\\.")[1])));
    }

    @Test
    public void signsInWithThePickedAccountAndFiltersByAccountsThatSignedInBefore() throws Exception {
        host.picker.accounts.add(ACCOUNT);
        // No account has been picked yet, so filtering by authorized accounts leaves nothing to
        // show and the failure arrives at once.
        host.plugin.signIn(CLIENT, "n0nce", true);
        assertEquals(List.of("sign_in_failed", "sin_cuentas"), host.signals.get(0).subList(0, 2));

        // Picking while a request is open marks the account as authorized, which lets the filtered
        // sign-in on the next line find it.
        JSONObject claims = signInAndPick("n0nce", false);
        assertEquals(List.of(CLIENT, "n0nce"), List.of(claims.get("aud"), claims.get("nonce")));
        assertFalse(signInAndPick("", true).has("nonce"));
    }

    @Test
    public void closingThePickerIsCanceledAndCancelAnswersNothing() throws Exception {
        host.picker.accounts.add(ACCOUNT);
        host.plugin.signIn(CLIENT, "n0nce", false);
        host.picker.close();
        host.plugin.signIn(CLIENT, "n0nce", false);
        // Only the first failure must be recorded, so the pick after cancel must produce no
        // signal.
        host.plugin.cancel();
        host.picker.pick(ACCOUNT);
        assertEquals(1, host.signals.size());
        assertEquals(List.of("sign_in_failed", "cancelado"), host.signals.get(0).subList(0, 2));
    }

    @Test
    public void failsWithoutActivity() {
        // getActivity reads this field when called, so the plugin now sees no activity.
        host.activity = null;
        host.plugin.signIn(CLIENT, "n0nce", false);
        assertEquals(List.of(List.of("sign_in_failed", "error", "Sin actividad de Android.")), host.signals);
    }

    @Test
    public void godotRegistersThePluginFromItsManifestUnderItsName() throws Exception {
        // Group 1 is the full meta-data key, group 2 the plugin name after the prefix, group 3 the
        // value.
        Matcher entry = Pattern.compile("\"(org.godotengine.plugin.v2.(\\w+))\" android:value=\"(.+)\"")
                .matcher(Files.readString(Path.of("src/main/AndroidManifest.xml")));
        assertTrue(entry.find());
        (host.activity.getApplicationInfo().metaData = new Bundle()).putString(entry.group(1), entry.group(3));
        GodotPluginRegistry registry = GodotPluginRegistry.initializePluginRegistry(Godot.Companion.getInstance(host.activity), Set.of());
        assertEquals(entry.group(2), registry.getPlugin(entry.group(2)).getPluginName());
    }
}
