/*
 * Holds the string getBaseHeadersWithToken puts after "Bearer ".
 */
package com.galrelor.domain;

public class Token {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
