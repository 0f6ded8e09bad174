/*
 * Declares the update-check endpoint: a suspending POST to api/client/check-update/{appName}, with
 * the app name URL-encoded into the path and an UpdateRequestBody sent as JSON.
 */
package cn.quatatix.flowmix.network;

import cn.quatatix.flowmix.data.UpdateCheckResponse;

import retrofit2.http.Body;
import kotlin.coroutines.Continuation;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.Response;
import cn.quatatix.flowmix.data.UpdateRequestBody;

public interface QuataTixUpdateApi {
    @POST("api/client/check-update/{appName}")
    Object checkUpdate(
        @Path("appName") String appName,
        @Body UpdateRequestBody request,
        Continuation<? super Response<UpdateCheckResponse>> continuation
    );
}
