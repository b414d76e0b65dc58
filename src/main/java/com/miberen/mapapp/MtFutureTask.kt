package com.miberen.mapapp

import java.util.concurrent.FutureTask

/**
 * Class to hold information about a futures task.
 *
 * @param mtRunnable The runnable to be executed as future task.
 */
class MtFutureTask(val mtRunnable: TileTask) : FutureTask<Any?>(mtRunnable, null) {

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // The runnable is told to abort first, so it can stop even when interruption is not
        // allowed.
        mtRunnable.abort()
        return super.cancel(mayInterruptIfRunning)
    }

    /**
     * Reflects the runnable's own state, not whether the future completed.
     */
    val isTaskFinished: Boolean
        get() = mtRunnable.isFinished()

    override fun toString(): String {
        return mtRunnable.toString()
    }
}
