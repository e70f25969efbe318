package dk.jaltator.oauth;

import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * What TokenService needs to build the authorization request, as OAuth sets it once the issuer's
 * configuration has been fetched.
 */
public class Configuration
{
    public int auth_code;
    public AuthorizationServiceConfiguration authorizationServiceConfiguration;
    public String clientId;
    public String redirectId;
    public String scope;
}
