package cn.quatatix.flowmix.data

/**
 * 所有 WebSocket 消息的基类
 */
abstract class WebSocketMessage {
    /**
     * Every concrete message must supply its own type tag.
     */
    abstract val type: String
}
