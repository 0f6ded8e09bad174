package cn.quatatix.flowmix.network;

import cn.quatatix.flowmix.data.FlowAIRequest;
import cn.quatatix.flowmix.data.FlowAIResponse;

import unnamed.Body;
import unnamed.Continuation;
import unnamed.POST;
import unnamed.Response;

/**
 * Every method is a Kotlin suspend function seen from Java, so the Continuation parameter is
 * supplied by the coroutine machinery and the Object return may be a suspension marker.
 */
public interface FlowAIApi {

    /**
     * The request body is serialized with the Gson instance the Retrofit built on this interface
     * was given.
     */
    @POST("api/autoeq")
    Object tuning(
        @Body FlowAIRequest request,
        Continuation<? super Response<FlowAIResponse>> continuation
    );
}
