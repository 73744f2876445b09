/*
 * Holds one client-side boolean behind a static setter and getter.
 */
package com.teldavo.cultivation.client;

/** 客户端缓存的重击是否就绪。 */
public final class ClientKunlunRootStrikeState {
    /**
     * Marked volatile, so a value set on one thread is visible to reads on another.
     */
    private static volatile boolean ready;

    private ClientKunlunRootStrikeState() {
    }

    public static void setReady(boolean value) {
        ready = value;
    }

    public static boolean isReady() {
        return ready;
    }
}
