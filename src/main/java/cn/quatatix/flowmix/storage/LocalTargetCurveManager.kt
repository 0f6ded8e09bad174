/*
 * Stores user-made target curves in two places. The list of TargetCurve entries is kept as one
 * JSON string in SharedPreferences, and each curve's measurement data is a JSON file named after
 * the curve id in a target_curves folder under the app's files directory. Adding a curve writes
 * the data file before appending to the list, while deleting removes the list entry first and then
 * the file. List read-modify-writes run under a mutex shared by all instances. The suspend methods
 * do their I/O on Dispatchers.IO and mostly report failure as false, null or an empty list.
 */
package cn.quatatix.flowmix.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import cn.quatatix.flowmix.data.MeasurementCondition
import cn.quatatix.flowmix.data.TargetCurve
import cn.quatatix.flowmix.data.TargetCurveData
import cn.quatatix.flowmix.network.NetworkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 本地预设曲线管理器
 * 负责预设曲线数据的持久化存储，包括文件读写操作
 * 支持在本地存储目标频响曲线数据
 */
class LocalTargetCurveManager(private val context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Uses the Gson from NetworkManager, so curves are serialised with the same settings as
     * network data.
     */
    val gson: Gson = NetworkManager.gson

    /**
     * 保存本地目标曲线列表
     */
    suspend fun saveLocalTargetCurves(curves: List<TargetCurve>): Any = withContext(Dispatchers.IO) {
        try {
            // Errors are logged but not rethrown, so callers cannot tell a failed save from a
            // successful one.
            sharedPreferences.edit().putString(KEY_TARGET_CURVES, gson.toJson(curves)).apply()
        } catch (e: Exception) {
            Log.e(TAG, "保存本地目标曲线失败", e)
        }
    }

    /**
     * 获取本地目标曲线列表
     */
    suspend fun getLocalTargetCurves(): List<TargetCurve> = withContext(Dispatchers.IO) {
        try {
            // A missing key and an unparseable value both give an empty list.
            val json = sharedPreferences.getString(KEY_TARGET_CURVES, null)
                ?: return@withContext emptyList<TargetCurve>()
            val type = object : TypeToken<List<TargetCurve>>() {}.type
            gson.fromJson<List<TargetCurve>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 添加本地目标曲线
     */
    suspend fun addLocalTargetCurve(
        name: String,
        measurementCondition: MeasurementCondition,
        category: String = "Default"
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // The name from generateUniqueFileName is passed to createLocal. The data file is
            // named after curve.id and maps the single given category to the given condition.
            val curve = TargetCurve.createLocal(generateUniqueFileName(name), name, measurementCondition, category)
            File(getTargetCurvesDir(), "${curve.id}.json")
                .writeText(gson.toJson(TargetCurveData(name, curve.lastUpdated, mapOf(category to measurementCondition))))
            // The list's read-modify-write holds the lock, so concurrent adds and deletes keep every
            // curve.
            curvesMutex.withLock { saveLocalTargetCurves(getLocalTargetCurves() + curve) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 删除本地目标曲线
     */
    suspend fun deleteLocalTargetCurve(curveId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            curvesMutex.withLock { saveLocalTargetCurves(getLocalTargetCurves().filterNot { it.id == curveId }) }
            // File.delete returns false instead of throwing when the file is missing, so the
            // method still returns true in that case.
            File(getTargetCurvesDir(), "$curveId.json").delete()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun isLocalTargetCurve(curveId: String): Boolean {
        // Matches the local_ prefix that generateUniqueFileName puts on every name it returns.
        return curveId.startsWith("local_")
    }

    /**
     * 生成唯一的文件名
     */
    fun generateUniqueFileName(name: String): String {
        // Keeps ASCII letters, digits, CJK ideographs from U+4E00 to U+9FA5, underscore and
        // hyphen, and turns every other character into one underscore. Example: "My Curve!"
        // becomes "My_Curve_", which gives local_My_Curve__ followed by the current time in
        // milliseconds.
        val safeName = name.replace(Regex("[^a-zA-Z0-9\\u4e00-\\u9fa5_-]"), "_")
        val timestamp = System.currentTimeMillis()
        return "local_${safeName}_$timestamp"
    }

    /**
     * 清空所有本地目标曲线
     */
    suspend fun clearAllLocalTargetCurves(): Boolean = withContext(Dispatchers.IO) {
        try {
            sharedPreferences.edit().remove(KEY_TARGET_CURVES).apply()
            // Deletes each file directly inside the folder. listFiles returns null on an I/O
            // error, and then nothing is deleted.
            getTargetCurvesDir().listFiles()?.forEach { it.delete() }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取本地目标曲线目录
     */
    fun getTargetCurvesDir(): File {
        val dir = File(context.filesDir, TARGET_CURVES_DIR)
        // The folder is created on first use if it is missing, so callers can build file paths in
        // it right away.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * 获取本地目标曲线的频响数据点
     */
    suspend fun getLocalTargetCurveData(curveId: String): TargetCurveData? = withContext(Dispatchers.IO) {
        try {
            val file = File(getTargetCurvesDir(), "$curveId.json")
            // A missing file is treated as having no data rather than as an error.
            if (!file.exists()) {
                return@withContext null
            }
            gson.fromJson(file.readText(), TargetCurveData::class.java)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val TAG = "LocalTargetCurveManager"
        private const val PREFS_NAME = "local_target_curves"
        private const val KEY_TARGET_CURVES = "target_curves"
        private const val TARGET_CURVES_DIR = "target_curves"

        // One lock for every instance, since each caller makes its own manager over the same list
        private val curvesMutex = Mutex()
    }
}
