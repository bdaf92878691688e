/*
 * Declares the server's HTTP endpoints as Retrofit suspend functions; ApiClient turns the
 * interface into a live implementation whose client attaches the Bearer header. Every call returns
 * the ApiResp envelope, with the payload type in data and code and msg beside it. Most request
 * bodies are loose string-keyed maps serialized by Gson, so field names are not checked at compile
 * time. Paths start with a slash, so Retrofit resolves them against the host of BASE_URL and drops
 * any path segment the base URL has.
 */
package com.syrilia.chat.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds a proxy for this interface. Each suspend call waits for the response and returns
 * the decoded envelope. A non-2xx status throws HttpException instead of returning an envelope.
 */
interface ApiService {
    @POST("/api/login")
    suspend fun login(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<AuthResp>

    /**
     * Uses AuthResp, like login and loginByCode, so changing that type affects all three sign-in
     * routes.
     */
    @POST("/api/register")
    suspend fun register(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<AuthResp>

    @GET("/api/home/recommendations")
    suspend fun recommendations(): ApiResp<List<RecommendationItem>>

    /**
     * No user id is passed, so the only identity this request carries is the Authorization header.
     * AuthInterceptor leaves that header out when no token is stored.
     */
    @GET("/api/me")
    suspend fun me(): ApiResp<MeResp>

    /**
     * The reply is a generic Map<String, Any>, so Gson decodes JSON numbers in it as Double. A
     * caller that wants an integer must convert it.
     */
    @POST("/api/me/profile")
    suspend fun updateProfile(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, Any>>

    /** 变更密码 */
    @POST("/api/me/password")
    suspend fun changePassword(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Any?>

    /** 补充注册信息 */
    @POST("/api/me/complete_profile")
    suspend fun completeProfile(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, Any>>

    /** 上传头像文件到服务端 */
    @Multipart
    @POST("/api/me/avatar")
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): ApiResp<Map<String, String>>

    /** 验证码登录 */
    @POST("/api/login/code")
    suspend fun loginByCode(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<AuthResp>

    /** 发送短信验证码 */
    @POST("/api/sms/send")
    suspend fun sendSmsCode(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, Any>>

    // ─────────────────────────────── 广场 ───────────────────────────────

    /** 获取广场动态列表 */
    @GET("/api/square/posts")
    suspend fun squarePosts(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
    ): ApiResp<PostListResp>

    /** 获取当前用户收藏的动态列表 */
    @GET("/api/square/favorites")
    suspend fun getMyFavorites(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
    ): ApiResp<PostListResp>

    /** 搜索用户 */
    @GET("/api/users/search")
    suspend fun searchUsers(@Query("q") q: String): ApiResp<List<UserItem>>

    /** 发布动态 */
    @POST("/api/square/posts")
    suspend fun createPost(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, String>>

    /** 上传广场图片 */
    @Multipart
    @POST("/api/square/images")
    suspend fun uploadSquareImage(@Part image: MultipartBody.Part): ApiResp<UploadResp>

    // 上传响应
    data class UploadResp(val url: String)

    /** 浏览动态 */
    @POST("/api/square/posts/{postId}/view")
    suspend fun viewPost(@Path("postId") postId: String): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 点赞 */
    @POST("/api/square/posts/{postId}/like")
    suspend fun likePost(@Path("postId") postId: String): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 收藏 */
    @POST("/api/square/posts/{postId}/favorite")
    suspend fun favoritePost(@Path("postId") postId: String): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 设置动态可见范围（public / friends / private） */
    @POST("/api/square/posts/{postId}/visibility")
    suspend fun setPostVisibility(
        @Path("postId") postId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 删除动态 */
    @DELETE("/api/square/posts/{postId}")
    suspend fun deletePost(@Path("postId") postId: String): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 获取动态评论列表 */
    @GET("/api/square/posts/{postId}/comments")
    suspend fun getPostComments(
        @Path("postId") postId: String
    ): ApiResp<List<com.syrilia.chat.data.CommentItem>>

    /** 发表评论 */
    @POST("/api/square/posts/{postId}/comments")
    suspend fun commentPost(
        @Path("postId") postId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 删除评论 */
    @DELETE("/api/square/comments/{commentId}")
    suspend fun deleteComment(@Path("commentId") commentId: String): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 检查点赞状态 */
    @GET("/api/square/posts/{postId}/like/status")
    suspend fun checkLikeStatus(@Path("postId") postId: String): ApiResp<Map<String, Boolean>>

    /** 检查收藏状态 */
    @GET("/api/square/posts/{postId}/favorite/status")
    suspend fun checkFavoriteStatus(@Path("postId") postId: String): ApiResp<Map<String, Boolean>>

    // ─────────────────────────────── 关注系统 ───────────────────────────────

    /** 获取我的粉丝列表 */
    @GET("/api/users/followers")
    suspend fun getMyFollowers(): ApiResp<FollowListResp>

    /** 获取我关注的人列表 */
    @GET("/api/users/following")
    suspend fun getMyFollowing(): ApiResp<FollowListResp>

    /** 关注用户 */
    @POST("/api/users/{uid}/follow")
    suspend fun followUser(@Path("uid") uid: String): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 检查是否已关注指定用户 */
    @GET("/api/users/{uid}/follow/status")
    suspend fun checkFollowStatus(@Path("uid") uid: String): ApiResp<Map<String, Boolean>>

    /** 举报动态 */
    @POST("/api/square/posts/{postId}/report")
    suspend fun reportPost(
        @Path("postId") postId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ApiResp<ReportResult>

    // ─────────────────────────────── IM UserSig ───────────────────────────────
    /** 获取 IM UserSig 凭证 */
    @GET("/api/im/usersig")
    suspend fun imUserSig(): ApiResp<ImSigResp>

    /** 上传群头像文件到服务端 */
    @Multipart
    @POST("/api/im/group/avatar")
    suspend fun uploadGroupAvatar(@Part avatar: MultipartBody.Part): ApiResp<Map<String, String>>

    // ─────────────────────────────── 举报 ───────────────────────────────
    /** 获取举报原因列表 */
    @GET("/api/square/report/reasons")
    suspend fun getReportReasons(): ApiResp<ReportReasonsResp>

    /**
     * The signature does not name any required fields: the caller picks every key of the body map.
     */
    @POST("/api/im/clear_c2c")
    suspend fun imClearC2C(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    @POST("/api/im/clear_group")
    suspend fun imClearGroup(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 创建群聊：group_name, group_type（Work 免费，Public 仅限 VIP），返回 group_id */
    @POST("/api/groups/create")
    suspend fun createGroup(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /**
     * Values in the Map<String, Any?> reply have Gson's default types: numbers as Double, objects
     * as nested maps and arrays as lists.
     */
    @POST("/api/im/group/set_invite_option")
    suspend fun setGroupInviteOption(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /**
     * A GET with no parameters, so nothing but the Authorization header tells requests from
     * different users apart.
     */
    @GET("/api/activities/check_popup")
    suspend fun checkActivityPopup(): ApiResp<RechargeActivity>

    /**
     * Gson fills RechargeStats by matching JSON keys to field names, because the converter sets no
     * naming policy.
     */
    @GET("/api/user/recharge_stats")
    suspend fun getRechargeStats(): ApiResp<RechargeStats>

    /**
     * The reply is typed ApiResp<Any?>, so only code and msg have a fixed shape.
     */
    @POST("/api/activities/record_action")
    suspend fun recordActivityAction(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Any?>

    @POST("/api/activities/no_show_today")
    suspend fun setNoShowToday(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Any?>

    /** 领取 VIP 礼包 {activity_id} → {vip_level, vip_days, vip_expire_at, msg} */
    @POST("/api/activities/claim_vip_gift")
    suspend fun claimVipGift(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /**
     * Unlike the typed getters, VIP status comes back as a loose map. Callers look up keys by
     * string and cast the values.
     */
    @GET("/api/me/vip")
    suspend fun getVipStatus(): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /**
     * JSON keys map straight onto AppUpdateInfo's snake_case property names.
     */
    @POST("/api/app/check_update")
    suspend fun checkUpdate(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<AppUpdateInfo>

    @POST("/api/app/record_update_action")
    suspend fun recordUpdateAction(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Any?>

    /**
     * check and use take the same kind of map body but decode into different result types.
     */
    @POST("/api/redeem/check")
    suspend fun checkRedeemCode(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<RedeemCheckResult>

    @POST("/api/redeem/use")
    suspend fun useRedeemCode(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<RedeemResult>

    /**
     * Kotlin defaults apply only when a caller leaves these arguments out. Both query parameters
     * are always sent, for example ?page=1&page_size=20. The page-size parameter is named
     * page_size here, not limit as in the square listings.
     */
    @GET("/api/redeem/history")
    suspend fun getRedeemHistory(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiResp<RedeemHistoryResp>

    // ─────────────────────────────── 备注 ───────────────────────────────
    /** 设置联系人备注名 */
    @POST("/api/remarks/set")
    suspend fun setRemark(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 批量查询备注名 */
    @POST("/api/remarks/batch")
    suspend fun batchRemarks(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, String>>

    /** 查询单个备注 */
    @GET("/api/remarks/get")
    suspend fun getRemark(
        @Query("target_uid") targetUid: String,
    ): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 删除单个备注 */
    @POST("/api/remarks/delete")
    suspend fun deleteRemark(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, @JvmSuppressWildcards Any?>>

    /** 获取当前用户的全部备注列表 */
    @GET("/api/remarks/list")
    suspend fun listRemarks(): ApiResp<List<Map<String, @JvmSuppressWildcards Any?>>>
}
