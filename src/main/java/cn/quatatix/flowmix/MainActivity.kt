/*
 * MainActivity hosts the Compose UI, which shows either the onboarding screen or the main screen.
 * It turns incoming intents into EQ imports: a text file opened with ACTION_VIEW, or a seeq action
 * carrying 127 gains. It also moves the app in and out of invisible background mode. Imports are
 * queued in pendingSeeqAutoEqData or pendingFileUri when no main ViewModel exists yet, and are
 * handed over when the main branch composes. Back, Home, or a check 2 s after onStop can call
 * enableInvisibleBackground. That call passes the live audio state to FlowmixToggleManager and
 * finishes the task, and the next main-screen composition takes that state back.
 */
package cn.quatatix.flowmix

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.quatatix.flowmix.service.FlowmixQuickSettingsTileService
import cn.quatatix.flowmix.service.FlowmixToggleManager
import cn.quatatix.flowmix.service.ServiceManager
import cn.quatatix.flowmix.audio.AudioDeviceManager
import cn.quatatix.flowmix.data.AutoEqData
import cn.quatatix.flowmix.data.AutoEqFrequencies
import cn.quatatix.flowmix.data.EqBand
import cn.quatatix.flowmix.ui.FlowmixTheme
import cn.quatatix.flowmix.ui.MainScreen
import cn.quatatix.flowmix.ui.MainViewModel
import cn.quatatix.flowmix.ui.OnboardingManager
import cn.quatatix.flowmix.ui.OnboardingScreen
import cn.quatatix.flowmix.ui.OnboardingViewModel
import cn.quatatix.flowmix.ui.PermissionManager
import cn.quatatix.flowmix.storage.PreferencesManager

/**
 * The entry activity; the companion flags at the bottom are read by every automatic path into
 * invisible background.
 */
class MainActivity : ComponentActivity() {
    /**
     * These lateinit managers are assigned at the top of onCreate, before any intent handler or
     * composition reads them; reading one earlier would throw.
     */
    private lateinit var permissionManager: PermissionManager
    private lateinit var serviceManager: ServiceManager
    private lateinit var onboardingManager: OnboardingManager
    private lateinit var preferencesManager: PreferencesManager

    // 当前的ViewModel实例
    private var currentMainViewModel: MainViewModel? = null
    /**
     * After a branch composes, at most one of these two references is non-null, because each
     * branch clears the other; imports and permission results are routed by which one is set.
     */
    private var currentOnboardingViewModel: OnboardingViewModel? = null

    /**
     * Holds the delayed invisible-background check posted by onStop, so onResume or a later onStop
     * can cancel it by identity; it is null when nothing is pending.
     */
    private var backgroundCheckRunnable: Runnable? = null
    private val backgroundCheckHandler = Handler(Looper.getMainLooper())

