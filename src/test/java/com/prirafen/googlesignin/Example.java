/*
 * Hosts the plugin under Robolectric so tests can drive sign-in without a device. A real Activity
 * is built, and the shadow standing behind its CredentialManager service becomes the picker. An
 * anonymous GodotGoogleSignIn subclass returns that activity, runs host-thread work inline, and
 * records each emitted signal into signals. The signIn test registers an account, starts a
 * sign-in, then picks that account, so the picker's answer reaches emitSignal.
 */
package com.prirafen.googlesignin;

import android.app.Activity;
import android.credentials.CredentialManager;

import credentials.ShadowCredentialManager;

import java.util.*;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;

/** Plays the Godot engine for the plugin; the tests use it as their host. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** Each signal emitted: its name, then its arguments. */
    List<List<Object>> signals = new ArrayList<>();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Field initializers run in order, so activity exists before its credential service is looked
     * up here.
     */
    ShadowCredentialManager picker = Shadow.extract(activity.getSystemService(CredentialManager.class));

    GodotGoogleSignIn plugin = new GodotGoogleSignIn(Godot.Companion.getInstance(activity)) {
        @Override
        protected Activity getActivity() {
            // The field is read on every call, so a test that reassigns activity changes what the
            // plugin sees.
            return activity;
        }

        @Override
        protected void runOnHostThread(Runnable action) {
            // Running inline keeps signals synchronous, so assertions can follow a pick directly.
            action.run();
        }

        @Override
        protected void emitSignal(String name, Object... args) {
            System.out.println(name + Arrays.toString(args));
            // A mutable copy is needed because List.of is immutable and the arguments are appended
            // next.
            signals.add(new ArrayList<>(List.of(name)));
            signals.get(signals.size() - 1).addAll(Arrays.asList(args));
        }
    };

    @Test
    public void signIn() throws Exception {
        String account = System.getProperty("account", "player@example.com");
        System.out.println(plugin.getPluginName() + " " + plugin.getPluginSignals());
        // The picker builds its shown list when signIn calls getCredential; with no accounts it
        // answers an error at once.
        picker.accounts.add(account);
        plugin.signIn(System.getProperty("clientId", "1234-game.apps.googleusercontent.com"), System.getProperty("nonce", "n0nce"), false);
        picker.pick(account);
    }
}
