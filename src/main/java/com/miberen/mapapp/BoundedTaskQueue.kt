package com.miberen.mapapp

import java.util.concurrent.LinkedBlockingQueue

/**
 * The work queue of a thread pool that holds at most [capacity] tasks: offering a task to the
 * full queue waits for room, so the producer keeps pace with the workers instead of tasks being
 * rejected.
 */
class BoundedTaskQueue(capacity: Int) : LinkedBlockingQueue<Runnable>(capacity) {

    override fun offer(e: Runnable): Boolean {
        put(e)
        return true
    }
}
