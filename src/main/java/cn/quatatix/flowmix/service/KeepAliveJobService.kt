/*
 * Schedules a persisted periodic job that checks whether FlowmixKeepAliveService is running. If it
 * is not, the job starts it again when the tile's flowmix_enabled flag or the
 * invisible_background_enabled setting is true. scheduleJob and cancelJob share JOB_ID, so
 * cancelJob removes the job that scheduleJob created.
 */
package cn.quatatix.flowmix.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * JobService，用于系统回调检测
 */
class KeepAliveJobService : JobService() {

    companion object {
        private const val TAG = "KeepAliveJobService"
        private const val JOB_ID = 1001

        fun scheduleJob(context: Context) {
            try {
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                
                // 检查是否已经有任务在等待
                val existingJob = jobScheduler.getPendingJob(JOB_ID)
                // A job already pending under JOB_ID makes this return early, so repeated calls
                // keep the existing schedule rather than replacing it.
                if (existingJob != null) {
                    return
                }

                // The period 15 * 60 * 1000 is 900000 ms, and the job asks for no network, idle
                // state or charging.
                val componentName = ComponentName(context, KeepAliveJobService::class.java)
                // 使用任务调度组件进行保活
                val jobInfo = JobInfo.Builder(JOB_ID, componentName)
                    .setPeriodic(15 * 60 * 1000) // 15分钟
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setPersisted(true) // 设备重启后保持
                    .build()

                // Any exception here, including a failed cast of the system service, is caught and
                // ignored, so a scheduling failure leaves no trace.
                jobScheduler.schedule(jobInfo)
            } catch (e: Exception) {
            }
        }

        fun cancelJob(context: Context) {
            try {
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                jobScheduler.cancel(JOB_ID)
            } catch (e: Exception) {
            }
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        try {
            val isServiceRunning = FlowmixKeepAliveService.isRunning()

            // Both preference files are read only when the service is down, and either flag being
            // true is enough to trigger a restart.
            if (!isServiceRunning) {
                val prefs = applicationContext.getSharedPreferences("flowmix_tile_prefs", Context.MODE_PRIVATE)
                val isEnabled = prefs.getBoolean("flowmix_enabled", false)
                val settingsPrefs = applicationContext.getSharedPreferences(
                    "flowmix_prefs",
                    Context.MODE_PRIVATE
                )
                val invisibleModeEnabled = settingsPrefs.getBoolean(
                    "invisible_background_enabled",
                    false
                )

                if (isEnabled || invisibleModeEnabled) {
                    restartKeepAliveService()
                }
            }
        } catch (e: Exception) {
        }

        // 返回 false 表示任务已完成，不需要继续运行
        jobFinished(params, false)
        // jobFinished has already been called above, and returning false tells JobScheduler no
        // work continues after this method.
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks JobScheduler to reschedule the job if it is stopped before
        // finishing.
        return true // 返回 true 表示需要重新调度
    }

    private fun restartKeepAliveService() {
        try {
            FlowmixKeepAliveService.startService(applicationContext)
        } catch (e: Exception) {
        }
    }
}
