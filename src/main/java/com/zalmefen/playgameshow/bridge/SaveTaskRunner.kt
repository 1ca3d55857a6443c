/*
 * Runs a task that returns a Thread and discards that Thread, giving callers a plain Unit action.
 */
package com.zalmefen.playgameshow.bridge

class SaveTaskRunner(
    private val task: () -> Thread,
) : () -> Unit {
    override fun invoke() {
        task()
    }
}
