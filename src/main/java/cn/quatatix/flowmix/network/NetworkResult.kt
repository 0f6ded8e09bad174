/*
 * Wraps a network call's outcome as a success with data, one of two failure forms, a no-network
 * state or a loading state. Accessors and chaining helpers act only on Success data and fold
 * Error, Exception and NoNetwork into one message string. Loading counts as neither success nor
 * failure.
 */
package cn.quatatix.flowmix.network

/**
 * 网络请求结果封装
 */
sealed class NetworkResult<out T> {

    data class Success<T>(val data: T) : NetworkResult<T>()

    data class Error(
        val code: Int,
        val message: String,
        val errorBody: String? = null
    ) : NetworkResult<Nothing>()

    data class Exception(
        val exception: Throwable,
        val userMessage: String
    ) : NetworkResult<Nothing>()

    /**
     * Loading 状态
     * */
    data object Loading : NetworkResult<Nothing>()

    data object NoNetwork : NetworkResult<Nothing>()

    val isSuccess: Boolean get() = this is Success
    /**
     * While Loading, isSuccess and isFailure are both false.
     */
    val isFailure: Boolean get() = this !is Success && this !is Loading

    fun getOrNull(): T? = (this as? Success)?.data

    fun getOrDefault(default: @UnsafeVariance T): T = if (this is Success) this.data else default

    fun getErrorMessage(): String? = when (this) {
        is Error -> message
        is Exception -> userMessage
        is NoNetwork -> "无网络连接"
        else -> null
    }

    /**
     * onSuccess 方法支持链式调用
     * */
    fun onSuccess(action: (T) -> Unit): NetworkResult<T> {
        if (this is Success) {
            action(this.data)
        }
        // Returning the same instance lets onSuccess and onFailure chain in either order.
        return this
    }

    /**
     * onFailure 方法支持链式调用
     * */
    fun onFailure(action: (errorMessage: String) -> Unit): NetworkResult<T> {
        when (this) {
            is Error -> action(this.message)
            is Exception -> action(this.userMessage)
            is NoNetwork -> action("无网络连接")
            else -> {} // Loading 和 Success 不触发
        }
        return this
    }

    /**
     * map 方法支持类型转换
     * */
    fun <R> map(transform: (T) -> R): NetworkResult<R> {
        // Non-success cases are returned unchanged because they are typed with Nothing, and
        // transform runs only on Success.
        return when (this) {
            is Success -> Success(transform(this.data))
            is Error -> this
            is Exception -> this
            is NoNetwork -> this
            is Loading -> this
        }
    }
}
