package com.google.android.clockwork.numbersync.requests;

import com.google.android.clockwork.numbersync.api.Token;

import java.util.Map;

/**
 * Interface implemented by requests requiring authentication.
 */
public interface IAuthenticatedRequest {
    /**
     * Set the bearer token to use when authenticating.
     *
     * @param bearer the bearer to use
     */
    void setBearer(Token bearer);

    /**
     * Set the additional headers to send with the request.
     *
     * @param additionalHeaders Map with the extra headers to add.
     */
    void setAdditionalHeaders(Map<String, String> additionalHeaders);
}
