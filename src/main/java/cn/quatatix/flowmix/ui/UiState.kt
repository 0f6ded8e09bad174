package cn.quatatix.flowmix.ui

import cn.quatatix.flowmix.data.CloudSyncStatus
import cn.quatatix.flowmix.data.DeviceConfig
import cn.quatatix.flowmix.data.EqData
import cn.quatatix.flowmix.data.UpdateCheckResponse
import android.graphics.Bitmap
import cn.quatatix.flowmix.data.DataSource
import cn.quatatix.flowmix.data.FlowAIResult
import cn.quatatix.flowmix.data.Headphone
import cn.quatatix.flowmix.data.HeadphoneIndexItem
import cn.quatatix.flowmix.data.MeasurementCondition
import cn.quatatix.flowmix.data.TargetCurve
import cn.quatatix.flowmix.data.WallpaperType
import cn.quatatix.flowmix.network.NetworkHealthChecker.HealthCheckResult

/**
 * 主界面状态
 *
 * The effect fields follow the current device's config and FlowmixToggleManager's on/off state.
 */
data class UiState(
    // 当前输出设备与音效
    val isEffectEnabled: Boolean = false,
    val hasEqData: Boolean = false,
    val currentDeviceConfig: DeviceConfig? = null,
    val currentEqData: EqData? = null,
    val globalGain: Float = 0f,
    val isLoudnessCompensationEnabled: Boolean = false,
    val isEqualLoudnessCompensationEnabled: Boolean = false,
    // 当前设备的 EQ 记忆与音量记忆
    val isEqMemoryEnabled: Boolean = false,
    val isVolumeMemoryEnabled: Boolean = false,
    // 快速分享
    val quickShareKaomoji: String? = null,
    // 更新检查：有新版本时的结果
    val availableUpdate: UpdateCheckResponse? = null,
    // 账号与云同步：未登录时 userName 为 null
    val userName: String? = null,
    val syncStatus: CloudSyncStatus = CloudSyncStatus.OFFLINE,
    val syncError: String? = null,
    // 隐秘后台
    val isAutoEnterInvisibleBackgroundEnabled: Boolean = false,
    val hasAccessibilityPermission: Boolean = false,
    // 最近一次操作的结果
    val message: String? = null,
    // FlowAI 调音：最近一次的建议
    val flowAiResult: FlowAIResult? = null,
    // 耳机数据库：数据源 → 品牌 → 耳机，全部耳机，最近选择的耳机及其测量数据；目标曲线（云端在前）
    val dataSources: List<DataSource> = emptyList(),
    val selectedSource: String? = null,
    val brands: List<String> = emptyList(),
    val selectedBrand: String? = null,
    val headphones: List<Headphone> = emptyList(),
    val headphoneIndex: List<HeadphoneIndexItem> = emptyList(),
    val measurement: Pair<String, MeasurementCondition>? = null,
    val targetCurves: List<TargetCurve> = emptyList(),
    // 壁纸：所选类型及其图片
    val wallpaperType: WallpaperType? = null,
    val wallpaper: Bitmap? = null,
    // 网络状态：最近一次域名健康检查
    val isNetworkAvailable: Boolean? = null,
    val networkHealth: List<HealthCheckResult> = emptyList()
)
