// Stand-in for Android's credential service with Google's account picker behind it: a Robolectric
// shadow of android.credentials.CredentialManager.getCredential, registered in robolectric.properties.
package credentials;

import android.content.Context;
import android.credentials.*;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.*;

import java.util.*;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.*;
import org.robolectric.annotation.*;

@Implements(CredentialManager.class)
public class ShadowCredentialManager {
    /** The device's accounts, and those of them that signed in to this app before. */
    public final List<String> accounts = new ArrayList<>();
    private final Set<String> authorized = new HashSet<>();

    /** The open picker's request and where it answers. */
    private GetGoogleIdOption option;
    private Executor executor;
    private OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        option = GetGoogleIdOption.createFrom(request.getCredentialOptions().get(0).getCredentialRetrievalData());
        List<String> shown = new ArrayList<>(accounts);
        if (option.getFilterByAuthorizedAccounts()) shown.retainAll(authorized);
        this.executor = executor;
        this.receiver = receiver;
        signal.setOnCancelListener(() -> this.receiver = null);
        if (shown.isEmpty()) answer(to -> to.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No account to show.")));
    }

    /** The person picks an account: an unsigned ID token for it answers. */
    public void pick(String account) throws JSONException {
        JSONObject claims = new JSONObject().put("aud", option.getServerClientId()).put("sub", account).putOpt("nonce", option.getNonce());
        String token = encode(new JSONObject().put("alg", "none")) + "." + encode(claims) + ".";
        if (receiver != null) authorized.add(account);
        Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                new GoogleIdTokenCredential.Builder().setId(account).setIdToken(token).build().getData());
        answer(to -> to.onResult(new GetCredentialResponse(credential)));
    }

    /** The person closes the picker. */
    public void close() {
        answer(to -> to.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The picker was closed.")));
    }

    private static String encode(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes());
    }

    /** Answers once, unless the request was cancelled. */
    private void answer(Consumer<OutcomeReceiver<GetCredentialResponse, GetCredentialException>> outcome) {
        OutcomeReceiver<GetCredentialResponse, GetCredentialException> to = receiver;
        receiver = null;
        if (to != null) executor.execute(() -> outcome.accept(to));
    }
}
