/*
 * Enumerates audio device kinds, each carrying a short display label and a longer description as
 * fixed strings. getEntries hands out one list built when the enum is initialized, in declaration
 * order, with UNKNOWN last.
 */
package cn.quatatix.flowmix.audio;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 音频设备类型枚举
 */
public enum AudioDeviceType {
    BUILTIN_SPEAKER("\u5185\u7f6e\u626c\u58f0\u5668", "\u8bbe\u5907\u5185\u7f6e\u626c\u58f0\u5668"),
    BUILTIN_EARPIECE("\u542c\u7b52", "\u8bbe\u5907\u5185\u7f6e\u542c\u7b52"),
    WIRED_HEADPHONES("\u6709\u7ebf\u8033\u673a", "3.5mm\u6709\u7ebf\u8033\u673a"),
    WIRED_HEADSET("\u6709\u7ebf\u8033\u9ea6", "3.5mm\u6709\u7ebf\u8033\u9ea6"),
    BLUETOOTH_A2DP("\u84dd\u7259\u97f3\u9891", "\u84dd\u7259A2DP\u97f3\u9891\u8bbe\u5907"),
    BLUETOOTH_SCO("\u84dd\u7259\u901a\u8bdd", "\u84dd\u7259SCO\u901a\u8bdd\u8bbe\u5907"),
    USB_DEVICE("USB\u97f3\u9891", "USB\u97f3\u9891\u8bbe\u5907"),
    USB_HEADSET("USB\u8033\u9ea6(\u5c0f\u5c3e\u5df4?)", "USB\u8033\u9ea6\u8bbe\u5907"),
    HDMI("HDMI", "HDMI\u97f3\u9891\u8f93\u51fa"),
    UNKNOWN("\u672a\u77e5\u8bbe\u5907(LC3 \u84dd\u7259\u97f3\u9891?)",
            "\u672a\u8bc6\u522b\u7684\u97f3\u9891\u8bbe\u5907");

    /**
     * Built once from values(). Unlike values(), which copies the array on each call, getEntries
     * returns this same shared list every time.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String displayName;
    private final String description;
    
    AudioDeviceType(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }
    
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
    
    public final String getDescription() {
        return description;
    }
    
    public final String getDisplayName() {
        return displayName;
    }
}
