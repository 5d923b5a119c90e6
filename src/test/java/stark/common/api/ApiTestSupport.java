package stark.common.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

import resserver.ResServerStandIn;
import stark.common.base.IRetCallback;
import stark.common.basic.retrofit.BaseApiSub;

/**
 * Starts the resource server stand-in once and points StkResApi at it, and runs a call the way an
 * app does: with a lifecycle owner, waiting on the main looper for the callback.
 */
final class ApiTestSupport {

    static final ResServerStandIn SERVER;

    static {
        try {
            SERVER = ResServerStandIn.start();
        } catch (IOException e) {
            // The exception is wrapped because a static initializer cannot throw a checked
            // exception.
            throw new UncheckedIOException(e);
        }
        System.setProperty(BaseApiSub.BASE_URL_PROPERTY, SERVER.baseUrl());
    }

    private ApiTestSupport() {
    }

    static final class Owner extends Lifecycle implements LifecycleOwner {

        /**
         * Starts at RESUMED; setting it to DESTROYED makes BaseApi skip the callback.
         */
        State state = State.RESUMED;

        @Override
        public void addObserver(@NonNull LifecycleObserver observer) {
        }

        @Override
        public void removeObserver(@NonNull LifecycleObserver observer) {
        }

        @NonNull
        @Override
        public State getCurrentState() {
            return state;
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return this;
        }
    }

    static final class Result<T> {
        /**
         * Counts deliveries, so a duplicate callback fails the check in call.
         */
        int calls;
        boolean isSucceed;
        String msg;
        T data;
    }

    /** Makes the call with a live owner and returns what reached the callback. */
    static <T> Result<T> call(Consumer<IRetCallback<T>> request) {
        Result<T> result = new Result<>();
        request.accept((isSucceed, msg, data) -> {
            result.calls++;
            result.isSucceed = isSucceed;
            result.msg = msg;
            result.data = data;
        });
        // Up to 1000 rounds of about 10 ms each, stopping at the first delivery.
        for (int i = 0; i < 1000 && result.calls == 0; i++) {
            idleMainLooper();
        }
        assertTrue("no callback", result.calls == 1);
        return result;
    }

    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
