package com.bridatra.palabre.core.feedly.data.requestbody;

// awkward style for request body
public class TokenBody {

    /**
     * The snake_case field names are used as the request keys exactly as written.
     */
    public String code;
    public String client_id;
    public String client_secret;
    public String redirect_uri;
    public String grant_type;

}
