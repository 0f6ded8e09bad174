/*
 * Describes the read-only GET endpoints of the frequency-response backend as Retrofit suspending
 * calls, each wrapping its payload in ApiResponse. Calls walk a hierarchy: data sources, then a
 * source's brands, then a brand's headphones, then one headphone's frequency data. Target curves
 * and the flat headphone index are separate top-level lookups. Relative paths resolve against the
 * base URL of whichever Retrofit instance creates the proxy.
 */
package cn.quatatix.flowmix.network;

import cn.quatatix.flowmix.data.ApiResponse;
import cn.quatatix.flowmix.data.DataSource;
import cn.quatatix.flowmix.data.Headphone;
import cn.quatatix.flowmix.data.HeadphoneFrequencyData;
import cn.quatatix.flowmix.data.HeadphoneIndexItem;
import cn.quatatix.flowmix.data.TargetCurve;
import cn.quatatix.flowmix.data.TargetCurveData;

import java.util.List;

import kotlin.coroutines.Continuation;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.Response;

public interface FrequencyResponseApi {

    @GET("api/sources")
    Object getDataSources(Continuation<? super Response<ApiResponse<List<DataSource>>>> continuation);

    @GET("api/sources/{sourceName}/brands")
    Object getBrands(@Path("sourceName") String sourceName,
            Continuation<? super Response<ApiResponse<List<String>>>> continuation);

    @GET("api/sources/{sourceName}/brands/{brandName}/headphones")
    Object getHeadphones(
        @Path("sourceName") String sourceName,
        @Path("brandName") String brandName,
        Continuation<? super Response<ApiResponse<List<Headphone>>>> continuation
    );

    @GET("api/sources/{sourceName}/brands/{brandName}/headphones/{headphoneName}")
    Object getFrequencyData(
        @Path("sourceName") String sourceName,
        @Path("brandName") String brandName,
        @Path("headphoneName") String headphoneName,
        Continuation<? super Response<ApiResponse<HeadphoneFrequencyData>>> continuation
    );

    @GET("api/targets")
    Object getTargetCurves(Continuation<? super Response<ApiResponse<List<TargetCurve>>>> continuation);

    @GET("api/targets/{targetName}")
    Object getTargetCurveData(@Path("targetName") String targetName,
            Continuation<? super Response<ApiResponse<TargetCurveData>>> continuation);

    @GET("api/headphones")
    Object getHeadphonesIndex(Continuation<? super Response<ApiResponse<List<HeadphoneIndexItem>>>> continuation);
}
