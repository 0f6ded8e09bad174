package cn.quatatix.flowmix.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
 * 主界面：当前设备与音效、AutoEQ 导入、快速分享、更新、账号与云同步、隐秘后台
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
    val state by viewModel.uiState.collectAsState()
    Surface(modifier.fillMaxSize()) {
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
        }
    }
}

/**
 * A labelled switch; the whole row toggles it.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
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
    Text("全局增益: ${"%.1f".format(gain)} dB")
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
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        MainActivity.isPickerInProgress = false
        uri?.let(viewModel::importAutoEqFileWithDeviceStabilization)
    }
    Button(onClick = {
        MainActivity.isPickerInProgress = true
        picker.launch(arrayOf("text/*"))
    }) { Text("导入 AutoEQ 文件") }
}

@Composable
private fun QuickShareSection(viewModel: MainViewModel, state: UiState) {
    Button(onClick = viewModel::quickShare) { Text("快速分享") }
    state.quickShareKaomoji?.let { Text("分享码: $it") }
    var code by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("分享码") }, singleLine = true)
        Button(onClick = { viewModel.quickGetFromKaomoji(code) }, enabled = code.isNotBlank()) { Text("快速获取") }
    }
}

@Composable
private fun AccountSection(viewModel: MainViewModel, state: UiState) {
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
