package com.evremex.health.util;

import e.a.r;
import e.a.x;
import e.a.y.b.a;

/**
 * Rx线程调度器
 */
@SuppressWarnings("unused")
public class RxSchedulers {

    /**
     * Keeps the element type T and only adds subscribeOn and observeOn to the upstream.
     */
    public static <T> r<T, T> ioToMainObservable() {
        return upstream -> upstream.subscribeOn(e.a.g0.a.b())
                .observeOn(a.a());
    }

    public static <T> x<T, T> ioToMainSingle() {
        return upstream -> upstream.o(e.a.g0.a.b())
                .k(a.a());
    }

}
