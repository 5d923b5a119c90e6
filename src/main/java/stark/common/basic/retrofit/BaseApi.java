package stark.common.basic.retrofit;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs requests off the main thread and hands each answer back on the main thread.
 */
public class BaseApi {

    public interface IObserverCallback<T> {

        void onResult(boolean isSucceed, String msg, T data);
    }

    /**
     * Subscribes to observable on an io thread and calls callback once on the main thread: with
     * the body on success, or with false, the error's message and null on failure. Nothing is
     * called back once the owner's lifecycle is destroyed.
     */
    public static <T> void handleObservable(LifecycleOwner lifecycleOwner, Observable<T> observable,
                                            IObserverCallback<T> callback) {
        Scheduler mainThread = Schedulers.from(new Handler(Looper.getMainLooper())::post);
        observable.subscribeOn(Schedulers.io())
                .observeOn(mainThread)
                .subscribe(data -> deliver(lifecycleOwner, callback, true, "OK", data),
                        e -> deliver(lifecycleOwner, callback, false, e.getMessage(), null));
    }

    private static <T> void deliver(LifecycleOwner lifecycleOwner, IObserverCallback<T> callback, boolean isSucceed,
                                    String msg, T data) {
        if (lifecycleOwner != null
                && lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        callback.onResult(isSucceed, msg, data);
    }
}
