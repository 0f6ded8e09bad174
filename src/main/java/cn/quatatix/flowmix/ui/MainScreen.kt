/*
 * Lays out the main screen as one scrolling column of sections over an optional wallpaper. Every
 * section draws from MainViewModel's uiState and sends each user action back to the view model.
 * The first showing runs the permission, clipboard and update checks. Sections that open system
 * pickers go through rememberPicker, which flags MainActivity while a picker is open. Editing
 * state such as the gain being dragged or a typed code stays in remember and reaches the view
 * model only on release or on a button press.
 */
package cn.quatatix.flowmix.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import cn.quatatix.flowmix.data.WallpaperType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import cn.quatatix.flowmix.MainActivity
import cn.quatatix.flowmix.audio.AudioDeviceManager

/**
 * 主界面：当前设备与音效、AutoEQ 导入、快速分享、更新、账号与云同步、隐秘后台、AI 调音、耳机数据库与目标曲线、壁纸、配置备份、网络状态
 *
 * One plain section per job, in a scrolling column. The effect and the output device are
 * FlowmixToggleManager's whether or not the app comes back from the invisible background, so
 * [isInInvisibleBackground] and [restoredAudioDeviceManager] change nothing here.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    permissionManager: PermissionManager,
    modifier: Modifier = Modifier,
    isInInvisibleBackground: Boolean,
    restoredAudioDeviceManager: AudioDeviceManager?,
) {
    // Each new uiState value recomposes the screen and every section that reads it.
    val state by viewModel.uiState.collectAsState()
    // MainActivity's first onResume of a cold start comes before this screen's ViewModel exists, and
    // none follows onboarding's hand-over, so the screen's first showing runs the resume checks.
    LaunchedEffect(viewModel) {
        viewModel.refreshAccessibilityPermission()
        viewModel.checkClipboardForQuickShare()
        viewModel.checkForUpdates()
    }
    // Surface stacks its children, so the wallpaper image is drawn first and the column over it.
    Surface(modifier.fillMaxSize()) {
        // The wallpaper, when one is chosen, lies behind the sections.
        state.wallpaper?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // The padding comes after verticalScroll, so it scrolls along with the content.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Flowmix", style = MaterialTheme.typography.headlineSmall)
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            DeviceSection(viewModel, state)
            HorizontalDivider()
            AutoEqImportSection(viewModel)
            HorizontalDivider()
            QuickShareSection(viewModel, state)
            // The update block appears only while an update is known, and its download button
            // appears only when the update has a URL.
            state.availableUpdate?.let { update ->
                HorizontalDivider()
                Text("新版本 ${update.versionName}", style = MaterialTheme.typography.titleMedium)
                update.changelog?.let { Text(it) }
                update.downloadUrl?.let { url ->
                    val uriHandler = LocalUriHandler.current
                    Button(onClick = { uriHandler.openUri(url) }) { Text("下载") }
                }
            }
            HorizontalDivider()
            AccountSection(viewModel, state)
            HorizontalDivider()
            InvisibleBackgroundSection(viewModel, state)
            HorizontalDivider()
            FlowAiSection(viewModel, state)
            HorizontalDivider()
            HeadphoneDatabaseSection(viewModel, state)
            HorizontalDivider()
            WallpaperSection(viewModel, state)
            HorizontalDivider()
            ConfigBackupSection(viewModel)
            HorizontalDivider()
            NetworkHealthSection(viewModel, state)
        }
    }
}

/**
 * A labelled switch; the whole row toggles it.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable makes the whole row the click target; the Switch gets a null handler, so it takes
    // no clicks of its own and the row acts as a single control.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * 当前输出设备及其配置
 */
@Composable
private fun DeviceSection(viewModel: MainViewModel, state: UiState) {
    Text("输出设备: ${state.currentDeviceConfig?.deviceName ?: "无"}", style = MaterialTheme.typography.titleMedium)
    Text("当前 EQ: ${state.currentEqData?.name ?: "无"}")
    SwitchRow("Flowmix", state.isEffectEnabled, viewModel::setFlowmixEnabled)
    // The slider moves freely and the gain is saved when it is released.
    var gain by remember(state.globalGain) { mutableFloatStateOf(state.globalGain) }
    // Shows the local value to one decimal; for example, -4.04 reads as -4.0 dB.
    Text("全局增益: ${"%.1f".format(gain)} dB")
    // Ranges from -20 to +10 dB and is disabled while there is no current device config; the local
    // value resets whenever the stored gain changes.
    Slider(
        value = gain,
        onValueChange = { gain = it },
        onValueChangeFinished = { viewModel.setGlobalGain(gain) },
        valueRange = -20f..10f,
        enabled = state.currentDeviceConfig != null,
    )
    SwitchRow("响度补偿", state.isLoudnessCompensationEnabled, viewModel::setLoudnessCompensationEnabled)
    SwitchRow("等响补偿", state.isEqualLoudnessCompensationEnabled, viewModel::setEqualLoudnessCompensationEnabled)
    SwitchRow("EQ 记忆", state.isEqMemoryEnabled, viewModel::setEqMemoryEnabled)
    SwitchRow("音量记忆", state.isVolumeMemoryEnabled, viewModel::setVolumeMemoryEnabled)
}

