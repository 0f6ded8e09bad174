/*
 * Enumerates wallpaper categories, each pairing a UI label and description with an endpoint suffix
 * and an orientation flag. buildUrl appends the suffix to a base, optionally adds a cache-busting
 * timestamp, and refuses LOCAL_CUSTOM, the one entry whose image is picked on the device rather
 * than fetched. The companion maps an endpoint back to its entry and filters entries by
 * orientation, both walking entries in declaration order.
 */
package cn.quatatix.flowmix.data

/**
 *wallpapertype元素
 *
 *@prop displayName 显示名称（用于UI展示）
 *@prop apiEndpoint API端点后缀
 *@prop description 类型描述
 *@prop isVertical 是否为竖图
 */
enum class WallpaperType(
    val displayName: String,
    val apiEndpoint: String,
    val description: String,
    val isVertical: Boolean = true
) {
    /** 二次元竖图 */
    ANIME_VERTICAL(
        displayName = "二次元竖图",
        apiEndpoint = "/mp",
        description = "二次元风格竖屏壁纸",
        isVertical = true
    ),

    /** 萌版竖图 */
    MOE_VERTICAL(
        displayName = "萌版竖图",
        apiEndpoint = "/moemp",
        description = "萌系风格竖屏壁纸",
        isVertical = true
    ),

    /** 原神竖图 */
    GENSHIN_VERTICAL(
        displayName = "原神竖图",
        apiEndpoint = "/ysmp",
        description = "原神主题竖屏壁纸",
        isVertical = true
    ),

    /** AI竖图 */
    AI_VERTICAL(
        displayName = "AI竖图",
        apiEndpoint = "/aimp",
        description = "AI生成竖屏壁纸",
        isVertical = true
    ),

    /** 二次元横图 */
    ANIME_HORIZONTAL(
        displayName = "二次元横图",
        apiEndpoint = "/pc",
        description = "二次元风格横屏壁纸",
        isVertical = false
    ),

    /** 萌版横图 */
    MOE_HORIZONTAL(
        displayName = "萌版横图",
        apiEndpoint = "/moe",
        description = "萌系风格横屏壁纸",
        isVertical = false
    ),

    /** 原神横图 */
    GENSHIN_HORIZONTAL(
        displayName = "原神横图",
        apiEndpoint = "/ys",
        description = "原神主题横屏壁纸",
        isVertical = false
    ),

    /** 风景横图 */
    LANDSCAPE(
        displayName = "风景横图",
        apiEndpoint = "/fj",
        description = "风景主题横屏壁纸",
        isVertical = false
    ),

    /** 从本地选择图片 */
    LOCAL_CUSTOM(
        displayName = "从本地选择图片",
        apiEndpoint = "/local",
        description = "从本地选择自定义壁纸",
        isVertical = true
    );

    /**
     * 构建完整API URL
     *@param base API基础URL
     *@param timestamp 时间戳（用于防缓存）
     *@return 完整的壁纸API URL
     * */
    fun buildUrl(
        base: String = "https://magic.primary.example/api",
        timestamp: Long? = null
    ): String {
        // Checked before any string is built, since LOCAL_CUSTOM still carries an endpoint and
        // would otherwise yield a URL ending in /local.
        if (isLocal) {
            throw IllegalStateException("本地壁纸类型不支持构建API URL")
        }
        // Plain concatenation, so the base must not end in a slash: a base ending in api with /mp
        // gives api/mp.
        val url = "$base$apiEndpoint"
        // A timestamp of 1700 appends ?t=1700, while null returns the bare URL.
        return timestamp?.let { "$url?t=$it" } ?: url
    }

    /**
     * 是否为本地类型
     * */
    val isLocal: Boolean
        get() = this == LOCAL_CUSTOM

    /**
     * LOCAL_CUSTOM is flagged vertical, so it is also returned when filtering for vertical
     * entries.
     */
    companion object {
        /**
          根据 API 端点查找壁纸类型
              *@param endpoint API 端点
              *@return 匹配的 WallpaperType,找不到返回 null
          **/
        fun fromEndpoint(endpoint: String): WallpaperType? {
            // Exact, case-sensitive match. Endpoints are all distinct, so at most one entry fits,
            // and an empty or unknown endpoint gives null.
            return entries.find { it.apiEndpoint == endpoint }
        }

        /**
          自动适配当前显示方向
              *@param isVertical 当前是否为竖屏
              *@return 匹配方向的壁纸类型列表
          **/
        fun getByOrientation(isVertical: Boolean): List<WallpaperType> =
            entries.filter { it.isVertical == isVertical }
    }
}
