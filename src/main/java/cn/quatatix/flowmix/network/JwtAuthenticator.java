package cn.quatatix.flowmix.network;

import cn.quatatix.flowmix.auth.LogtoAuthManager;

import okhttp3.Request;
import okhttp3.Response;

import unnamed.Authenticator;
import unnamed.BuildersKt;
import unnamed.EmptyCoroutineContext;
import unnamed.JwtAuthenticatorCompanion;
import unnamed.Route;
import unnamed.SuspendBlock;

/**
 * Runs only after the server answers 401; returning null hands that response back to the caller
 * unchanged.
 */
public final class JwtAuthenticator implements Authenticator {

    private static final String BEARER_PREFIX = "Bearer ";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final int MAX_RETRY_ATTEMPTS = 3;  // Maximum retry attempts for authentication
    private static final String TAG = "JwtAuthenticator";
    public static final JwtAuthenticatorCompanion Companion = new JwtAuthenticatorCompanion();

    public final LogtoAuthManager logtoAuthManager;

    public JwtAuthenticator(LogtoAuthManager logtoAuthManager) {
        this.logtoAuthManager = logtoAuthManager;
    }

    /**
     * Counts this response plus every earlier one in the chain, so a first 401 gives 1, a retry
     * that fails again gives 2.
     */
    private final int responseCount(Response response) {
        int count = 1;
        Response prior = response.priorResponse();
        while (prior != null) {
            count++;
            prior = prior.priorResponse();
        }
        return count;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // Prevent infinite retry - check if we've already tried authentication multiple times
        if (responseCount(response) >= MAX_RETRY_ATTEMPTS) {
            // Too many authentication attempts, give up
            return null;
        }

        String token = null;
        try {
            // Blocks the OkHttp thread until the coroutine yields a token, so this must never be
            // called from the main thread.
            token = (String) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new SuspendBlock(this, null, 9));
        } catch (Exception e) {
            // Failed to refresh token, don't retry
        }

        // A null or empty token means the refresh failed or threw, and no retry is made.
        if (token == null || token.length() == 0) {
            return null;
        }
        // Copies the failed request and replaces any earlier Authorization header instead of
        // adding a second one.
        return response.request().newBuilder()
            .header(HEADER_AUTHORIZATION, BEARER_PREFIX.concat(token))
            .build();
    }
}
