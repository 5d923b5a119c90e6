/*
 * Checks the behaviour that StkResApi's calls share, using the message to tell where an answer
 * came from. ResServerStandIn sends OK_MESSAGE with every code-0 answer, so a success whose
 * message is "Success" was not served by the server. The lifecycle test drives Robolectric's main
 * looper by hand, so that it can mark the owner destroyed before the queued answer runs.
 */
package stark.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stark.common.api.ApiTestSupport.call;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import resserver.ResServerStandIn;
import stark.common.api.ApiTestSupport.Owner;
import stark.common.api.ApiTestSupport.Result;
import stark.common.base.IRetCallback;
import stark.common.bean.StkInfoOfCharMeasure;
import stark.common.bean.StkResBean;

/**
 * The rules that every job rests on: caching, useCache, the server's error codes, transport
 * failures and the owner's lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class StkResApiRulesTest {

    private final Owner owner = new Owner();

    @Test
    public void secondEqualCallIsAnsweredFromTheCache() {
        Result<StkInfoOfCharMeasure> first = call(c -> StkResApi.getGlyphomancyOfZhuge(owner, "缓存", c));
        assertEquals(ResServerStandIn.OK_MESSAGE, first.msg);
        // This is the same method with the same words, so the message changes from OK_MESSAGE to
        // "Success".
        Result<StkInfoOfCharMeasure> second = call(c -> StkResApi.getGlyphomancyOfZhuge(owner, "缓存", c));
        assertTrue(second.isSucceed);
        assertEquals("Success", second.msg);
        assertEquals(first.data.content, second.data.content);
        // The same words by another method are a separate entry.
        assertEquals(ResServerStandIn.OK_MESSAGE,
                call((IRetCallback<StkInfoOfCharMeasure> c) -> StkResApi.getGlyphomancyOfZhouyi(owner, "缓存", c)).msg);
    }

    @Test
    public void useCacheFalseGoesToTheServerAndStoresNothing() {
        // Both passes reach the server and get OK_MESSAGE. This shows that useCache false neither
        // reads the cache nor fills it.
        for (int i = 0; i < 2; i++) {
            Result<List<StkResBean>> fresh = call(c -> StkResApi.getTagResourceList(owner, "nocache",
                    StkResApi.createParamMap(1, 3), false, c));
            assertEquals(ResServerStandIn.OK_MESSAGE, fresh.msg);
            assertEquals(3, fresh.data.size());
        }
        // The first default call still goes to the server, so nothing was stored before it. The
        // call after it gets "Success", which shows that the default call does cache.
        assertEquals(ResServerStandIn.OK_MESSAGE, call((IRetCallback<List<StkResBean>> c) -> StkResApi.getTagResourceList(owner,
                "nocache", StkResApi.createParamMap(1, 3), c)).msg);
        assertEquals("Success", call((IRetCallback<List<StkResBean>> c) -> StkResApi.getTagResourceList(owner,
                "nocache", StkResApi.createParamMap(1, 3), c)).msg);
    }

    @Test
    public void nonZeroCodeBringsTheServerMessageAndStoresNothing() {
        // The call is made twice, and both times the server's message comes back, so a refused
        // answer is not cached.
        for (int i = 0; i < 2; i++) {
            Result<StkInfoOfCharMeasure> empty = call(c -> StkResApi.getGlyphomancyOfZhouyi(owner, "", c));
            assertEquals("Missing parameter: words", empty.msg);
            assertNull(empty.data);
        }
        // The list calls report a non-zero code as failure.
        Result<List<StkResBean>> noTag = call(c -> StkResApi.getTagResourceList(owner, "",
                StkResApi.createParamMap(1, 3), c));
        assertFalse(noTag.isSucceed);
        assertEquals("Missing parameter: tag", noTag.msg);
        assertNull(noTag.data);
    }

    @Test
    public void failedRequestIsReportedAsFailureWithItsMessage() {
        // Retrofit refuses a null query map when the request is built.
        Result<List<StkResBean>> failed = call(c -> StkResApi.getTagResourceList(owner, "nomap", null, c));
        assertFalse(failed.isSucceed);
        // The message is also the assertion's message, so a failure shows the text that actually
        // came back.
        assertTrue(failed.msg, failed.msg.contains("Query map was null"));
        assertNull(failed.data);
    }

    @Test
    public void noCallbackOnceTheOwnerIsDestroyed() throws InterruptedException {
        // The count sits in an array so that the lambda can change it.
        int[] calls = {0};
        StkResApi.getGlyphomancyOfZhouyi(owner, "销毁", (isSucceed, msg, data) -> calls[0]++);
        // The owner is marked destroyed after the request has started but before its answer is run
        // on the main looper.
        owner.state = Lifecycle.State.DESTROYED;
        // Wait until the answer is queued on the main looper, then run it.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // This waits at most about ten seconds, 1000 polls of 10 ms, for something to be
            // queued.
            Thread.sleep(10);
        }
        // If nothing was ever queued, a count of zero would prove nothing, so the test fails here
        // first.
        assertFalse("the answer never came", shadowOf(Looper.getMainLooper()).isIdle());
        // idle runs the queued answer. The callback must not run, because the owner is already
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls[0]);
    }
}