/**
 * 通过系统文件选择器导入 AutoEQ
 */
@Composable
private fun AutoEqImportSection(viewModel: MainViewModel) {
    // A null uri means the picker was cancelled, and then nothing is imported.
    val picker = rememberPicker(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::importAutoEqFileWithDeviceStabilization)
    }
    Button(onClick = { picker(arrayOf("text/*")) }) { Text("导入 AutoEQ 文件") }
}

@Composable
private fun QuickShareSection(viewModel: MainViewModel, state: UiState) {
    Button(onClick = viewModel::quickShare) { Text("快速分享") }
    // The code produced by quickShare shows once the state holds it.
    state.quickShareKaomoji?.let { Text("分享码: $it") }
    // The typed code lives only in the composition; the fetch button stays disabled while it is
    // blank.
    var code by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("分享码") }, singleLine = true)
        Button(onClick = { viewModel.quickGetFromKaomoji(code) }, enabled = code.isNotBlank()) { Text("快速获取") }
    }
}

@Composable
private fun AccountSection(viewModel: MainViewModel, state: UiState) {
    // A null userName is the signed-out state.
    if (state.userName == null) {
        Button(onClick = viewModel::signIn) { Text("登录") }
    } else {
        Text("已登录: ${state.userName}")
        Text("云同步: ${state.syncStatus}")
        state.syncError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = viewModel::signOut) { Text("退出登录") }
    }
}

@Composable
private fun InvisibleBackgroundSection(viewModel: MainViewModel, state: UiState) {
    SwitchRow("返回时自动进入隐秘后台", state.isAutoEnterInvisibleBackgroundEnabled, viewModel::setAutoEnterInvisibleBackgroundEnabled)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("无障碍权限: ${if (state.hasAccessibilityPermission) "已开启" else "未开启"}", Modifier.weight(1f))
        Button(onClick = viewModel::openAccessibilitySettings) { Text("设置") }
    }
}

/**
 * A system picker that hands its result to [onResult]; while it is open MainActivity does not
 * enter the invisible background.
 */
@Composable
private fun <I, O> rememberPicker(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): (I) -> Unit {
    // The flag is reset before the result is handed over, both for a pick and for a cancel.
    val launcher = rememberLauncherForActivityResult(contract) {
        MainActivity.isPickerInProgress = false
        onResult(it)
    }
    // The flag is set before launch, so MainActivity already sees it when the picker comes to the
    // foreground.
    return { input ->
        MainActivity.isPickerInProgress = true
        launcher.launch(input)
    }
}

/**
 * FlowAI 调音：愿望 → 建议（标题、说明、PEQ 参数），应用一条
 */
@Composable
private fun FlowAiSection(viewModel: MainViewModel, state: UiState) {
    // The wish text stays local until the button sends it.
    var wish by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(wish, { wish = it }, Modifier.weight(1f), label = { Text("想要的声音") })
        Button(onClick = { viewModel.requestFlowAiTuning(wish) }, enabled = wish.isNotBlank()) { Text("AI 调音") }
    }
    state.flowAiResult?.let { result ->
        Text("${result.message}（今日 ${result.usage.current}/${result.usage.limit}）")
        result.adjustments.forEach { adjustment ->
            val peq = adjustment.peqParams
            Text(adjustment.title, style = MaterialTheme.typography.titleSmall)
            Text(adjustment.explanation)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Gain prints signed with one decimal, so 2.5 shows as +2.5 and -3 as -3.0.
                Text("${peq.type} ${peq.frequency} Hz ${"%+.1f".format(peq.gain)} dB Q ${peq.Q}", Modifier.weight(1f))
                Button(onClick = { viewModel.applyFlowAiAdjustment(adjustment) }) { Text("应用") }
            }
        }
    }
}

