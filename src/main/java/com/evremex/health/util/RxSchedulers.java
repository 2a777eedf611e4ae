/*
 * Transformers for compose() that subscribe upstream work on the io scheduler and deliver results
 * on the Android main thread, one for Observable and one for Single.
 */
package com.evremex.health.util;

import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Rx线程调度器
 */
@SuppressWarnings("unused")
public class RxSchedulers {

    public static <T> ObservableTransformer<T, T> ioToMainObservable() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> SingleTransformer<T, T> ioToMainSingle() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
