package com.renvafen.aualburda;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that no two of them created by this process
 * share a code.
 */
public final class RequestCodes {

    /**
     * Starts well above the small fixed codes the activity uses for its own requests.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * Each call returns a code one higher than the call before.
     */
    public static int next() {
        // Atomic, so calls from different threads never get the same code. The first call returns
        // 1001.
        return lastCode.incrementAndGet();
    }
}
