/*
 * Reports, as one Boolean, whether creating the post succeeded.
 */
package io.tus.flutter.tus

interface CreatePostRpcCallBack {
    fun onResult(successful: Boolean)
}
