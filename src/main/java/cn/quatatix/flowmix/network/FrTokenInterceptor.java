package cn.quatatix.flowmix.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Interceptor of the FR (frequency response database) client. authMethod says how an FR token is
 * attached; this code base holds no FR token, so requests go out unchanged.
 */
public final class FrTokenInterceptor implements Interceptor {

    /**
     * Defaults to bearer. The field is public and not final, so callers can set it directly.
     */
    public AuthMethod authMethod = AuthMethod.AUTHORIZATION_BEARER;

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Proceeds with the request as given, so every authMethod value yields the same outgoing
        // request.
        return chain.proceed(chain.request());
    }

    /**
     * Only AUTHORIZATION_BEARER is selected by the code shown, in NetworkManager's static setup.
     */
    public enum AuthMethod {
        AUTHORIZATION_BEARER,
        CUSTOM_HEADER,
        QUERY_PARAMETER,
        REQUEST_BODY
    }
}
