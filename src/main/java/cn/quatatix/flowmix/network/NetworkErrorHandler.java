/*
 * Turns failures from network calls into results and messages for the user, and advises on
 * retrying. handleException keeps the status code and error body of HTTP errors and wraps every
 * other throwable as is. Both paths take their text from getErrorMessage, which hands HTTP
 * statuses to handleHttpException. isRetryable and getRetryDelay are independent helpers that a
 * caller can combine into a backoff loop, and the class holds no state.
 */
package cn.quatatix.flowmix.network;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import retrofit2.HttpException;

import retrofit2.Response;
import okhttp3.ResponseBody;

public final class NetworkErrorHandler {

    /**
     * Shared instance; with no other fields, all calls share no mutable state.
     */
    public static final NetworkErrorHandler INSTANCE = new NetworkErrorHandler();

    private NetworkErrorHandler() {}

    public final <T> NetworkResult<T> handleException(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            int code = exception.code();
            String message = getErrorMessage(throwable);
            Response response = exception.response();
            ResponseBody body;
            String errorBody;
            // errorBody stays null when Retrofit kept no response or the response has no error
            // body.
            if (response != null && (body = response.errorBody()) != null) {
                // string() consumes the body; a body that cannot be read counts as none.
                try {
                    errorBody = body.string();
                } catch (IOException e) {
                    errorBody = null;
                }
            } else {
                errorBody = null;
            }
            // Example: a 404 yields code 404, the fixed 404 message from handleHttpException, and
            // whatever text the server sent.
            return new NetworkResult.Error(code, message, errorBody);
        }
        String message = getErrorMessage(throwable);
        // Every non-HTTP failure, including runtime errors, keeps the original throwable alongside
        // its message.
        return new NetworkResult.Exception(throwable, message);
    }

    /**
     * Branch order matters here. UnknownHostException, ConnectException, SocketTimeoutException
     * and SSLException are all IOException subclasses, so they must be tested before the generic
     * IOException branch or they would all get its message.
     */
    public final String getErrorMessage(Throwable throwable) {
        if (throwable instanceof UnknownHostException) {
            return "\u65e0\u6cd5\u8fde\u63a5\u5230\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5";
        }
        if (throwable instanceof ConnectException) {
            return "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        }
        if (throwable instanceof SocketTimeoutException) {
            return "\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u72b6\u6001";
        }
        if (throwable instanceof SSLException) {
            return "\u5b89\u5168\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7cfb\u7edf\u65f6\u95f4\u8bbe\u7f6e";
        }
        if (throwable instanceof HttpException) {
            return handleHttpException((HttpException) throwable);
        }
        if (throwable instanceof IOException) {
            return "\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5";
        }
        // Any other throwable shows its own message, and the fixed fallback appears only when that
        // message is null.
        String message = throwable.getMessage();
        return message == null ? "\u672a\u77e5\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5" : message;
    }

    /**
     * Each known status maps to a fixed message. Any other code gets a range message that ends
     * with the code: 418 gives the 4xx text with (418), 599 gives the 5xx text, and 302 or 600
     * gives the generic text.
     */
    private final String handleHttpException(HttpException exception) {
        int code = exception.code();
        switch (code) {
            case 400: return "\u8bf7\u6c42\u53c2\u6570\u9519\u8bef";
            case 401: return "\u8eab\u4efd\u9a8c\u8bc1\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55";
            case 403: return "\u6ca1\u6709\u8bbf\u95ee\u6743\u9650";
            case 404: return "\u8bf7\u6c42\u7684\u8d44\u6e90\u4e0d\u5b58\u5728";
            case 408: return "\u8bf7\u6c42\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5";
            case 409: return "\u6570\u636e\u51b2\u7a81\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5";
            case 422: return "\u8bf7\u6c42\u6570\u636e\u683c\u5f0f\u9519\u8bef";
            case 429: return "\u8bf7\u6c42\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
            case 500: return "\u670d\u52a1\u5668\u5185\u90e8\u9519\u8bef";
            case 502: return "\u7f51\u5173\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
            case 503: return "\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
            case 504: return "\u7f51\u5173\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
            default:
                if (400 <= code && code < 500) {
                    return "\u5ba2\u6237\u7aef\u8bf7\u6c42\u9519\u8bef (" + exception.code() + ")";
                }
                if (500 <= code && code < 600) {
                    return "\u670d\u52a1\u5668\u9519\u8bef (" + exception.code() + ")";
                }
                return "\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25 (" + exception.code() + ")";
        }
    }

    /**
     * 计算指数退避延迟（单位毫秒）
     * 
     * @param throwable 异常信息
     * @param attempt 当前重试次数
     * @return 延迟毫秒数
     */
    public final long getRetryDelay(Throwable throwable, int attempt) {
        // Example: attempt 0 gives 1000 ms, or 5000 for a 429. Attempt 2 gives 4000, or 20000. For
        // a 429, attempt 3 computes 40000 and is capped at 30000; without a 429 the cap is first
        // reached at attempt 5, which computes 32000.
        long delay;
        if (throwable instanceof HttpException && ((HttpException) throwable).code() == 429) {
            // 429 限流错误：指数退避，从5秒开始
            delay = (1 << attempt) * 5000L;
        } else {
            // 其他错误：指数退避，从1秒开始
            delay = (1 << attempt) * 1000L;
        }
        // 最大延迟30秒
        if (delay > 30000L) {
            return 30000L;
        }
        return delay;
    }

    /**
     * 判断异常是否需要重试
     * 
     * @param throwable 异常信息
     * @return true 表示可以重试，false 表示不应重试
     */
    public final boolean isRetryable(Throwable throwable) {
        // Timeouts, refused connections and DNS failures are treated as transient.
        if (throwable instanceof SocketTimeoutException) {
            return true;
        }
        if (throwable instanceof ConnectException) {
            return true;
        }
        if (throwable instanceof UnknownHostException) {
            return true;
        }
        // Only 408, 429 and 500/502/503/504 are retried; every other HTTP status, including 401
        // and 404, is final.
        if (throwable instanceof HttpException) {
            switch (((HttpException) throwable).code()) {
                case 408:
                case 429:
                case 500:
                case 502:
                case 503:
                case 504:
                    return true;
                default:
                    return false;
            }
        }
        // Any remaining IOException, such as an SSLException, counts as retryable; non-I/O
        // throwables do not.
        if (throwable instanceof IOException) {
            return true;
        }
        return false;
    }
}
