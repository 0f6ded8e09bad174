// Stand-in for the Logto Android SDK (io.logto.sdk:android), which no registry here serves:
// only what LogtoAuthManager calls. See README "Stand-ins".
package io.logto.sdk.android.exception

class LogtoException(message: String) : Exception(message)
