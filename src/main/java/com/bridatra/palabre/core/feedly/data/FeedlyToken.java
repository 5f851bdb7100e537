package com.bridatra.palabre.core.feedly.data;

/**
 * The answer of auth/token, for both the code exchange and the refresh grant; the refresh grant
 * sends no refresh_token back.
 */
public class FeedlyToken {

    private String access_token;
    private String refresh_token;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
