package cn.quatatix.flowmix.data;

import unnamed.DefaultConstructorMarker;

/**
 * 所有 WebSocket 消息的基类
 */
public abstract class WebSocketMessage {
    public static final int $stable = 0;

    public WebSocketMessage(DefaultConstructorMarker marker) {
        this();
    }
    
    private WebSocketMessage() {}
    
    /**
     * Every concrete message must supply its own type tag.
     */
    public abstract String getType();
}
