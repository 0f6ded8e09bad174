package cn.quatatix.flowmix.data

import unnamed.n13

/**
 * Sends only the kuid as the lookup key.
 */
data class QuickGetRequest(
    @n13("kuid")
    val kuid: String
)
