/*
 * Two target curve source values, CLOUD and LOCAL, with getEntries returning one shared list of
 * both in that order.
 */
package cn.quatatix.flowmix.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 目标曲线来源
 */
public enum TargetCurveSource {
    CLOUD,
    LOCAL;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
