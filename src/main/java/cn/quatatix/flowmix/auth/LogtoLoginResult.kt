package cn.quatatix.flowmix.auth

/**
 * Result of a Logto login operation.
 */
sealed class LogtoLoginResult {
    /**
     * SignedIn carries no data; Failed carries only the message.
     */
    object SignedIn : LogtoLoginResult()

    data class Failed(val message: String) : LogtoLoginResult()
}
