// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * A value or an exception that arrives later. Listeners run as soon as it is complete, on the
 * thread that completes it, or at once when it already is.
 */
public class GeckoResult<T> {

    public interface OnValueListener<T, U> {
        GeckoResult<U> onValue(T value) throws Throwable;
    }

    public interface OnExceptionListener<V> {
        GeckoResult<V> onException(Throwable exception) throws Throwable;
    }

    private boolean completed;
    private T value;
    private Throwable exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        finish(value, null);
    }

    public void completeExceptionally(Throwable exception) {
        finish(null, exception);
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener) {
        return then(valueListener, null);
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener, OnExceptionListener<U> exceptionListener) {
        GeckoResult<U> next = new GeckoResult<>();
        Runnable listener = () -> {
            try {
                GeckoResult<U> produced;
                if (exception == null) {
                    produced = valueListener.onValue(value);
                } else if (exceptionListener != null) {
                    produced = exceptionListener.onException(exception);
                } else {
                    next.completeExceptionally(exception);
                    return;
                }
                if (produced == null) {
                    next.complete(null);
                } else {
                    produced.then(producedValue -> {
                        next.complete(producedValue);
                        return null;
                    }, producedException -> {
                        next.completeExceptionally(producedException);
                        return null;
                    });
                }
            } catch (Throwable thrown) {
                next.completeExceptionally(thrown);
            }
        };
        synchronized (this) {
            if (!completed) {
                waiting.add(listener);
                return next;
            }
        }
        // An already complete result runs the listener right here, on the calling thread, before
        // then returns. GeckoView's own GeckoResult instead posts listeners to the Looper of the
        // thread that called then.
        listener.run();
        return next;
    }

    private void finish(T value, Throwable exception) {
        List<Runnable> listeners;
        synchronized (this) {
            if (completed) {
                throw new IllegalStateException("The result is already complete");
            }
            completed = true;
            this.value = value;
            this.exception = exception;
            listeners = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