/**
 * 耳机数据库：数据源 → 品牌 → 耳机，或全部耳机；所选耳机的频响存入当前设备配置。目标曲线：云端与本地
 */
@Composable
private fun HeadphoneDatabaseSection(viewModel: MainViewModel, state: UiState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = viewModel::loadDataSources) { Text("耳机数据库") }
        Button(onClick = viewModel::loadHeadphonesIndex) { Text("全部耳机") }
    }
    // Each list shows whatever the view model holds. A headphone from the brand list is picked
    // with the selected source and brand, and one from the full index with its own source and
    // brand.
    state.dataSources.forEach { TextButton({ viewModel.selectDataSource(it.name) }) { Text("${it.displayName}: ${it.description}") } }
    state.brands.forEach { brand -> TextButton({ viewModel.selectBrand(brand) }) { Text(brand) } }
    state.headphones.forEach { headphone ->
        TextButton({ viewModel.pickHeadphone(state.selectedSource!!, state.selectedBrand!!, headphone.fileName) }) { Text(headphone.originalName) }
    }
    state.headphoneIndex.forEach { item ->
        TextButton({ viewModel.pickHeadphone(item.sourceName, item.brandName, item.fileName) }) { Text("${item.originalName} (${item.sourceDisplayName})") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = viewModel::loadTargetCurves) { Text("目标曲线") }
        // Shown only while a measurement is loaded; the destructuring takes its first component as
        // the name.
        state.measurement?.let { (name, _) -> Button(onClick = viewModel::addLocalTargetCurve) { Text("将 $name 存为目标曲线") } }
    }
    state.targetCurves.forEach { curve ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (curve.isLocal) "${curve.name} (本地)" else curve.name, Modifier.weight(1f))
            // Delete is offered only for curves marked deletable.
            if (curve.isDeletable) TextButton({ viewModel.deleteLocalTargetCurve(curve) }) { Text("删除") }
        }
    }
}

/**
 * 壁纸：所选类型的图片作为主界面背景；从本地选择图片时打开系统选择器
 */
@Composable
private fun WallpaperSection(viewModel: MainViewModel, state: UiState) {
    // A picked image becomes the local custom wallpaper; a cancel changes nothing.
    val picker = rememberPicker(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.setWallpaper(WallpaperType.LOCAL_CUSTOM, it) }
    }
    var expanded by remember { mutableStateOf(false) }
    Box {
        Button(onClick = { expanded = true }) { Text("壁纸: ${state.wallpaperType?.displayName ?: "无"}") }
        DropdownMenu(expanded, { expanded = false }) {
            // Closes the menu and clears the wallpaper by passing a null type.
            DropdownMenuItem({ Text("无") }, { expanded = false; viewModel.setWallpaper(null) })
            WallpaperType.entries.forEach { type ->
                DropdownMenuItem({ Text(type.displayName) }, {
                    expanded = false
                    // Local types open the image picker and are set only when an image comes back;
                    // all other types are set at once.
                    if (type.isLocal) picker(arrayOf("image/*")) else viewModel.setWallpaper(type)
                })
            }
        }
    }
}

/**
 * 配置备份：导出全部设备配置到文件，再从文件导入
 */
@Composable
private fun ConfigBackupSection(viewModel: MainViewModel) {
    // CreateDocument takes the suggested file name; both pickers do nothing when cancelled.
    val export = rememberPicker(ActivityResultContracts.CreateDocument("application/json")) { uri -> uri?.let(viewModel::exportConfigs) }
    val import = rememberPicker(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(viewModel::importConfigs) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { export("flowmix-configs.json") }) { Text("导出配置") }
        Button(onClick = { import(arrayOf("application/json")) }) { Text("导入配置") }
    }
}

/**
 * 网络状态：各 API 的域名健康检查结果
 */
@Composable
private fun NetworkHealthSection(viewModel: MainViewModel, state: UiState) {
    Button(onClick = viewModel::checkNetworkHealth) { Text("检查网络") }
    // Nothing is shown while the availability result is null.
    state.isNetworkAvailable?.let { Text(if (it) "网络可用" else "网络不可用: 所有域名均不可达") }
    // Each API's line shows either 可用 or its error, followed by the domain in use.
    state.networkHealth.forEach { Text("${it.apiType.apiName}: ${if (it.isHealthy) "可用" else it.error} ${it.currentDomain}") }
}
