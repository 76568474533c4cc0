/*
 * Stand-in for Play services' PendingResult, which is not served: the stand-in link answers at once.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
