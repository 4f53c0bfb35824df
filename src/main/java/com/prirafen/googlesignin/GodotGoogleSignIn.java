/*
 * Lets game script ask Android's Credential Manager for a Google ID token and reports the result
 * through two signals. signIn builds a Google ID option and passes it to request, which starts the
 * asynchronous call on the UI thread. handle and fail receive the outcome and emit sign_in_ok or
 * sign_in_failed through send. The pending call's CancellationSignal is kept in the cancel field
 * so cancel() can abort it, and both callbacks clear that field once the call ends.
 */
package com.prirafen.googlesignin;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public class GodotGoogleSignIn extends GodotPlugin {
    private static final String TAG = "GodotGoogleSignIn";

    /**
     * sign_in_ok carries the ID token and then the account id; sign_in_failed carries a short code
     * and then a readable message.
     */
    private static final SignalInfo SIGN_IN_OK = new SignalInfo("sign_in_ok", String.class, String.class);
    private static final SignalInfo SIGN_IN_FAILED = new SignalInfo("sign_in_failed", String.class, String.class);

    /**
     * Volatile because the UI thread writes it in request, while cancel() may read it from a
     * different thread.
     */
    private volatile CancellationSignal cancel;

    /**
     * Emission is moved to the host thread, and any failure is only logged, so a callback never
     * throws because a signal could not be sent.
     */
    private void send(SignalInfo signal, Object ... data) {
        try {
            runOnHostThread(() -> emitSignal(signal.getName(), data));
        } catch (Throwable t) {
            Log.e(TAG, "send", t);
        }
    }

    public GodotGoogleSignIn(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return TAG;
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> signals = new HashSet<>();
        signals.add(SIGN_IN_OK);
        signals.add(SIGN_IN_FAILED);

        return signals;
    }

    @UsedByGodot
    public void signIn(String clientId, String nonce, boolean authorized) {
        // When authorized is true, only accounts that already authorized this client id are
        // offered; auto-select is always off.
        GetGoogleIdOption.Builder builder = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(authorized).setServerClientId(clientId).setAutoSelectEnabled(false);

        // A null or empty nonce leaves the option without a nonce.
        if (nonce != null && !nonce.isEmpty()) builder.setNonce(nonce);

        request(new GetCredentialRequest.Builder().addCredentialOption(builder.build()).build());
    }

    @UsedByGodot
    public void cancel() {
        // Copying the field first means the null check and the cancel call use the same object,
        // even if a callback clears the field in between.
        CancellationSignal signal = cancel;
        if (signal != null) {
            signal.cancel();
            cancel = null;
        }
    }

    private void request(final GetCredentialRequest request) {
        Activity activity = getActivity();
        if (activity == null) {
            send(SIGN_IN_FAILED, "error", "Sin actividad de Android.");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                // Each request replaces the stored signal, so if signIn runs twice before the
                // first call ends, only the newer call can be cancelled.
                cancel = new CancellationSignal();
                // Runnable::run runs the callbacks on whichever thread delivers them, which is why
                // results go through send rather than emitting directly.
                CredentialManager.create(activity).getCredentialAsync(activity, request, cancel, Runnable::run, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handle(result);
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        fail(error);
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "signIn", t);
                send(SIGN_IN_FAILED, "error", String.valueOf(t.getMessage()));
            }
        });
    }

    private void handle(GetCredentialResponse result) {
        cancel = null;

        Credential credential = result.getCredential();
        // Any result other than a CustomCredential of the Google ID token type fails with code
        // "error" and includes the received type in the message.
        if (!(credential instanceof CustomCredential) ||
                !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            send(SIGN_IN_FAILED, "error", "Tipo de credencial inesperado: " + credential.getType());
            return;
        }

        try {
            GoogleIdTokenCredential token = GoogleIdTokenCredential.createFrom(credential.getData());
            send(SIGN_IN_OK, token.getIdToken(), token.getId());
        } catch (Throwable t) {
            Log.e(TAG, "token", t);
            send(SIGN_IN_FAILED, "error", "Respuesta de Google no válida.");
        }
    }

    private void fail(GetCredentialException error) {
        cancel = null;

        Log.w(TAG, "getCredential: " + error.getType() + " " + error.getMessage());
        String code = "error";
        // Cancellation maps to "cancelado" and having no usable account maps to "sin_cuentas";
        // every other exception stays "error".
        if (error instanceof GetCredentialCancellationException) code = "cancelado";
        else if (error instanceof NoCredentialException) code = "sin_cuentas";

        send(SIGN_IN_FAILED, code, error.getType() + ": " + error.getMessage());
    }
}
