/*
 * Heartbeat reply message whose type defaults to "pong".
 */
package cn.quatatix.flowmix.data

data class PongMessage(
    override val type: String = "pong"
) : WebSocketMessage()
