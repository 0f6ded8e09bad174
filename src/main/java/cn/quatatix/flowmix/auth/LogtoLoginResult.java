package cn.quatatix.flowmix.auth;

import unnamed.DefaultConstructorMarker;

/**
 * Result of a Logto login operation.
 */
public abstract class LogtoLoginResult {
    public static final int $stable = 0;

    /**
     * This public overload only delegates to the private constructor.
     */
    public LogtoLoginResult(DefaultConstructorMarker marker) {
        this();
    }
    
    private LogtoLoginResult() {}
}
