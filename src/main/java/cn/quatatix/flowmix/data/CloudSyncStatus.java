/*
 * Six cloud sync state values in fixed declaration order; getEntries returns one shared list of
 * them built at class initialization.
 */
package cn.quatatix.flowmix.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 云端同步状态
 */
public enum CloudSyncStatus {
    IDLE,
    CONNECTING,
    SYNCING,
    SYNCED,
    ERROR,
    OFFLINE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