    // Activity级别的权限请求启动器
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            // 分发权限请求结果到当前的ViewModel（如果存在）
            currentOnboardingViewModel?.onPermissionResult(permissions)
            // Both calls are null-safe, so the result reaches only the ViewModel of the screen
            // currently composed.
            currentMainViewModel?.onPermissionResult(permissions)
        }

    // 待处理的seeq导入数据
    private var pendingSeeqAutoEqData: AutoEqData? = null

    // 待处理的文件URI
    private var pendingFileUri: Uri? = null

    // 导入AutoEQ文件
    private fun handleImportAutoEqFromFile(fileUri: Uri) {
        // Any exception here is swallowed, so a failed import leaves no pending URI and shows
        // nothing.
        try {
            // 如果在隐秘后台运行，先退出隐秘后台
            if (preferencesManager.isInvisibleBackgroundEnabled()) {
                // The persisted flag is always cleared, while the in-memory mode is exited only if
                // FlowmixToggleManager still reports it; the returned saved state is not used on
                // this path.
                preferencesManager.setInvisibleBackgroundEnabled(false)

                if (FlowmixToggleManager.isInInvisibleBackgroundMode) {
                    FlowmixToggleManager.exitInvisibleBackgroundMode()
                }
            }

            // With no main ViewModel, for example during the first onCreate or while onboarding
            // shows, the URI is parked; only one slot exists, so a second file before the main
            // screen appears replaces the first.
            if (currentMainViewModel != null) {
                currentMainViewModel?.importAutoEqFileWithDeviceStabilization(fileUri)
            } else {
                // 主ViewModel不可用，保存文件URI待后续处理
                pendingFileUri = fileUri
            }
        } catch (e: Exception) {
        }
    }

    // 从seeq导入EQ数据
    private fun handleImportAutoEqFromSeeq(autoEqIntent: Intent) {
        try {
            // Both extras are required; getFloatArrayExtra yields null when the key is absent or
            // holds another type.
            val eqName = autoEqIntent.getStringExtra("eq_name")
            val gainValues = autoEqIntent.getFloatArrayExtra("gain_values")

            // Exactly 127 gains are accepted, one per entry of AutoEqFrequencies.FREQUENCIES; a
            // null or empty name, a missing array, or 126 or 128 values all return with nothing
            // imported.
            if (eqName.isNullOrEmpty() || gainValues == null || gainValues.size != 127) {
                return
            }

            // 创建AutoEQ数据
            val autoEqData = createAutoEqDataFromSeeq(eqName, gainValues)

            // Null here means band building threw, for example if FREQUENCIES had fewer entries
            // than the index used.
            if (autoEqData != null) {
                // 如果在隐秘后台运行，先退出隐秘后台
                if (preferencesManager.isInvisibleBackgroundEnabled()) {
                    preferencesManager.setInvisibleBackgroundEnabled(false)

                    // 清理FlowmixToggleManager的隐秘后台状态
                    if (FlowmixToggleManager.isInInvisibleBackgroundMode) {
                        FlowmixToggleManager.exitInvisibleBackgroundMode()
                    }
                }

                // Same parking rule as for files: a single slot, overwritten if two seeq imports
                // arrive before the main screen composes.
                if (currentMainViewModel != null) {
                    currentMainViewModel?.importAutoEqDataWithDeviceStabilization(autoEqData)
                } else {
                    // 主ViewModel不可用，保存AutoEQ数据待后续处理
                    pendingSeeqAutoEqData = autoEqData
                }
            }
        } catch (e: Exception) {
        }
    }

    // 解析seeq传递的EQ数据
    private fun createAutoEqDataFromSeeq(
        eqName: String,
        gainValues: FloatArray,
    ): AutoEqData? {
        return try {
            // Pairs gain i with FREQUENCIES[i], so band order follows frequency-table order; any
            // exception, including an index past the table's end, yields null.
            val eqBands =
                mutableListOf<EqBand>()
            val frequencies = AutoEqFrequencies.FREQUENCIES

            for (i in gainValues.indices) {
                // The caller already rejects arrays whose size isn't 127, so every index passes
                // here; for a longer array, indices from 127 up would be dropped.
                if (i < 127) { // 确保不超过支持的频率范围（127个频段）
                    val freqHz = frequencies[i].toFloat()
                    val gain = gainValues[i]

                    // 如果增益从 -30dB ~ +30dB 范围外则对齐到范围内
                    if (gain < -30.0f || gain > 30.0f) {
                        // Out-of-range gains are clamped rather than rejected: 35.2 becomes 30.0
                        // and -41.0 becomes -30.0, while 12.5 passes unchanged through the else
                        // branch.
                        val validGain = gain.coerceIn(-30.0f, 30.0f)
                        eqBands.add(EqBand(freqHz, validGain))
                    } else {
                        eqBands.add(EqBand(freqHz, gain))
                    }
                }
            }

            // For the 127-value input this method receives, the list always holds 127 bands, so
            // null comes only from the exception path.
            if (eqBands.isNotEmpty()) {
                AutoEqData(eqBands, eqName)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    // 处理来自seeq的AutoEQ导入Intent
    private fun handleSeeqAutoEqIntent(intent: Intent?) {
        intent?.let {
            // Only the one custom action is handled; any other action, or a null intent, does
            // nothing here.
            when (it.action) {
                "cn.example.flowmix.action.IMPORT_AUTOEQ" -> {
                    handleImportAutoEqFromSeeq(it)
                }
            }
        }
    }

    /**
     * Managers must exist before the intent handlers run, because those handlers read
     * preferencesManager. The handlers run before setContent, so on a cold start
     * currentMainViewModel is still null and imports go to the pending fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化管理器
        permissionManager = PermissionManager(this)
        // ServiceManager comes from getInstance, unlike the other three managers, which are built
        // fresh for each activity instance.
        serviceManager = ServiceManager.getInstance(this)
        onboardingManager = OnboardingManager(this)
        preferencesManager = PreferencesManager(this)

        // 初始化FlowmixToggleManager并设置preferences
        FlowmixToggleManager.initializePreferences(this)

        // 处理通知点击Intent
        handleNotificationIntent(intent)

        // 处理音频效果相关Intent
        handleAudioEffectIntent(intent)

        // 处理来自seeq的AutoEQ导入Intent
        handleSeeqAutoEqIntent(intent)

        // 处理文件打开Intent
        handleFileOpenIntent(intent)

        enableEdgeToEdge()
        setContent {
            FlowmixTheme(false, false) {
                // 判断是否应该显示引导页面：引导未完成或权限不全
                var shouldShowOnboarding by remember {
                    // Computed once when this state is first remembered: onboarding shows if it
                    // was never completed or if any permission is missing. Only the completion
                    // callback sets it to false, and nothing here sets it back to true. Because it
                    // uses remember rather than rememberSaveable, a recreated activity computes it
                    // again.
                    mutableStateOf(
                        !onboardingManager.isOnboardingCompleted() ||
                            !permissionManager.areAllPermissionsGranted(),
                    )
                }

                // Onboarding to Main 过渡动画
                AnimatedContent(
                    targetState = shouldShowOnboarding,
                    transitionSpec = {
                        if (targetState) {
                            // 进入引导页面时不使用过渡动画
                            EnterTransition.None togetherWith ExitTransition.None
                        } else {
                            // 从引导页面到主页面
                            fadeIn(tween(500, easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1.0f))).togetherWith(
                                fadeOut(tween(400, easing = LinearEasing)) +
                                    scaleOut(
                                        targetScale = 1.05f,
                                        animationSpec =
                                            tween(
                                                400,
                                                easing = CubicBezierEasing(0.4f, 0.0f, 0.6f, 1.0f),
                                            ),
                                    ),
                            )
                        }
                    },
                    label = "onboarding_to_main_transition",
                ) { showOnboarding ->
                    if (showOnboarding) {
                        // 显示引导页面
                        val newVm = viewModel<OnboardingViewModel>()

                        // 立即配置依赖项
                        newVm.setPermissionManager(permissionManager)
                        // Dependencies are set on every composition of this branch, before the
                        // screen uses the ViewModel; viewModel() returns the same instance each
                        // time.
                        newVm.setPermissionLauncher(permissionLauncher)
                        newVm.setPreferencesManager(preferencesManager)

                        // 保存ViewModel实例的引用
                        currentOnboardingViewModel = newVm
                        // Clearing the main reference means seeq and file imports arriving during
                        // onboarding are parked instead of being sent to a stale ViewModel.
                        currentMainViewModel = null

                        // The completion lambda writes the same "onboarding_completed" key that
                        // resetOnboardingStatus clears, plus a timestamp. It then flips
                        // shouldShowOnboarding, which runs the fade and scale transition to the
                        // main branch.
                        OnboardingScreen(
                            newVm,
                            permissionManager,
                            {
                                // 完成引导，更新状态以触发过渡动画
                                onboardingManager.prefs
                                    .edit()
                                    .putBoolean("onboarding_completed", true)
                                    .putLong("last_permission_check", System.currentTimeMillis())
                                    .apply()
                                // This is the only write of false, and it is what makes
                                // AnimatedContent leave the onboarding branch.
                                shouldShowOnboarding = false
                            },
                            Modifier,
                        )
                    } else {
                        // 显示主页面
                        val v = viewModel<MainViewModel>()

                        // 立即配置依赖项
                        v.setPermissionManager(permissionManager)
                        v.setPermissionLauncher(permissionLauncher)
                        v.setServiceManager(serviceManager)
                        v.setOnboardingManager(onboardingManager)
                        // The ViewModel keeps a reference to this activity; onDestroy calls
                        // clearActivityReferences so the reference does not outlive it.
                        v.setMainActivity(this@MainActivity)

                        // 保存ViewModel实例的引用
                        currentMainViewModel = v
                        currentOnboardingViewModel = null

                        // Keyed on Unit, this runs once when the main branch enters composition,
                        // not on each recomposition.
                        LaunchedEffect(Unit) {
                            v.stopRingerStateMonitoring()
                        }

                        // 检查隐秘后台状态，如果是则直接显示后台控制界面
                        val isInInvisibleBackground = FlowmixToggleManager.isInInvisibleBackgroundMode
                        // Stays null unless a device manager is recovered from invisible
                        // background; MainScreen receives it either way.
                        var restoredAudioDeviceManager: AudioDeviceManager? = null

                        // Restore path: exitInvisibleBackgroundMode returns what
                        // enableInvisibleBackground handed over. The effect manager moves back
                        // into the ViewModel, along with gain, loudness compensation and EQ data.
                        // The tile is then refreshed from the persisted Flowmix flag.
                        if (isInInvisibleBackground) {
                            // 提取隐秘后台状态信息
                            val invisibleState = FlowmixToggleManager.exitInvisibleBackgroundMode()

                            // 退出隐秘后台，恢复正常状态
                            preferencesManager.setInvisibleBackgroundEnabled(false)

                            // 如果有保存的AudioEffectManager，将其传递给MainActivity的ViewModel
                            invisibleState?.audioEffectManager?.let { audioEffectManager ->
                                v.takeOverAudioEffectManagerFromToggleManager(audioEffectManager)
                            }

                            // 传递AudioDeviceManager给MainScreen
                            restoredAudioDeviceManager = invisibleState?.audioDeviceManager

                            // 恢复隐秘后台状态到ViewModel
                            invisibleState?.savedState?.let { savedState ->
                                v.restoreInvisibleBackgroundState(
                                    globalGain = savedState.globalGain,
                                    isLoudnessCompensationEnabled = savedState.isLoudnessCompensationEnabled,
                                    eqData = savedState.eqData,
                                )
                            }

                            // 更新磁贴状态
                            FlowmixQuickSettingsTileService.updateTileFromApp(
                                context = this@MainActivity,
                                isEnabled = preferencesManager.isFlowmixEnabled(), // 使用持久化状态
                            )
                        }

                        // 注册ViewModel到FlowmixToggleManager
                        FlowmixToggleManager.registerMainViewModel(v)

                        // 处理待处理的seeq导入数据
                        pendingSeeqAutoEqData?.let { autoEqData ->
                            v.importAutoEqDataWithDeviceStabilization(autoEqData)
                            // Each pending slot is cleared right after its hand-over, so a
                            // recomposition of this branch does not import the same data twice.
                            pendingSeeqAutoEqData = null
                        }

                        // 处理待处理的文件导入
                        pendingFileUri?.let { fileUri ->
                            v.importAutoEqFileWithDeviceStabilization(fileUri)
                            // This is drained after registerMainViewModel, so the ViewModel is
                            // registered before the import starts.
                            pendingFileUri = null
                        }

                        // 检查并处理待处理的 Kaomoji
                        val sharedPrefs =
                            this@MainActivity.getSharedPreferences(
                                "quick_share_pending",
                                Context.MODE_PRIVATE,
                            )
                        // A kaomoji left in the "quick_share_pending" preferences is consumed
                        // once: it is passed to the ViewModel, then its key is removed. apply()
                        // updates the in-memory preferences at once, so a recomposition reads
                        // null.
                        val pendingKaomoji = sharedPrefs.getString("pending_kaomoji", null)
                        if (pendingKaomoji != null) {
                            v.quickGetFromKaomoji(pendingKaomoji)
                            // 清除待处理的数据
                            sharedPrefs.edit().remove("pending_kaomoji").apply()
                        }

                        // 处理返回事件：满足条件时进入隐秘后台，否则移至后台
                        BackHandler {
                            // Back enters invisible background only if auto-enter is on, it has
                            // not already fired this session, and no login or picker is in
                            // progress; the external-navigation flag is not checked here.
                            // Otherwise moveTaskToBack keeps the activity alive instead of
                            // finishing it.
                            if (preferencesManager.isAutoEnterInvisibleBackgroundEnabled() &&
                                !hasTriggeredAutoInvisibleBackground &&
                                !isLoginInProgress &&
                                !isPickerInProgress
                            ) {
                                // The flag is set before the call, so the onStop and
                                // onUserLeaveHint paths that follow do not fire a second time.
                                hasTriggeredAutoInvisibleBackground = true
                                enableInvisibleBackground()
                            } else {
                                moveTaskToBack(true)
                            }
                        }

                        // isInInvisibleBackground is the value read before exiting, so MainScreen
                        // can tell that it was restored.
                        MainScreen(
                            v,
                            permissionManager,
                            Modifier,
                            isInInvisibleBackground,
                            restoredAudioDeviceManager,
                        )
                    }
                }
            }
        }
    }

    /**
     * The same four handlers as onCreate; while the main screen is showing, imports go straight to
     * the ViewModel instead of the pending slots.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 处理新的Intent（当应用已经运行时）
        handleNotificationIntent(intent)

        // 处理音频效果相关Intent
        handleAudioEffectIntent(intent)

        // 处理来自seeq的AutoEQ导入Intent
        handleSeeqAutoEqIntent(intent)

        // 处理文件打开Intent
        handleFileOpenIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        intent?.let {
            when (it.action) {
                "action_open_app" -> {
                    // 从通知点击进入应用，不做特殊处理
                    // 这种情况下正常显示应用界面即可
                }
            }
        }
    }

    /**
     * 处理音频效果相关Intent
     */
    private fun handleAudioEffectIntent(intent: Intent?) {
        // The three strings are the platform's AudioEffect open-session, close-session and
        // control-panel actions; any other action falls through.
        intent?.let {
            when (it.action) {
                "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION" -> {
                    handleOpenAudioEffectSession(it)
                }
                "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION" -> {
                    handleCloseAudioEffectSession(it)
                }
                "android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL" -> {
                    handleDisplayAudioEffectPanel(it)
                }
            }
        }
    }

    /**
     * 处理打开音频效果会话
     */
    private fun handleOpenAudioEffectSession(intent: Intent) {
        val audioSession = intent.getIntExtra("android.media.extra.AUDIO_SESSION", -1)
        val packageName = intent.getStringExtra("android.media.extra.PACKAGE_NAME")
        val contentType = intent.getIntExtra("android.media.extra.CONTENT_TYPE", 0)
    }

    /**
     * 处理关闭音频效果会话
     */
    private fun handleCloseAudioEffectSession(intent: Intent) {
        val audioSession = intent.getIntExtra("android.media.extra.AUDIO_SESSION", -1)
        val packageName = intent.getStringExtra("android.media.extra.PACKAGE_NAME")
    }

    /**
     * 处理显示音频效果面板
     */
    private fun handleDisplayAudioEffectPanel(intent: Intent) {
        val audioSession = intent.getIntExtra("android.media.extra.AUDIO_SESSION", -1)
        val packageName = intent.getStringExtra("android.media.extra.PACKAGE_NAME")
        val contentType = intent.getIntExtra("android.media.extra.CONTENT_TYPE", 0)
    }

    /**
     * 处理文件打开Intent
     */
    private fun handleFileOpenIntent(intent: Intent?) {
        intent?.let {
            // Only ACTION_VIEW with a data URI counts as a file open; any other action is handled
            // by the other handlers.
            if (it.action == Intent.ACTION_VIEW && it.data != null) {
                val fileUri = it.data!!
                // An explicit intent type wins; otherwise the ContentResolver is asked, and either
                // may yield null.
                val mimeType = it.type ?: contentResolver.getType(fileUri)

                // 检查是否是文本文件或可能是AutoEQ文件
                val isTextFile =
                    mimeType?.startsWith("text/") == true ||
                        fileUri
                            .toString()
                            .lowercase()
                            .endsWith(".txt")

                // A file counts as text if its MIME type starts with "text/" or its URI string
                // ends in ".txt" in any case. For example, a content URI ending "EQ.TXT" with a
                // null type is imported, while application/octet-stream with no .txt suffix is
                // ignored.
                if (isTextFile) {
                    handleImportAutoEqFromFile(fileUri)
                }
            }
        }
    }

    /**
     * 在应用销毁时重置磁贴状态
     */
    private fun resetTileStateOnActivityDestroy() {
        // Forces the tile off in three places: the "flowmix_enabled" preference,
        // FlowmixToggleManager's in-memory state, and the tile UI. Any exception stops the
        // remaining steps silently.
        try {
            val tilePrefs = getSharedPreferences("flowmix_tile_prefs", MODE_PRIVATE)
            val wasEnabled = tilePrefs.getBoolean("flowmix_enabled", false)

            // 重置磁贴的持久化状态
            tilePrefs.edit().putBoolean("flowmix_enabled", false).apply()

            // 同步更新内存状态
            FlowmixToggleManager.updateFlowmixState(false, false)

            // 更新磁贴UI为禁用状态
            FlowmixQuickSettingsTileService.updateTileFromApp(this, false)
        } catch (_: Exception) {
        }
    }

    /**
     * The ViewModel is unregistered on every destroy, including rotation, and a fresh instance is
     * registered when the main branch composes again.
     */
    override fun onDestroy() {
        super.onDestroy()

        // 取消注册ViewModel
        currentMainViewModel?.clearActivityReferences()
        FlowmixToggleManager.unregisterMainViewModel()

        // 检查是否应该重置磁贴状态
        if (!FlowmixToggleManager.isInInvisibleBackgroundMode && isFinishing) {
            resetTileStateOnActivityDestroy()
        }
    }

    /**
     * Coming back within 2 s of onStop cancels the delayed check, so a quick app switch does not
     * enter invisible background.
     */
    override fun onResume() {
        super.onResume()

        // 取消待执行的后台检测
        backgroundCheckRunnable?.let { runnable ->
            backgroundCheckHandler.removeCallbacks(runnable)
            // Clearing the reference leaves onResume and onStop with nothing to cancel until the
            // next post.
            backgroundCheckRunnable = null
        }

        // 重置触发标志，允许下次进入后台时重新检测
        hasTriggeredAutoInvisibleBackground = false

        // 重置外部导航标志，恢复到正常状态（防止异常情况下标志位未被清除）
        if (isExternalNavigationInProgress) {
            // The external-navigation flag covers only one trip away: every resume clears it, even
            // if whoever set it never did.
            isExternalNavigationInProgress = false
        }

        // 刷新无障碍权限状态（当用户在设置页面开启权限后）
        currentMainViewModel?.refreshAccessibilityPermission()

        // 检查剪贴板是否有待处理的Kaomoji导出
        currentMainViewModel?.checkClipboardForQuickShare()

        // 检查更新
        currentMainViewModel?.checkForUpdates()
    }

    /**
     * Allows at most one automatic entry per foreground session. It is set by the back, Home and
     * delayed paths, and cleared only in onResume.
     */
    private var hasTriggeredAutoInvisibleBackground = false

    /**
     * Posts a delayed check rather than entering at once. Stops caused by the screen turning off,
     * a configuration change, finishing, or a login, picker or external-navigation flow are
     * excluded outright.
     */
    override fun onStop() {
        super.onStop()

        // 检测屏幕是否关闭（通过PowerManager检查交互状态）
        val isScreenOff = !isScreenInteractive()

        // 检查是否是配置变化（如屏幕旋转）
        val isConfigChanging = isChangingConfigurations

        // 检查隐秘后台开启条件，但排除屏幕关闭和配置变化的情况
        if (!hasTriggeredAutoInvisibleBackground &&
            preferencesManager.isAutoEnterInvisibleBackgroundEnabled() &&
            !isFinishing &&
            !isLoginInProgress &&
            !isPickerInProgress &&
            !isExternalNavigationInProgress &&
            !isScreenOff && // 屏幕打开时才进入隐秘后台
            !isConfigChanging
        ) { // 非配置变化时才进入隐秘后台
            // 取消之前可能存在的检测
            backgroundCheckRunnable?.let { runnable ->
                backgroundCheckHandler.removeCallbacks(runnable)
            }

            // 创建新的延迟检测，2秒后再次检查条件
            backgroundCheckRunnable =
                Runnable {
                    // Flags are re-read after the delay because a login, picker or external
                    // navigation may have started in the meantime; screen state and isFinishing
                    // are not checked again.
                    if (!hasTriggeredAutoInvisibleBackground &&
                        preferencesManager.isAutoEnterInvisibleBackgroundEnabled() &&
                        !isLoginInProgress &&
                        !isPickerInProgress &&
                        !isExternalNavigationInProgress
                    ) {
                        hasTriggeredAutoInvisibleBackground = true
                        enableInvisibleBackground()
                    }
                    backgroundCheckRunnable = null
                }

            // 延迟2秒执行检测
            backgroundCheckHandler.postDelayed(backgroundCheckRunnable!!, 2000)
        }
    }

    /**
     * Home triggers onUserLeaveHint before onStop, so entry happens here immediately, and the flag
     * makes the later onStop skip its delayed check. Screen state is not consulted on this path.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // 当用户按下Home键时，如果启用了隐秘后台，则直接开启
        if (preferencesManager.isAutoEnterInvisibleBackgroundEnabled() &&
            !hasTriggeredAutoInvisibleBackground &&
            !isLoginInProgress &&
            !isPickerInProgress &&
            !isExternalNavigationInProgress
        ) { // 防止外部导航时触发
            hasTriggeredAutoInvisibleBackground = true
            enableInvisibleBackground()
        }
    }

    /**
     * 检查屏幕是否处于交互状态（即屏幕是否亮着）
     * 使用PowerManager.isInteractive检测屏幕状态
     */
    private fun isScreenInteractive(): Boolean {
        // On failure this reports interactive, so onStop does not treat the screen as off and may
        // still schedule the check.
        return try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isInteractive
        } catch (_: Exception) {
            // 如果获取失败，默认为交互状态
            true
        }
    }

    /**
     * 开启隐秘后台模式
     * 接管音频效果服务，启动KeepAliveService，将音频效果的控制同步到后台
     */
    fun enableInvisibleBackground() {
        // The snapshot defaults to effect off, gain 0, both compensations off and no EQ data if no
        // main ViewModel exists. Order matters: the effect manager is taken out of the ViewModel
        // before FlowmixToggleManager receives it, and the activity finishes last. An exception in
        // any step skips all later steps, including finishAndRemoveTask.
        try {
            // 获取当前会话的音频效果配置
            val mainVM = currentMainViewModel
            // uiState is read once, so every value below comes from the same state snapshot.
            val uiState = mainVM?.uiState?.value
            val audioEffectEnabled = uiState?.isEffectEnabled ?: false
            val globalGain = uiState?.globalGain ?: 0f
            val loudnessCompensation = uiState?.isLoudnessCompensationEnabled ?: false
            val eqLoudnessCompensation = uiState?.isEqualLoudnessCompensationEnabled ?: false
            val eqData = uiState?.currentEqData

            // 启动KeepAliveService保活后台Service
            serviceManager.startKeepAliveService(audioEffectEnabled)

            // 标记隐秘后台已开启
            preferencesManager.setInvisibleBackgroundEnabled(true)

            // 从MainViewModel转移AudioEffectManager实例到ToggleManager
            val preservedAudioEffectManager = mainVM?.transferAudioEffectManagerToToggleManager()

            // 停止铃声状态监听
            mainVM?.stopRingerStateMonitoring()

            // 将当前状态传递给FlowmixToggleManager，然后进入后台
            FlowmixToggleManager.enterInvisibleBackgroundMode(
                callerInfo = "MainActivity",
                currentFlowmixState = audioEffectEnabled,
                currentGlobalGain = globalGain,
                isLoudnessCompensationEnabled = loudnessCompensation,
                isEqualLoudnessCompensationEnabled = eqLoudnessCompensation,
                currentEqData = eqData,
                existingAudioEffectManager = preservedAudioEffectManager,
                forceRecreateAudioEffectManager = false,
            )

            // 将任务从最近任务列表中隐藏
            try {
                // Marks only the first task whose base activity is MainActivity as excluded from
                // recents; failures here are swallowed and do not stop finishAndRemoveTask.
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val appTasks = activityManager.appTasks

                for (appTask in appTasks) {
                    val taskInfo = appTask.taskInfo
                    if (taskInfo.baseActivity?.className == MainActivity::class.java.name) {
                        appTask.setExcludeFromRecents(true)
                        break
                    }
                }
            } catch (_: Exception) {
            }

            // 直接销毁Activity
            finishAndRemoveTask()
        } catch (_: Exception) {
        }
    }

    /**
     * 重置引导状态，强制重启引导流程
     */
    fun resetOnboardingStatus() {
        // Only preferences change, while the remembered shouldShowOnboarding in a live composition
        // is untouched; onboarding shows again when that state is next computed.
        onboardingManager.prefs
            .edit()
            .putBoolean("onboarding_completed", false)
            .remove("last_permission_check")
            .apply()
    }

    companion object {
        private const val TAG = "MainActivity"

        // Activity状态标志
        @JvmField
        @Volatile
        var isLoginInProgress = false

        @JvmField
        @Volatile
        var isPickerInProgress = false

        @JvmField
        @Volatile
        var isExternalNavigationInProgress = false
    }
}
