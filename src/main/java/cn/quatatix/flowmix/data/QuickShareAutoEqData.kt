package cn.quatatix.flowmix.data

import unnamed.n13

/**
 * The band list is carried exactly as it is given.
 */
data class QuickShareAutoEqData(
    @n13("name")
    val name: String,
    @n13("bands")
    val bands: List<QuickShareEqBand>
)
