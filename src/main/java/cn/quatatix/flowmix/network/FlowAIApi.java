/*
 * Declares the Retrofit endpoint that POSTs a FlowAIRequest as the JSON body to api/autoeq and
 * suspends until the FlowAIResponse arrives.
 */
package cn.quatatix.flowmix.network;

import cn.quatatix.flowmix.data.FlowAIRequest;
import cn.quatatix.flowmix.data.FlowAIResponse;

import retrofit2.http.Body;
import kotlin.coroutines.Continuation;
import retrofit2.http.POST;
import retrofit2.Response;

public interface FlowAIApi {

    @POST("api/autoeq")
    Object tuning(
        @Body FlowAIRequest request,
        Continuation<? super Response<FlowAIResponse>> continuation
    );
}
