package cn.quatatix.flowmix.network;

import cn.quatatix.flowmix.auth.LogtoAuthManager;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okhttp3.Authenticator;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;
import okhttp3.Route;

/**
 * As an interceptor it sends the current Logto access token with each request. As an authenticator
 * it runs only after the server answers 401; returning null hands that response back to the caller
 * unchanged.
 */
public final class JwtAuthenticator implements Authenticator, Interceptor {

    private static final String BEARER_PREFIX = "Bearer ";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final int MAX_RETRY_ATTEMPTS = 3;  // Maximum retry attempts for authentication
    private static final String TAG = "JwtAuthenticator";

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
            token = fetchToken(true);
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

    /**
     * A request that already carries a token, or made while signed out, goes out as it is.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String token;
        try {
            token = request.header(HEADER_AUTHORIZATION) == null ? fetchToken(false) : null;
        } catch (InterruptedException e) {
            throw new InterruptedIOException("interrupted while fetching the access token");
        }
        if (token == null) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().header(HEADER_AUTHORIZATION, BEARER_PREFIX.concat(token)).build());
    }

    /**
     * Blocks the calling OkHttp thread; refresh forces a new token, otherwise the current one is
     * used (null while signed out or when it expires within 30 minutes).
     */
    private String fetchToken(boolean refresh) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> refresh
            ? logtoAuthManager.refreshToken(true, 30, continuation)
            : logtoAuthManager.getAccessToken(false, continuation));
    }
}
