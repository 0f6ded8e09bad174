package cn.quatatix.flowmix.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.core.graphics.drawable.toBitmap
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import cn.quatatix.flowmix.MainActivity
import cn.quatatix.flowmix.audio.AudioEffectManager
import cn.quatatix.flowmix.audio.ConfigApplier
import cn.quatatix.flowmix.auth.AuthManager
import cn.quatatix.flowmix.auth.LoginResult
import cn.quatatix.flowmix.data.AutoEqData
import cn.quatatix.flowmix.data.AutoEqFrequencies
import cn.quatatix.flowmix.data.DeviceConfig
import cn.quatatix.flowmix.data.EqBand
import cn.quatatix.flowmix.data.EqData
import cn.quatatix.flowmix.data.EqualLoudnessCompensationConfig
import cn.quatatix.flowmix.data.LoudnessCompensationConfig
import cn.quatatix.flowmix.data.PeqConfig
import cn.quatatix.flowmix.data.PeqData
import cn.quatatix.flowmix.data.PeqFilterConfig
import cn.quatatix.flowmix.data.QuickGetRequest
import cn.quatatix.flowmix.data.QuickShareIntensityConfig
import cn.quatatix.flowmix.data.QuickSharePeqConfig
import cn.quatatix.flowmix.data.QuickSharePeqFilter
import cn.quatatix.flowmix.data.QuickShareRawEqConfig
import cn.quatatix.flowmix.data.QuickShareRequest
import cn.quatatix.flowmix.data.UpdateRequestBody
import cn.quatatix.flowmix.data.VolumeMemoryConfig
import cn.quatatix.flowmix.audio.AudioDevice
import cn.quatatix.flowmix.data.ApiResponse
import cn.quatatix.flowmix.data.FlowAIAdjustment
import cn.quatatix.flowmix.data.FlowAIErrorResponse
import cn.quatatix.flowmix.data.FlowAIRequest
import cn.quatatix.flowmix.data.FlowAIResult
import cn.quatatix.flowmix.data.FlowAIUsage
import cn.quatatix.flowmix.data.MeasurementCondition
import cn.quatatix.flowmix.data.TargetCurve
import cn.quatatix.flowmix.data.WallpaperType
import cn.quatatix.flowmix.network.ApiDomainManager.ApiType
import cn.quatatix.flowmix.network.FrequencyResponseApi
import cn.quatatix.flowmix.network.NetworkErrorHandler
import cn.quatatix.flowmix.network.NetworkHealthChecker
import cn.quatatix.flowmix.network.NetworkResult
import cn.quatatix.flowmix.storage.LocalTargetCurveManager
import java.io.IOException
import kotlin.math.log10
import kotlin.math.pow
import retrofit2.Response
import cn.quatatix.flowmix.network.NetworkManager
import cn.quatatix.flowmix.service.FlowmixAccessibilityService
import cn.quatatix.flowmix.service.FlowmixToggleManager
import cn.quatatix.flowmix.service.ServiceManager
import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.storage.LocalDevicePreferencesManager
import cn.quatatix.flowmix.storage.PreferencesManager
import cn.quatatix.flowmix.sync.CloudSyncManager
import java.lang.ref.WeakReference
import kotlin.math.ln
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主界面 ViewModel
 *
 * Reads the current device's config and Flowmix's on/off state into [uiState]; every change is
 * saved to the device config and applied through FlowmixToggleManager, which drives the one
 * AudioEffectManager the screen holds (handed over while the app is in the invisible background).
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application
    private val deviceConfigManager = DeviceConfigManager.getInstance(application)
    private val preferencesManager = PreferencesManager(application)
    private val localDevicePreferencesManager = LocalDevicePreferencesManager(application)
    private val authManager = AuthManager.getInstance(application, NetworkManager.getFlowSyncApi())
    private val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private var permissionManager: PermissionManager? = null
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private var onboardingManager: OnboardingManager? = null
    private var serviceManager: ServiceManager? = null
    private var mainActivityRef: WeakReference<MainActivity>? = null

    /**
     * The effect manager the toggle manager applies to, null while handed over to the invisible
     * background.
     */
    internal var audioEffectManager: AudioEffectManager? = FlowmixToggleManager.audioEffectHolder.manager
        private set

    /** The last clipboard text handled, so a kaomoji is fetched once and our own share is skipped. */
    private var lastClipboardText: String? = null

    /**
     * The initial state is built synchronously, so the first frame already shows the current
     * config.
     */
    private val _uiState = MutableStateFlow(
        withCurrentConfig(UiState(isAutoEnterInvisibleBackgroundEnabled = preferencesManager.isAutoEnterInvisibleBackgroundEnabled()))
    )
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // The combined values are ignored; each emission re-reads everything from the managers
            // through withCurrentConfig.
            combine(deviceConfigManager.deviceConfigs, deviceConfigManager.currentDeviceId, FlowmixToggleManager.isFlowmixEnabled()) { _, _, _ -> }
                .collect { _uiState.update(::withCurrentConfig) }
        }
        viewModelScope.launch {
            // The process-wide manager: FlowmixApplication's start-up normally created it already.
            val cloudSyncManager = CloudSyncManager.getInstance(context, ProcessLifecycleOwner.get().lifecycleScope)
            combine(cloudSyncManager.syncStatus, cloudSyncManager.errorMessage) { status, error -> status to error }
                .collect { (status, error) -> _uiState.update { it.copy(syncStatus = status, syncError = error) } }
        }
        viewModelScope.launch {
            authManager.authInfo.collect { info ->
                val name = info?.let { userNameOf(it.userID) }
                _uiState.update { it.copy(userName = name) }
            }
        }
    }

    fun setPermissionManager(manager: PermissionManager) {
        permissionManager = manager
    }

    fun setPermissionLauncher(launcher: ActivityResultLauncher<Array<String>>) {
        permissionLauncher = launcher
    }

    fun setServiceManager(manager: ServiceManager) {
        serviceManager = manager
    }

    fun setOnboardingManager(manager: OnboardingManager) {
        onboardingManager = manager
    }

    fun setMainActivity(activity: MainActivity) {
        mainActivityRef = WeakReference(activity)
    }

    /**
     * The main screen only shows once onboarding has every permission, so it asks for none itself.
     */
    fun onPermissionResult(permissions: Map<String, Boolean>) {
    }

    fun clearActivityReferences() {
        mainActivityRef = null
        // The service and onboarding managers are kept; only these activity-bound objects are
        // dropped.
        permissionLauncher = null
        permissionManager = null
    }

    // --- 当前设备：开关、增益、响度补偿 ---

    /**
     * 开关 Flowmix：经由 FlowmixToggleManager，磁贴与手表随之更新
     */
    fun setFlowmixEnabled(enabled: Boolean) {
        FlowmixToggleManager.updateFlowmixState(enabled, true)
        serviceManager?.updateFlowmixStatus(enabled)
    }

    fun setGlobalGain(gain: Float) = updateCurrentConfig {
        // The gain goes to both fields; a device without an AutoEQ config keeps none.
        it.copy(targetPreamp = gain, autoEqConfig = it.autoEqConfig?.copy(gain = gain))
    }

    fun setLoudnessCompensationEnabled(enabled: Boolean) = updateCurrentConfig {
        // This replaces the whole config, so only the enabled flag is set, unlike equal-loudness
        // below, which keeps its other fields.
        it.copy(loudnessCompensation = LoudnessCompensationConfig(enabled))
    }

    fun setEqualLoudnessCompensationEnabled(enabled: Boolean) = updateCurrentConfig {
        it.copy(equalLoudnessCompensation = it.equalLoudnessCompensation?.copy(enabled = enabled) ?: EqualLoudnessCompensationConfig(enabled))
    }

    /**
     * Saves the changed current device config and applies it while Flowmix is on.
     */
    private fun updateCurrentConfig(change: (DeviceConfig) -> DeviceConfig) {
        // Without a current device config the change is dropped. The change is applied to this
        // snapshot, taken before the coroutine starts.
        val config = deviceConfigManager.getCurrentDeviceConfig() ?: return
        viewModelScope.launch {
            if (deviceConfigManager.updateSingleDeviceConfig(change(config).copy(lastUpdated = System.currentTimeMillis()))) {
                // The config is applied only after the save succeeded, and then silently.
                FlowmixToggleManager.applyCurrentDeviceConfig(silent = true)
            }
        }
    }

    // --- 设备记忆 ---

    /**
     * EQ 记忆：开启时记住当前 EQ，设备再次连接时弹出 EQ 选择；关闭时忘记
     */
    fun setEqMemoryEnabled(enabled: Boolean) {
        val deviceId = uiState.value.currentDeviceConfig?.deviceId ?: return
        if (enabled) {
            // With no current EQ name nothing is stored, and the switch stays off because the line
            // below is skipped.
            localDevicePreferencesManager.setEqPreference(deviceId, uiState.value.currentEqData?.name ?: return)
        } else {
            localDevicePreferencesManager.removeEqPreference(deviceId)
        }
        _uiState.update { it.copy(isEqMemoryEnabled = enabled) }
    }

    /**
     * 音量记忆：开启时 VolumeMemoryManager 记录并使用当前设备的音量
     */
    fun setVolumeMemoryEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // The switch follows only when the saved config is read back, because
            // isVolumeMemoryEnabled comes from the device config.
            deviceConfigManager.saveVolumeMemoryConfig(currentDevice(), VolumeMemoryConfig(enabled))
        }
    }

    private fun withCurrentConfig(state: UiState): UiState {
        val config = deviceConfigManager.getCurrentDeviceConfig()
        val configuration = config?.let { ConfigApplier.createConfiguration(it) }
        return state.copy(
            isEffectEnabled = FlowmixToggleManager.isFlowmixEnabled().value,
            currentDeviceConfig = config,
            isEqMemoryEnabled = config != null && localDevicePreferencesManager.hasEqPreference(config.deviceId),
            isVolumeMemoryEnabled = config?.volumeMemory?.enabled == true,
            currentEqData = configuration?.eqData,
            hasEqData = configuration?.eqData != null,
            globalGain = configuration?.globalGain ?: 0f,
            isLoudnessCompensationEnabled = configuration?.loudnessCompensation == true,
            isEqualLoudnessCompensationEnabled = configuration?.equalLoudnessCompensation?.enabled == true
        )
    }

    // --- AutoEQ 导入 ---

    /**
     * Reads an AutoEQ GraphicEQ file; a file without a GraphicEQ line is reported and nothing is saved.
     */
    fun importAutoEqFileWithDeviceStabilization(uri: Uri) {
        viewModelScope.launch {
            val data = readFile("AutoEQ文件") { readAutoEqFile(uri) }
            if (data == null) {
                showMessage("不是 AutoEQ GraphicEQ 文件")
            } else {
                importAutoEq(data)
            }
        }
    }

    fun importAutoEqDataWithDeviceStabilization(data: AutoEqData) {
        viewModelScope.launch { importAutoEq(data) }
    }

    /**
     * Waits for the current output device, then saves the curve as its AutoEQ and in its history
     * and applies it.
     */
    private suspend fun importAutoEq(data: AutoEqData, peqConfig: PeqConfig? = null) {
        val device = currentDevice()
        val saved = deviceConfigManager.saveAutoEqConfig(device, data) &&
            deviceConfigManager.addAutoEqToHistory(device, data) &&
            (peqConfig == null || deviceConfigManager.getDeviceConfig(device)!!.let {
                deviceConfigManager.updateSingleDeviceConfig(it.copy(peqData = PeqData(peqConfig)))
            })
        applyIfSaved(saved, "已导入 ${data.name}", "导入 ${data.name} 失败")
    }

    private fun readAutoEqFile(uri: Uri): AutoEqData? {
        val text = readText(uri) ?: return null
        val bands = parseGraphicEq(text) ?: return null
        val displayName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        // The provider's display name is preferred, then the URI's last segment. The extension is
        // cut at the last '.'; a name without a dot is kept whole.
        return AutoEqData(bands, (displayName ?: uri.lastPathSegment ?: "AutoEQ").substringBeforeLast('.'))
    }

    // --- 快速分享 ---

    /**
     * Shares the current curve, gain intensities and PEQ; the kaomoji is shown and copied.
     */
    fun quickShare() {
        val config = uiState.value.currentDeviceConfig
        val eqData = uiState.value.currentEqData
        if (config == null || eqData == null) {
            showMessage("当前设备没有可分享的 EQ")
            return
        }
        val now = System.currentTimeMillis()
        val request = QuickShareRequest(
            eqData.name,
            QuickShareIntensityConfig("global", 1.0f, config.bandGainConfig.mapKeys { it.key.name }),
            now,
            QuickSharePeqConfig(config.peqData?.config?.filters.orEmpty().map { QuickSharePeqFilter(it.id, it.frequency, it.gain, it.Q, it.filterType) }, 0, now),
            QuickShareRawEqConfig.fromAutoEqData(eqData)
        )
        viewModelScope.launch {
            try {
                val response = NetworkManager.getFlowSyncApi().quickShare(request).body()
                val kaomoji = response?.kaomoji
                if (kaomoji == null) {
                    showMessage("分享失败: ${response?.error ?: response?.message}")
                    return@launch
                }
                // This is set before the clip is written, so checkClipboardForQuickShare treats
                // our own share as already handled and does not fetch it back.
                lastClipboardText = kaomoji
                clipboard.setPrimaryClip(ClipData.newPlainText("kaomoji", kaomoji))
                _uiState.update { it.copy(quickShareKaomoji = kaomoji, message = "已复制分享码") }
            } catch (e: Exception) {
                showMessage("分享失败: ${e.message}")
            }
        }
    }

    /**
     * Fetches a shared config and imports it to the current device like an AutoEQ file.
     */
    fun quickGetFromKaomoji(kaomoji: String) {
        viewModelScope.launch {
            try {
                val data = NetworkManager.getFlowSyncApi().quickGet(QuickGetRequest(kaomoji.trim())).body()?.data
                if (data == null) {
                    showMessage("没有找到分享码 $kaomoji")
                    return@launch
                }
                // With no filters the stored PEQ is left unchanged.
                val peq = data.peqConfig.filters.takeIf { it.isNotEmpty() }
                    ?.let { filters -> PeqConfig(filters.map { PeqFilterConfig(it.id, it.frequency, it.gain, it.Q, it.filterType) }) }
                importAutoEq(AutoEqData(data.rawEqConfig.toAutoEqData().bands, data.autoEqName), peq)
            } catch (e: Exception) {
                showMessage("获取分享失败: ${e.message}")
            }
        }
    }

    /**
     * A kaomoji code copied from elsewhere (a short text without Latin letters, digits or spaces)
     * is fetched once.
     */
    fun checkClipboardForQuickShare() {
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()?.trim() ?: return
        if (text == lastClipboardText) return
        // This is recorded before the format check, so text that is not a kaomoji is also examined
        // only once until the clipboard changes.
        lastClipboardText = text
        // The length is taken after trimming. Only ASCII letters and digits are excluded, so text
        // in other scripts with 2 to 40 characters is also sent.
        if (text.length in 2..40 && text.none { it.isWhitespace() || it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }) {
            quickGetFromKaomoji(text)
        }
    }

    // --- 更新检查 ---

    fun checkForUpdates() {
        viewModelScope.launch {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val body = UpdateRequestBody(PackageInfoCompat.getLongVersionCode(packageInfo).toInt(), packageInfo.versionName ?: "")
                val response = NetworkManager.getQuataTixUpdateApi().checkUpdate(UPDATE_APP_NAME, body).body()
                // Without an update, or without a body, any earlier offer is cleared.
                _uiState.update { it.copy(availableUpdate = response?.takeIf { r -> r.hasUpdate }) }
            } catch (e: Exception) {
                Log.e(TAG, "检查更新失败: ${e.message}")
            }
        }
    }

    // --- 账号与云同步 ---

    fun signIn() {
        val activity = mainActivityRef?.get() ?: return
        // The flag is set before the coroutine starts and is cleared in finally, so it also drops
        // on an error or cancellation.
        MainActivity.isLoginInProgress = true
        viewModelScope.launch {
            try {
                val result = authManager.loginWithLogto(activity)
                if (result is LoginResult.Error) showMessage(result.message)
            } finally {
                MainActivity.isLoginInProgress = false
            }
        }
    }

    fun signOut() {
        viewModelScope.launch { authManager.logout() }
    }

    /**
     * The name from the user info, else the user id.
     */
    private suspend fun userNameOf(userID: String): String = try {
        NetworkManager.getFlowSyncApi().getUserInfo().body()?.data?.name ?: userID
    } catch (e: Exception) {
        userID
    }

    // --- 隐秘后台 ---

    fun setAutoEnterInvisibleBackgroundEnabled(enabled: Boolean) {
        preferencesManager.setAutoEnterInvisibleBackgroundEnabled(enabled)
        _uiState.update { it.copy(isAutoEnterInvisibleBackgroundEnabled = enabled) }
    }

    fun refreshAccessibilityPermission() {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        val service = ComponentName(context, FlowmixAccessibilityService::class.java)
        // The setting is a ':'-separated list of flattened component names. Comparing them as
        // ComponentName matches both the ".Class" short form and the full form. An unset setting
        // gives "", which unflattens to null and never matches.
        val granted = enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
        _uiState.update { it.copy(hasAccessibilityPermission = granted) }
    }

    /**
     * Opens the accessibility settings; MainActivity skips the invisible background until it resumes.
     */
    fun openAccessibilitySettings() {
        val activity = mainActivityRef?.get() ?: return
        // The flag must be set before leaving the app so that MainActivity sees it on pause.
        MainActivity.isExternalNavigationInProgress = true
        activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    /**
     * The toggle manager's monitor follows the volume for the whole process; the screen keeps none
     * of its own.
     */
    fun stopRingerStateMonitoring() {
    }

    fun transferAudioEffectManagerToToggleManager(): AudioEffectManager? =
        audioEffectManager.also { audioEffectManager = null }

    fun takeOverAudioEffectManagerFromToggleManager(manager: AudioEffectManager) {
        audioEffectManager = manager
        // Both point to the same manager again after it is handed back.
        FlowmixToggleManager.audioEffectManager = manager
    }

    /**
     * The state the invisible background ran with, until the device config is read again.
     */
    fun restoreInvisibleBackgroundState(globalGain: Float, isLoudnessCompensationEnabled: Boolean, eqData: EqData?) {
        _uiState.update {
            it.copy(globalGain = globalGain, isLoudnessCompensationEnabled = isLoudnessCompensationEnabled, currentEqData = eqData, hasEqData = eqData != null)
        }
    }

    // --- FlowAI 调音 ---

    /**
     * Sends the wish text to FlowAI; its suggestions, or the service's error, are shown.
     */
    fun requestFlowAiTuning(wish: String) {
        viewModelScope.launch {
            val result = request {
                NetworkManager.getFlowAIApi().tuning(FlowAIRequest(authToken = authManager.getCurrentAuthToken(), userWanna = wish))
            }
            val response = result.getOrNull()
            val data = response?.data
            if (data == null) {
                // An error body that is not FlowAI's error JSON gives null, and the message falls
                // back to the response's error and then the generic error text.
                val error = (result as? NetworkResult.Error)?.errorBody?.let {
                    try {
                        NetworkManager.gson.fromJson(it, FlowAIErrorResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
                showMessage("AI 调音失败: ${error?.error ?: error?.message ?: response?.error ?: result.getErrorMessage()}")
                return@launch
            }
            // A reply without usage is shown with zero counts instead of failing.
            val usage = response.usage ?: FlowAIUsage(0, 0, 0)
            _uiState.update { it.copy(flowAiResult = FlowAIResult(data.success, data.message, data.getAdjustmentsList(), usage)) }
        }
    }

    /**
     * Stores the suggestion's filter as the current device's PEQ and applies it: in the device's
     * curve (flat without one) the filter's response takes the place of the stored PEQ's.
     */
    fun applyFlowAiAdjustment(adjustment: FlowAIAdjustment) {
        viewModelScope.launch {
            val device = currentDevice()
            val config = deviceConfigManager.getDeviceConfig(device)
            val params = adjustment.peqParams
            // The suggestion becomes the only PEQ filter and replaces every stored one.
            val peq = PeqConfig(listOf(PeqFilterConfig(1, params.frequency, params.gain, params.Q, params.type)))
            // Without a device config there is also no stored PEQ, so the new filter is applied to
            // a flat 0 dB curve.
            val bands = config?.let { ConfigApplier.createConfiguration(it).eqData?.bands }
                ?: AutoEqFrequencies.FREQUENCIES.map { EqBand(it.toFloat(), 0f) }
            val curve = AutoEqData(bands.map {
                // The stored PEQ's response is subtracted first so that it is not counted twice.
                // For example, a 1 kHz band at 5 dB with a stored +3 dB peak and a new -2 dB peak
                // there becomes 5 - 3 + (-2) = 0 dB.
                it.copy(gain = it.gain - peqResponse(config?.peqData?.config, it.frequency) + peqResponse(peq, it.frequency))
            }, adjustment.title)
            val saved = deviceConfigManager.savePeqAndRawConfigAndAddToHistory(device, device.name, peq, curve, curve)
            applyIfSaved(saved, "已应用 ${adjustment.title}", "应用 ${adjustment.title} 失败")
        }
    }

    // --- 耳机数据库与目标曲线 ---

    private val localTargetCurveManager = LocalTargetCurveManager(application)

    fun loadDataSources() {
        viewModelScope.launch {
            val sources = frData { getDataSources() } ?: return@launch
            // A new source list drops the previous selection and everything loaded under it.
            _uiState.update { it.copy(dataSources = sources, selectedSource = null, brands = emptyList(), headphones = emptyList()) }
        }
    }

    fun selectDataSource(sourceName: String) {
        viewModelScope.launch {
            val brands = frData { getBrands(sourceName) } ?: return@launch
            // The old brand's headphones do not belong to the new source, so they are cleared.
            _uiState.update { it.copy(selectedSource = sourceName, brands = brands, headphones = emptyList()) }
        }
    }

    fun selectBrand(brandName: String) {
        // Brands belong to a source, so without a selected source nothing is loaded.
        val sourceName = uiState.value.selectedSource ?: return
        viewModelScope.launch {
            val headphones = frData { getHeadphones(sourceName, brandName) } ?: return@launch
            _uiState.update { it.copy(selectedBrand = brandName, headphones = headphones) }
        }
    }

    fun loadHeadphonesIndex() {
        viewModelScope.launch {
            val index = frData { getHeadphonesIndex() } ?: return@launch
            _uiState.update { it.copy(headphoneIndex = index) }
        }
    }

    /**
     * Saves the headphone's first valid measurement to the current device's config, for both
     * channels: in full, and reduced to AutoEqFrequencies' 127 frequencies.
     */
    fun pickHeadphone(sourceName: String, brandName: String, headphoneName: String) {
        viewModelScope.launch {
            val data = frData { getFrequencyData(sourceName, brandName, headphoneName) } ?: return@launch
            // The first valid measurement in the map's iteration order is used.
            val measurement = data.frequencyData.values.firstOrNull { it.isValid }
            if (measurement == null) {
                showMessage("$headphoneName 没有频响数据")
                return@launch
            }
            val bands = atAutoEqFrequencies(measurement.validFrequencies.zip(measurement.validSplValues))
            val full = NetworkManager.gson.toJson(measurement)
            val small = NetworkManager.gson.toJson(MeasurementCondition(measurement.title, bands.map { it.frequency }, bands.map { it.gain }))
            // The same measurement is stored for both channels.
            val saved = deviceConfigManager.saveFrequencyResponseConfig(currentDevice(), full, full, small, small)
            // The measurement is kept for addLocalTargetCurve even when saving failed.
            _uiState.update { it.copy(measurement = headphoneName to measurement) }
            showMessage(if (saved) "已保存 $headphoneName 的频响数据" else "保存 $headphoneName 的频响数据失败")
        }
    }

    /**
     * The database's target curves followed by the local ones.
     */
    fun loadTargetCurves() {
        viewModelScope.launch {
            // A failed database call still shows the local curves; frData has already shown the
            // error.
            val cloud = frData { getTargetCurves() }.orEmpty()
            _uiState.update { it.copy(targetCurves = cloud + localTargetCurveManager.getLocalTargetCurves()) }
        }
    }

    /**
     * Adds the last picked headphone's measurement as a local target curve.
     */
    fun addLocalTargetCurve() {
        // The pair is taken before launching, so a later pick does not change what gets added.
        val (name, measurement) = uiState.value.measurement ?: return
        viewModelScope.launch {
            localTargetCurveManager.addLocalTargetCurve(name, measurement)
            loadTargetCurves()
        }
    }

    fun deleteLocalTargetCurve(curve: TargetCurve) {
        viewModelScope.launch {
            localTargetCurveManager.deleteLocalTargetCurve(curve.id)
            loadTargetCurves()
        }
    }

    /**
     * The data of an FR database answer; a failure, or an answer without success, is shown.
     */
    private suspend fun <T> frData(call: suspend FrequencyResponseApi.() -> Response<ApiResponse<T>>): T? {
        val result = request { NetworkManager.getFrApi().call() }
        val response = result.getOrNull()
        // The data is used only when success is true and data is present; anything else is shown
        // and gives null.
        if (response?.success != true || response.data == null) {
            showMessage("频响数据库: ${response?.message ?: result.getErrorMessage()}")
            return null
        }
        return response.data
    }

    // --- 壁纸 ---

    /**
     * Loads the type's image with the app's Coil ImageLoader as the screen's background: a remote
     * type's from the wallpaper API (a new one each time, by the timestamp), LOCAL_CUSTOM's from the
     * picked [uri]; null clears it.
     */
    fun setWallpaper(type: WallpaperType?, uri: Uri? = null) {
        viewModelScope.launch {
            val data = when {
                type == null -> null
                type.isLocal -> uri
                else -> type.buildUrl(NetworkManager.getDomainManager().getBaseUrl(ApiType.MAGIC_API) + "api", System.currentTimeMillis())
            }
            // Hardware bitmaps cannot be read back by toBitmap, so they are turned off for this
            // request.
            val result = data?.let { context.imageLoader.execute(ImageRequest.Builder(context).data(it).allowHardware(false).build()) }
            if (result != null && result !is SuccessResult) showMessage("壁纸加载失败")
            // The type is stored even when loading fails; the background is then cleared.
            _uiState.update { it.copy(wallpaperType = type, wallpaper = (result as? SuccessResult)?.drawable?.toBitmap()) }
        }
    }

    // --- 配置备份 ---

    fun exportConfigs(uri: Uri) {
        viewModelScope.launch {
            val json = deviceConfigManager.exportConfigsToFile()
            val written = json != null && try {
                // openOutputStream can give null; use then gives null too, and the != null check
                // turns that into a failure. write returns Unit, so a non-null result means the
                // bytes were written.
                withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) } } != null
            } catch (e: Exception) {
                Log.e(TAG, "导出配置失败: ${e.message}")
                false
            }
            showMessage(if (written) "已导出设备配置" else "导出设备配置失败")
        }
    }

    /**
     * Replaces every device config with the file's and applies the current device's.
     */
    fun importConfigs(uri: Uri) {
        viewModelScope.launch {
            val json = readFile("配置文件") { readText(uri) }
            // The short-circuit skips the import when the file could not be read.
            applyIfSaved(json != null && deviceConfigManager.importConfigsFromFile(json), "已导入设备配置", "导入设备配置失败")
        }
    }

    // --- 网络状态 ---

    private val healthChecker = NetworkHealthChecker(application)

    /**
     * Checks every API's domains; the checker switches an API to its backup domain when only that
     * answers (and back when the primary answers again), and the clients are rebuilt to follow.
     */
    fun checkNetworkHealth() {
        viewModelScope.launch {
            val (available, results) = healthChecker.checkNetworkAndApis()
            // Clients are rebuilt only when some API changed domain, because they keep the base
            // URL they were built with.
            if (results.any { it.switchedToBackup }) NetworkManager.initRetrofit()
            _uiState.update { it.copy(isNetworkAvailable = available, networkHealth = results) }
        }
    }

    /**
     * Without a network nothing is sent. A request that reached no server starts the health check,
     * unless that found every domain unreachable just now.
     */
    private suspend fun <T> request(call: suspend () -> Response<T>): NetworkResult<T> {
        // Without a network, NoNetwork is returned and call() never runs.
        if (!NetworkManager.isNetworkAvailable(context)) return NetworkResult.NoNetwork
        return try {
            val response = call()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                NetworkResult.Success(body)
            } else {
                // The error body is read here, once, so that callers such as the FlowAI error
                // parser get it as text.
                NetworkResult.Error(response.code(), response.message(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            Log.e(TAG, "请求失败: ${e.message}")
            // Only I/O failures can mean a dead domain. Skipping the check when every domain was
            // just found unreachable avoids a new check for each failing request.
            if (e is IOException && !healthChecker.areAllDomainsUnreachable()) checkNetworkHealth()
            NetworkErrorHandler.INSTANCE.handleException(e)
        }
    }

    /**
     * After a change to the stored configs: the current device's config is applied if the change
     * was saved, and the outcome is shown.
     */
    private fun applyIfSaved(saved: Boolean, success: String, failure: String) {
        if (saved) {
            FlowmixToggleManager.applyCurrentDeviceConfig(silent = true)
            showMessage(success)
        } else {
            showMessage(failure)
        }
    }

    private suspend fun currentDevice(): AudioDevice = FlowmixToggleManager.getAudioDeviceManager(context).currentDeviceFlow.first()

    /**
     * Runs [read] on the IO dispatcher; a failure is logged as one reading [what] and gives null.
     */
    private suspend fun <T> readFile(what: String, read: () -> T?): T? = try {
        withContext(Dispatchers.IO) { read() }
    } catch (e: Exception) {
        Log.e(TAG, "读取${what}失败: ${e.message}")
        null
    }

    private fun readText(uri: Uri): String? = context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }

    private fun showMessage(message: String) {
        _uiState.update { it.copy(message = message) }
    }

    companion object {
        private const val TAG = "MainViewModel"
        private const val UPDATE_APP_NAME = "flowmix"

        /**
         * The gain in dB that the PEQ's filters (all peaking) give at [frequency]: the analog peaking
         * filter's magnitude, which reaches the filter's gain at its frequency; 0 without a PEQ.
         */
        fun peqResponse(peq: PeqConfig?, frequency: Float): Float = peq?.filters.orEmpty().sumOf { filter ->
            val a = 10.0.pow(filter.gain / 40.0)
            // Only the ratio to the filter's frequency matters, so the same shape repeats on a log
            // frequency axis.
            val x = frequency / filter.frequency.toDouble()
            val d = (1 - x * x).pow(2)
            // At x = 1 the (1 - x²)² terms vanish and the ratio is a⁴, so the result is
            // 40·log10(a) = the filter's gain. For example, gain 6 dB and Q 1: at the filter's
            // frequency this gives 6.0 dB, an octave above (x = 2) about 1.9 dB, and far from it
            // close to 0 dB. Each filter's dB are summed, which stands for filters in series.
            10 * log10((d + (x * a / filter.Q).pow(2)) / (d + (x / (a * filter.Q)).pow(2)))
        }.toFloat()

        /**
         * AutoEQ's GraphicEQ line ("GraphicEQ: 20 -2.6; 21 -2.5; …") as gains at AutoEqFrequencies'
         * 127 frequencies, interpolated on a log frequency scale between the file's points; null
         * without such a line.
         */
        fun parseGraphicEq(text: String): List<EqBand>? {
            val line = text.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("GraphicEQ:") } ?: return null
            val points = line.substringAfter(':').split(';').mapNotNull { point ->
                val parts = point.trim().split(Regex("\\s+"))
                val frequency = parts.getOrNull(0)?.toFloatOrNull()
                val gain = parts.getOrNull(1)?.toFloatOrNull()
                // An entry must be exactly "frequency gain" with a frequency above 0. Anything
                // else is dropped rather than failing the file, so an empty entry after a trailing
                // ';' is ignored.
                if (parts.size == 2 && frequency != null && frequency > 0f && gain != null) frequency to gain else null
            }
            // A GraphicEQ line whose entries are all dropped counts the same as no line, which
            // keeps atAutoEqFrequencies from getting an empty list.
            if (points.isEmpty()) return null
            return atAutoEqFrequencies(points)
        }

        /**
         * Gains at AutoEqFrequencies' 127 frequencies, interpolated on a log frequency scale between
         * the (frequency, gain) points and held beyond them.
         */
        fun atAutoEqFrequencies(unsorted: List<Pair<Float, Float>>): List<EqBand> {
            val points = unsorted.sortedBy { it.first }
            return AutoEqFrequencies.FREQUENCIES.map { f ->
                val frequency = f.toFloat()
                // -1 means every point lies below this frequency, 0 means none does. Both hold the
                // nearest end gain. An empty list reaches points.last() and throws, so callers
                // must pass at least one point.
                val above = points.indexOfFirst { it.first >= frequency }
                val gain = when (above) {
                    -1 -> points.last().second
                    0 -> points.first().second
                    else -> {
                        val (f0, g0) = points[above - 1]
                        val (f1, g1) = points[above]
                        // Because the points are sorted and f0 < frequency <= f1, ln(f1 / f0) is
                        // never zero. For example, between (20, -2) and (40, 0), a frequency of
                        // about 28.3 (halfway in log terms) gets -1 dB. ln needs positive
                        // frequencies, which is why parseGraphicEq drops points at or below 0.
                        g0 + (g1 - g0) * (ln(frequency / f0) / ln(f1 / f0))
                    }
                }
                EqBand(frequency, gain)
            }
        }
    }
}
