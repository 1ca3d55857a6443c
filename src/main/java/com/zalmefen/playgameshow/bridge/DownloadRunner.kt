/*
 * Runs a value-returning task and drops its result, giving callers a plain Unit action.
 */
package com.zalmefen.playgameshow.bridge

class DownloadRunner(
    private val task: () -> Any?,
) : () -> Unit {
    override fun invoke() {
        task()
    }
}
