package com.nokia.wsp.rest.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The gateway's token answer; fields other than the two tokens are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NfmtToken {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /** Tells only whether the tokens are present, never their values. */
    @Override
    public String toString() {
        return "NfmtToken[accessToken=" + (accessToken == null ? "none" : "***") + ", refreshToken="
                + (refreshToken == null ? "none" : "***") + "]";
    }
}
