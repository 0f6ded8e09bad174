package cn.quatatix.flowmix.data

import com.google.gson.JsonObject

/**
 * FlowAI's processingInfo, kept as the JSON object the server sends.
 */
typealias fm2 = JsonObject
