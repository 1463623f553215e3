package app.jalmetra.api

import java.io.IOException

/** The outcome of a backend call: the parsed body, an HTTP error status, or a network failure. */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()

    data class HttpError(val code: Int, val message: String? = null) : ApiResult<Nothing>()

    data class NetworkError(val exception: Throwable) : ApiResult<Nothing>()

    /** [transform]s a success's data; errors pass through. */
    inline fun <R> map(transform: (T) -> R): ApiResult<R> = when (this) {
        is Success -> Success(transform(data))
        is HttpError -> this
        is NetworkError -> this
    }

    /** A success's data; an error is thrown as an [IOException] that says what went wrong. */
    fun getOrThrow(): T = (this as? Success)?.data ?: throw ((this as? NetworkError)?.exception as? IOException ?: IOException(toString()))
}
