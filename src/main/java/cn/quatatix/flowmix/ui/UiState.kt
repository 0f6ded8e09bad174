package cn.quatatix.flowmix.ui

import cn.quatatix.flowmix.data.CloudSyncStatus
import cn.quatatix.flowmix.data.DeviceConfig
import cn.quatatix.flowmix.data.EqData
import cn.quatatix.flowmix.data.UpdateCheckResponse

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
    val message: String? = null
)
