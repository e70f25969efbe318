/*
 * Drives an OAuth sign-in for the host player through the AppAuth library, keeping one AuthState
 * that can be serialized out and restored. InitializeSDK stores the client settings and fetches
 * the issuer's discovery document. ConfigurationRetrieved then builds the Configuration, User,
 * AuthorizationService and TokenService, and runs the caller's callback whether or not the fetch
 * succeeded. The Perform methods delegate to the TokenService, so they depend on initialization
 * having completed. The sign-in result comes back through onActivityResult, which hands it to the
 * TokenService under the RC_AUTH request code.
 */
package dk.jaltator.oauth;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import dk.jaltator.player.Plugin;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONException;

public class OAuth extends Plugin
{
    public static final String TAG = "Tactile.OAuth";

    /**
     * Request code passed to startActivityForResult through Configuration.auth_code and matched
     * again in onActivityResult to pick out the sign-in result.
     */
    private static final int RC_AUTH = 73425;

    /**
     * Set to true only by a successful ConfigurationRetrieved and cleared by SetAuthState(null); a
     * failed fetch leaves it at its earlier value.
     */
    private boolean isInitialized = false;
    private TokenService tokenService;
    private AuthState authState;
    private User user;
    private Configuration configuration;
    private AuthorizationService authorizationService;

    /* Configuration */
    private Runnable initializationCallback;
    private String clientId;
    private String redirectId;
    private String scope;

    private void ConfigurationRetrieved(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException ex)
    {
        if (ex != null)
        {
            Log.e(TAG, "failed to fetch configuration: " + ex.errorDescription);
            // The callback still runs on failure so the caller is not left waiting; IsInitialized
            // tells it whether setup worked.
            initializationCallback.run();
            return;
        }

        // A state restored through SetAuthState before initialization already holds a service
        // configuration and is kept, so its tokens survive; otherwise a fresh state is built on
        // the fetched configuration.
        if (authState == null || authState.getAuthorizationServiceConfiguration() == null)
        {
            authState = new AuthState(serviceConfiguration);
        }

        configuration = new Configuration();
        configuration.auth_code = RC_AUTH;
        configuration.authorizationServiceConfiguration = serviceConfiguration;
        configuration.clientId = clientId;
        configuration.redirectId = redirectId;
        configuration.scope = scope;

        user = new User(authState);

        // The service from an earlier initialization is released before it is replaced.
        if (authorizationService != null)
        {
            authorizationService.dispose();
        }
        authorizationService = new AuthorizationService(getActivity());
        tokenService = new TokenService(authState, getActivity(), configuration, authorizationService);

        // Set only after every dependent object exists, so IsInitialized does not report true
        // while tokenService is still unset.
        isInitialized = true;

        initializationCallback.run();
    }

    @SuppressWarnings("unused")
    private String GetUserInformation()
    {
        return user.GetUserInformation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes belong to other activities; the null check skips results that arrive
        // before initialization has created a TokenService.
        if (requestCode == RC_AUTH && tokenService != null)
        {
            tokenService.AuthorizationCompleted(data);
        }
    }

    @SuppressWarnings("unused")
    public String GetAuthState() {
        // With no state yet, an empty AuthState is created so the caller still gets a serialized
        // JSON string.
        if (authState == null) {
            authState = new AuthState();
        }
        return authState.jsonSerializeString();
    }

    @SuppressWarnings("unused")
    public String GetAuthorizationObject() {
        return GetAuthState();
    }

    @SuppressWarnings("unused")
    public void SetAuthState(String serializedAuthState) {
        // A null argument empties the state and clears isInitialized, so IsInitialized returns
        // false until a later ConfigurationRetrieved succeeds; the existing TokenService keeps the
        // old state object.
        if (serializedAuthState == null) {
            isInitialized = false;
            authState = new AuthState();
            return;
        }

        try {
            authState = AuthState.jsonDeserialize(serializedAuthState);
            // After initialization, the user and the token service work on the restored state.
            // A sign-in still in progress completes on the new token service.
            if (isInitialized) {
                user = new User(authState);
                // A new TokenService starts with no callback, so the one stored by a pending
                // StartAuthorizationRequest is copied across.
                Runnable pendingAuthorization = tokenService.authorizationCallback;
                tokenService = new TokenService(authState, getActivity(), configuration, authorizationService);
                tokenService.authorizationCallback = pendingAuthorization;
            }
        } catch (JSONException e) {
            // Malformed JSON leaves the previous authState, user and token service untouched.
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public void SetAuthorizationObject(String serializedAuthState) {
        SetAuthState(serializedAuthState);
    }

    private void Initialize(String configuration, String clientId, String redirectId, String scope, Runnable callback)
    {
        this.clientId = clientId;
        this.redirectId = redirectId;
        this.scope = scope;

        Log.w(TAG, "initializing...");

        initializationCallback = callback;

        // The configuration argument is the issuer URI; discovery runs asynchronously and
        // ConfigurationRetrieved receives the result, so callers must wait for the callback before
        // using the Perform methods.
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(configuration), this::ConfigurationRetrieved);
    }

    @SuppressWarnings("unused")
    public void InitializeSDK(String configuration, String clientId, String redirectId, String scope, Runnable callback) {
        Initialize(configuration, clientId, redirectId, scope, callback);
    }

    @SuppressWarnings("unused")
    public boolean IsInitialized() {
        return isInitialized;
    }

    @SuppressWarnings("unused")
    public void PerformAuthentication(Runnable callback) {
        tokenService.StartAuthorizationRequest(callback);
    }

    @SuppressWarnings("unused")
    public void PerformTokenExchange(Runnable callback) {
        tokenService.StartTokenExchangeRequest(callback);
    }

    @SuppressWarnings("unused")
    public void PerformTokenRefresh(Runnable callback) {
        tokenService.StartTokenRefreshRequest(callback);
    }
}
