/*
 * Shared monitor guarding Plugin's pending callback contexts, timer and search handle across
 * threads.
 */
package com.dalratix.avsetupguide.plugin;

class SyncLock {
    static Object lock = new Object();
}
