import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resserver.ResServerStandIn;
import stark.common.api.StkResApi;
import stark.common.basic.retrofit.BaseApiSub;
import stark.common.bean.StkResBean;

/**
 * A caller of StkResApi, run under Robolectric: it starts the resource server stand-in, points the
 * API at it, makes three calls and prints what comes back on the main thread.
 * Run it with: mvn -q test -Dtest=StkResApiExample
 */
@RunWith(RobolectricTestRunner.class)
public class StkResApiExample {

    /**
     * Callbacks still due; each callback decrements it, and the wait loop stops once it reaches
     * zero.
     */
    private int pending;

    @Test
    public void run() throws Exception {
        ResServerStandIn server = ResServerStandIn.start();
        // This must come before the first request, because the retrofit service reads the property
        // when it is first built and then keeps it.
        System.setProperty(BaseApiSub.BASE_URL_PROPERTY, server.baseUrl());
        Lifecycle lifecycle = new Lifecycle() {
            @Override
            public void addObserver(@NonNull LifecycleObserver observer) {
            }

            @Override
            public void removeObserver(@NonNull LifecycleObserver observer) {
            }

            @NonNull
            @Override
            public State getCurrentState() {
                return State.RESUMED;
            }
        };
        LifecycleOwner owner = () -> lifecycle;

        pending = 3;
        StkResApi.getFortuneOfEightCharacters(owner, 1990, 5, 20, 8, 1, (isSucceed, msg, data) -> {
            System.out.println("eight characters: " + isSucceed + ", " + msg + ", "
                    + (data == null ? null : data.title + ": " + data.content));
            pending--;
        });
        StkResApi.getGlyphomancyOfTwelveAnimals(owner, "鼠", "牛", (isSucceed, msg, data) -> {
            System.out.println("twelve animals: " + isSucceed + ", " + msg + ", "
                    + (data == null ? null : data.title + ": " + data.content));
            pending--;
        });
        StkResApi.getTagResourceList(owner, "wallpaper", StkResApi.createParamMap(2, 3), (isSucceed, msg, data) -> {
            System.out.println("tag resources: " + isSucceed + ", " + msg);
            if (data != null) {
                for (StkResBean bean : data) {
                    System.out.println("  " + bean.name + " " + bean.url + " " + bean.getExtra());
                }
            }
            pending--;
        });
        // At most 1000 rounds of an idle and a 10 ms sleep, which is roughly ten seconds.
        for (int i = 0; i < 1000 && pending > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
    }
}
