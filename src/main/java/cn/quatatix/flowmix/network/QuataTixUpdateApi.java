package cn.quatatix.flowmix.network;

import cn.quatatix.flowmix.data.UpdateCheckResponse;

import unnamed.Body;
import unnamed.Continuation;
import unnamed.POST;
import unnamed.Path;
import unnamed.Response;
import unnamed.UpdateRequestBody;

/**
 * Retrofit creates the proxy for this interface against the update base URL.
 */
public interface QuataTixUpdateApi {
    /**
     * appName is URL-encoded into the path, and the body is serialized with Gson.
     */
    @POST("api/client/check-update/{appName}")
    Object checkUpdate(
        @Path("appName") String appName,
        @Body UpdateRequestBody request,
        Continuation<? super Response<UpdateCheckResponse>> continuation
    );
}
