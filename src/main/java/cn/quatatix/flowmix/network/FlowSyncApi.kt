package cn.quatatix.flowmix.network

import cn.quatatix.flowmix.data.QuickGetRequest
import cn.quatatix.flowmix.data.QuickGetResponse
import cn.quatatix.flowmix.data.QuickShareRequest
import cn.quatatix.flowmix.data.QuickShareResponse
import cn.quatatix.flowmix.data.UserInfoResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * FlowSync API 接口定义
 */
interface FlowSyncApi {

    /**
     * 获取用户信息
     *
     * GET /api/user/info
     */
    @GET("api/user/info")
    suspend fun getUserInfo(): Response<UserInfoResponse>

    /**
     * 快速增量获取
     *
     * POST /api/qks/get
     * Header: X-Optional-Auth: true
     */
    @POST("api/qks/get")
    suspend fun quickGet(
        @Body request: QuickGetRequest,
        @Header("X-Optional-Auth") optionalAuth: String = "true"
    ): Response<QuickGetResponse>

    /**
     * 快速分享上传
     *
     * POST /api/qks
     */
    @POST("api/qks")
    suspend fun quickShare(
        @Body request: QuickShareRequest
    ): Response<QuickShareResponse>
}
