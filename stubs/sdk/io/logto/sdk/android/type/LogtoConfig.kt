// Stand-in for the Logto Android SDK (io.logto.sdk:android), which no registry here serves:
// only what LogtoAuthManager calls. See README "Stand-ins".
package io.logto.sdk.android.type

data class LogtoConfig(
    val endpoint: String,
    val appId: String,
    val scopes: List<String>,
    val resources: List<String>,
    val usingPersistStorage: Boolean
)
