package stark.common.base;

import androidx.annotation.Nullable;

/**
 * The caller's callback for a StkResApi call, run on the main thread.
 */
public interface IRetCallback<T> {

    void onResult(boolean isSucceed, String msg, @Nullable T data);
}
