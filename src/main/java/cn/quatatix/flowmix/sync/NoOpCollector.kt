/*
 * Collector that discards every Unit value it receives.
 */
package cn.quatatix.flowmix.sync

import kotlinx.coroutines.flow.FlowCollector

/** 无操作 Collector */
private object NoOpCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = Unit
}
