/*
 * Drives GameActivity's OAuth bridge through a full AppAuth sign-in against a local
 * SignInProvider: discovery through InitializeSDK, the browser step, code exchange, token refresh
 * and reading user information. Every OAuth call is given callbacks::incrementAndGet, so progress
 * is measured by the callback count. awaitCallbacks polls that count while draining the main
 * looper, because some results arrive asynchronously. The full flow runs initialize, sign in,
 * exchange, then refresh; calls made out of order still run their callback without a result.
 */
package dk.jaltator.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import dk.jaltator.player.GameActivity;
import dk.jaltator.stubs.SignInProvider;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest
{
    private SignInProvider provider;
    private GameActivity activity;
    private OAuth oAuth;
    /**
     * AtomicInteger because callbacks may fire on other threads while the test thread polls the
     * count.
     */
    private final AtomicInteger callbacks = new AtomicInteger();

    @Before
    public void start() throws Exception
    {
        provider = new SignInProvider("player-42");
        provider.installTrust();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        oAuth = GameActivity.oAuth;

        // A browser on the device, for AppAuth to open the authorization page in.
        PackageInfo browser = new PackageInfo();
        // The package gets a signature and an activity answering VIEW intents for http and https
        // with the BROWSABLE and DEFAULT categories, the kind of activity AppAuth looks for when
        // it chooses a browser.
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(activity.getPackageManager()).installPackage(browser);
        ComponentName component = new ComponentName(browser.packageName, "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @After
    public void stop()
    {
        // Stops the provider after every test; the third test replaces it midway, and the
        // replacement is the one stopped here.
        provider.stop();
    }

    private void awaitCallbacks(int count) throws InterruptedException
    {
        // Up to 500 rounds of 20 ms, about ten seconds, leaving early once the count is reached.
        // The final assertion also fails if more callbacks arrived than expected.
        for (int i = 0; i < 500 && callbacks.get() < count; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, callbacks.get());
    }

    private void initialize(String issuer) throws InterruptedException
    {
        // Waits for exactly one callback more than before the call, whether initialization
        // succeeded or failed.
        int before = callbacks.get();
        oAuth.InitializeSDK(issuer, "lily-client", "dk.jaltator.lilysgarden:/oauth2redirect", "openid profile", callbacks::incrementAndGet);
        awaitCallbacks(before + 1);
    }

    /**
     * Plays the browser: opens the authorization page and hands the redirect back to the activity.
     * The game may do something meanwhile, before the redirect comes back.
     */
    private void signIn(Runnable meanwhile) throws Exception
    {
        oAuth.PerformAuthentication(callbacks::incrementAndGet);
        meanwhile.run();
        // The activity AppAuth starts for a result carries the serialized request and the browser
        // intent in the extras read here.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        Intent page = started.intent.getParcelableExtra("authIntent");
        // The page URL is fetched directly with redirects off, so the provider's Location header,
        // the redirect back to the app, can be read instead of followed.
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        // With its query removed, the redirect must equal the redirect URI given to InitializeSDK.
        assertEquals("dk.jaltator.lilysgarden:/oauth2redirect", redirect.buildUpon().clearQuery().build().toString());

        int before = callbacks.get();
        // The redirect is turned into an AuthorizationResponse intent and delivered as the result
        // of the original request. The sign-in callback is expected before any looper idling.
        Intent result = new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(before + 1, callbacks.get());
    }

    private String userInformation()
    {
        // Called by reflection rather than directly; it returns a JSON string that is empty before
        // sign-in.
        return ReflectionHelpers.callInstanceMethod(oAuth, "GetUserInformation");
    }

    @Test
    public void signsInThroughTheProviderExchangesRefreshesAndReadsTheUser() throws Exception
    {
        initialize(provider.issuer());
        assertTrue(oAuth.IsInitialized());
        assertEquals("", userInformation());

        signIn(() -> {});
        AuthState state = AuthState.jsonDeserialize(oAuth.GetAuthState());
        // After the browser step only the authorization code exists; the tokens come with the
        // exchange.
        assertTrue(state.getLastAuthorizationResponse().authorizationCode != null);

        oAuth.PerformTokenExchange(callbacks::incrementAndGet);
        // Three callbacks so far: initialize, sign-in and exchange.
        awaitCallbacks(3);
        state = AuthState.jsonDeserialize(oAuth.GetAuthState());
        assertTrue(state.isAuthorized());
        JSONObject user = new JSONObject(userInformation());
        // The user information holds the subject the provider was created with, and the client id
        // as audience.
        assertEquals("player-42", user.getString("sub"));
        assertEquals("lily-client", user.getString("aud"));

        oAuth.PerformTokenRefresh(callbacks::incrementAndGet);
        awaitCallbacks(4);
        AuthState refreshed = AuthState.jsonDeserialize(oAuth.GetAuthState());
        assertTrue(refreshed.isAuthorized());
        // Refresh must replace both tokens, which shows when compared with the state captured
        // before it.
        assertNotEquals(state.getAccessToken(), refreshed.getAccessToken());
        assertNotEquals(state.getRefreshToken(), refreshed.getRefreshToken());
    }

    @Test
    public void authStateSurvivesARoundTripDuringSignInAndInitializationAndNullResets() throws Exception
    {
        initialize(provider.issuer());
        // Writing the state back to itself while the browser step is pending must not lose the
        // pending request, since the redirect afterwards still completes the sign-in.
        signIn(() -> oAuth.SetAuthState(oAuth.GetAuthState()));
        oAuth.PerformTokenExchange(callbacks::incrementAndGet);
        awaitCallbacks(3);
        String saved = oAuth.GetAuthorizationObject();

        // A null state resets the bridge: it reports not initialized, and the state holds no
        // refresh token.
        oAuth.SetAuthState(null);
        assertFalse(oAuth.IsInitialized());
        assertNull(AuthState.jsonDeserialize(oAuth.GetAuthState()).getRefreshToken());

        // SetAuthorizationObject restores the saved state, and text that is not JSON leaves it
        // unchanged, so GetAuthState still returns the saved string.
        oAuth.SetAuthorizationObject(saved);
        oAuth.SetAuthState("not json");
        assertEquals(saved, oAuth.GetAuthState());
        // Initializing again keeps the restored refresh token instead of starting from an empty
        // state.
        initialize(provider.issuer());
        assertTrue(oAuth.IsInitialized());
        assertEquals(AuthState.jsonDeserialize(saved).getRefreshToken(),
                AuthState.jsonDeserialize(oAuth.GetAuthState()).getRefreshToken());
    }

    @Test
    public void failingIssuerAndCallsBeforeSignInRunTheCallbackWithoutResult() throws Exception
    {
        // With the provider stopped, discovery fails; the callback still runs once, since
        // initialize waits for it, and nothing is initialized.
        provider.stop();
        initialize(provider.issuer());
        assertFalse(oAuth.IsInitialized());

        provider = new SignInProvider("player-42");
        provider.installTrust();
        initialize(provider.issuer());
        oAuth.PerformTokenExchange(callbacks::incrementAndGet);
        oAuth.PerformTokenRefresh(callbacks::incrementAndGet);
        // Two initialize callbacks plus one each from the exchange and the refresh, checked
        // without waiting, so both run their callback at once when there is no sign-in.
        assertEquals(4, callbacks.get());
        assertFalse(AuthState.jsonDeserialize(oAuth.GetAuthState()).isAuthorized());

        // A result for another request is not the sign-in.
        activity.startActivityForResult(new Intent("other"), 5);
        shadowOf(activity).receiveResult(new Intent("other"), Activity.RESULT_OK, new Intent());
        // A result for request code 5 with an unrelated intent must not reach the sign-in
        // callback, so the count stays at 4.
        assertEquals(4, callbacks.get());
    }
}
