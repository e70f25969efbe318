/*
 * Runs the three AppAuth request steps against one shared AuthState: a browser sign-in that yields
 * an authorization code, the exchange of that code for tokens, and later refreshes. Each step
 * records its outcome in the AuthState and then runs the caller's Runnable. The sign-in step
 * stores its callback in authorizationCallback because its result arrives separately, through
 * AuthorizationCompleted, once the host activity gets the RC_AUTH result. Exchange and refresh
 * complete inside the library's token request callback. The AuthState object is shared with OAuth,
 * so the tokens written here are what OAuth serializes.
 */
package dk.jaltator.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;

public class TokenService
{
    private static final String TAG = OAuth.TAG;

    private final AuthState authState;
    private final AuthorizationService authorizationService;
    private final Configuration configuration;
    private final Activity activity;
    /**
     * Package-private so OAuth can carry a pending sign-in callback over to a replacement
     * TokenService; set by StartAuthorizationRequest and run by AuthorizationCompleted.
     */
    Runnable authorizationCallback;

    public TokenService(AuthState authState,
                        Activity activity,
                        Configuration configuration,
                        AuthorizationService authorizationService)
    {
        this.authState = authState;
        this.activity = activity;
        this.configuration = configuration;
        this.authorizationService = authorizationService;
    }

    /**
     * Tries to perform the authorization, i.e the login to retrieve an authorization code.
     */
    public void StartAuthorizationRequest(Runnable callback)
    {
        Log.w(TAG, "Authorizing...");
        authorizationCallback = callback;

        // redirectId holds a full URI string, which becomes the redirect URI of the request.
        Uri redirectUri = Uri.parse(configuration.redirectId);

        // Asks for the authorization code response type, so StartTokenExchangeRequest is still
        // needed afterwards to obtain tokens.
        AuthorizationRequest.Builder authorizationRequestBuilder = new AuthorizationRequest.Builder(
                configuration.authorizationServiceConfiguration,
                configuration.clientId,
                ResponseTypeValues.CODE,
                redirectUri)
                .setScope(configuration.scope);

        AuthorizationRequest authorizationRequest = authorizationRequestBuilder.build();

        Intent authorizationRequestIntent = authorizationService.getAuthorizationRequestIntent(authorizationRequest);

        // configuration.auth_code is the request code OAuth set from RC_AUTH; onActivityResult
        // routes only that code back to AuthorizationCompleted.
        activity.startActivityForResult(authorizationRequestIntent, configuration.auth_code);
    }

    /**
     * Is called when login has completed, and the authorization has been performed as a result.
     */
    public void AuthorizationCompleted(Intent authIntent)
    {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(authIntent);
        AuthorizationException exception = AuthorizationException.fromIntent(authIntent);

        // Both values go to the state, so a failure is recorded there as well as logged.
        authState.update(response, exception);

        if (exception != null)
        {
            Log.w(TAG, "Authorization failed: " + exception.errorDescription);
        }
        else
        {
            Log.w(TAG, "Authorization completed");
        }

        // Runs on success and on failure alike, so the caller learns the outcome only through the
        // state.
        authorizationCallback.run();
    }

    /**
     * Tries to perform a token refresh based on the saved refresh token.
     */
    public void StartTokenRefreshRequest(Runnable callback)
    {
        Log.w(TAG, "Refreshing token...");
        // A refresh needs both a refresh token and the earlier authorization response; without
        // them the callback runs at once and no request is sent.
        if (authState.getRefreshToken() == null || authState.getLastAuthorizationResponse() == null)
        {
            Log.w(TAG,"Cannot refresh token, not logged in");
            callback.run();
            return;
        }

        TokenRequest request = authState.createTokenRefreshRequest();

        authorizationService.performTokenRequest(request,
                (response, ex) ->
                {
                    // On failure the exception is stored in the state as well, unlike the exchange
                    // path below.
                    authState.update(response, ex);
                    if (response != null)
                    {
                        Log.w(TAG,"Tokens refreshed");
                    }
                    else
                    {
                        Log.w(TAG,"Token refresh failed: " + ex.errorDescription);
                    }
                    callback.run();
                });
    }

    /**
     * Tries to perform a token exchange that is based on the authorization code that was retrieved during login
     */
    public void StartTokenExchangeRequest(Runnable callback)
    {
        Log.w(TAG, "Exchanging token...");
        // The exchange uses the code from the last sign-in; with no response or no code, the
        // callback runs at once and nothing is sent.
        if (authState.getLastAuthorizationResponse() == null || authState.getLastAuthorizationResponse().authorizationCode == null)
        {
            Log.w(TAG, "Cannot refresh token, not authorized");
            callback.run();
            return;
        }

        TokenRequest request = authState.getLastAuthorizationResponse().createTokenExchangeRequest();

        authorizationService.performTokenRequest(request,
                (response, ex) ->
                {
                    // Only a successful exchange updates the state; a failed one is logged and the
                    // earlier state stays unchanged.
                    if (response != null)
                    {
                        authState.update(response, ex);
                        Log.w(TAG, "Token exchanged");
                    }
                    else
                    {
                        Log.w(TAG, "Token exchange failed: " + ex.errorDescription);
                    }
                    // The callback runs after the request finishes, whatever its outcome.
                    callback.run();
                });
    }
}
