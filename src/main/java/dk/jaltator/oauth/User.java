package dk.jaltator.oauth;

import android.util.Base64;

import net.openid.appauth.AuthState;

import java.nio.charset.StandardCharsets;

/**
 * The signed-in user, read from the ID token of the auth state it was given.
 */
public class User
{
    private final AuthState authState;

    public User(AuthState authState)
    {
        this.authState = authState;
    }

    /**
     * The ID token's claims as a JSON object string, or "" while no one is signed in.
     */
    public String GetUserInformation()
    {
        String idToken = authState.getIdToken();
        if (idToken == null)
        {
            return "";
        }
        byte[] claims = Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new String(claims, StandardCharsets.UTF_8);
    }
}
