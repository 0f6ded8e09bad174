package cn.quatatix.flowmix.network;

/**
 * Only AUTHORIZATION_BEARER is selected by the code shown, in NetworkManager's static setup.
 */
public enum FrTokenInterceptor$AuthMethod {
    AUTHORIZATION_BEARER,
    CUSTOM_HEADER,
    QUERY_PARAMETER,
    REQUEST_BODY
}
