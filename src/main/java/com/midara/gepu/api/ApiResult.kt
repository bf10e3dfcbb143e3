/*
 * Holds a call's outcome as parsed data, or an error code and message where 401 means login is
 * needed.
 */
package com.midara.gepu.api

sealed class ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>()
    data class Err(val code: Int, val msg: String) : ApiResult<Nothing>() {
        val needLogin get() = code == 401
    }
}
