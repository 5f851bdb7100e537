/*
 * A request body whose underscore field names carry the client, the refresh token and the grant
 * type.
 */
package com.bridatra.palabre.core.feedly.data.requestbody;

public class RefreshTokenBody {

    public String client_id;
    public String client_secret;
    public String refresh_token;
    public String grant_type;
}
