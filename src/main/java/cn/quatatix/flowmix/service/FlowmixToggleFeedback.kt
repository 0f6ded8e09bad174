package cn.quatatix.flowmix.service

/**
 * Flowmix 开关反馈
 * @param hasWaitingForSettlementEffect 反馈的变化还要等音量稳定后才生效
 */
data class FlowmixToggleFeedback(
    val source: FeedbackSource,
    val hasWaitingForSettlementEffect: Boolean
)

/**
 * 反馈来源
 */
enum class FeedbackSource {
    /**
     * The only source a feedback can carry.
     */
    TIMEOUT
}
