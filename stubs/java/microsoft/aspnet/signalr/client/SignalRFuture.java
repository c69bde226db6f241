/* Stand-in for the SignalR Java client (not served here): only the members this app calls, talking HTTP long polling to the hub replacement (stubs/java/hubserver). */
package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Completes once, with a result, an error or a cancellation; late handlers run at once. */
public class SignalRFuture<V> {
    private final CountDownLatch _done = new CountDownLatch(1);
    private final List<Action<V>> _doneActions = new ArrayList<>();
    private final List<ErrorCallback> _errorCallbacks = new ArrayList<>();
    private final List<Runnable> _cancelledCallbacks = new ArrayList<>();
    private V _result;
    private Throwable _error;
    private boolean _cancelled;

    /**
     * Only this timed get exists here, and it waits on the latch; the library's SignalRFuture
     * implements java.util.concurrent.Future, so it also offers get() with no timeout, isDone and
     * isCancelled.
     */
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!_done.await(timeout, unit))
            throw new TimeoutException("timed out after " + timeout + " " + unit);
        if (_error != null)
            throw new ExecutionException(_error);
        if (_cancelled)
            throw new ExecutionException(new InterruptedException("cancelled"));
        return _result;
    }

    public synchronized SignalRFuture<V> done(Action<V> action) {
        if (_done.getCount() == 0) {
            if (_error == null && !_cancelled)
                runAction(action);
        } else {
            _doneActions.add(action);
        }
        return this;
    }

    public synchronized SignalRFuture<V> onError(ErrorCallback callback) {
        if (_done.getCount() == 0) {
            if (_error != null)
                callback.onError(_error);
        } else {
            _errorCallbacks.add(callback);
        }
        return this;
    }

    public synchronized SignalRFuture<V> onCancelled(Runnable callback) {
        if (_done.getCount() == 0) {
            if (_cancelled)
                callback.run();
        } else {
            _cancelledCallbacks.add(callback);
        }
        return this;
    }

    public synchronized void setResult(V result) {
        if (_done.getCount() == 0)
            return;
        _result = result;
        _done.countDown();
        for (Action<V> action : _doneActions)
            runAction(action);
    }

    public synchronized void triggerError(Throwable error) {
        if (_done.getCount() == 0)
            return;
        _error = error;
        _done.countDown();
        for (ErrorCallback callback : _errorCallbacks)
            callback.onError(error);
    }

    public synchronized void cancel() {
        if (_done.getCount() == 0)
            return;
        _cancelled = true;
        _done.countDown();
        for (Runnable callback : _cancelledCallbacks)
            callback.run();
    }

    private void runAction(Action<V> action) {
        try {
            action.run(_result);
        } catch (Exception e) {
            for (ErrorCallback callback : _errorCallbacks)
                callback.onError(e);
        }
    }
}
