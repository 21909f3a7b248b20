/*
 * Wraps a Callable so that any Exception becomes a logged null result, and hands results to an
 * optional callback on an executor. The constructors chain down to the four-argument one. When no
 * executor is given, it takes LogTaskManager's dispatch executor and draws an 8-digit random task
 * id. call never invokes notifyCallback itself, so a result reaches the callback only when
 * notifyCallback is called separately.
 */
package com.ew.commonlogsdk.core;

import com.ew.commonlogsdk.open.SimpleCallback;
import com.ew.commonlogsdk.util.Logger;
import com.ew.commonlogsdk.util.StringUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class CallbackTask<T> implements Callable<T> {

    private static final String TAG = Logger.makeTag("EventTask");

    private final SimpleCallback<T> callback;
    private final Callable<T> callable;
    private final String taskId;

    private final String eventName;
    private final Executor executor;

    public CallbackTask(Callable<T> callable, SimpleCallback<T> callback) {
        this(null, callable, callback);
    }

    public CallbackTask(String eventName, Callable<T> callable, SimpleCallback<T> callback) {
        this(eventName, callable, callback, null);
    }

    public CallbackTask(String eventName, Callable<T> callable, SimpleCallback<T> callback, Executor executor) {
        this.eventName = eventName;
        this.callable = callable;
        this.callback = callback;

        // The default executor is fetched once, at construction, so LogTaskManager must be usable
        // by then.
        this.executor = executor == null ? LogTaskManager.getInstance().getDispatchExecutor() : executor;
        this.taskId = StringUtils.randomDigits(8);
    }

    @Override
    public T call() throws Exception {
        // Callers cannot tell a failed callable from one that returned null. Errors that are not
        // Exceptions still propagate.
        try {
            return callable.call();
        } catch (Exception e) {
            Logger.w(TAG, "call: err: " + e);
            return null;
        }
    }

    public void notifyCallback(final T result) {
        if (callback != null) {
            // The callback runs on the executor, not on the caller's thread. With a null callback,
            // nothing is submitted.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.callback(result);
                }
            });
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
