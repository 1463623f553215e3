package app.jalmetra.api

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
}
