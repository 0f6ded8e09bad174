/*
 * The outcome of a login: either the obtained auth info or an error message.
 */
package cn.quatatix.flowmix.auth

import cn.quatatix.flowmix.data.AuthInfo

/**
 * 登录结果
 */
sealed class LoginResult {
    data class Success(val authInfo: AuthInfo) : LoginResult()

    data class Error(val message: String) : LoginResult()
}
