/*
 * Wraps an optional typed payload with a success flag, message, count and source names.
 */
package cn.quatatix.flowmix.data

data class ApiResponse<T>(val success: Boolean, val data: T?, val count: Int? = null, val sourceName: String? = null, val brandName: String? = null, val message: String)
