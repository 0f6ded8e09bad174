/*
 * Heartbeat request message whose type defaults to "ping".
 */
package cn.quatatix.flowmix.data

data class PingMessage(
    override val type: String = "ping"
) : WebSocketMessage()
