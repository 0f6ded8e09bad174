/*
 * Six WebSocket connection state values in declaration order, DISCONNECTED first and ERROR last;
 * getEntries returns one list built at class initialization.
 */
package cn.quatatix.flowmix.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * WebSocket 连接状态
 */
public enum WebSocketState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    AUTHENTICATED,
    RECONNECTING,
    ERROR;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
