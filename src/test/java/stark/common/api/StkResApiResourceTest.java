/*
 * Runs the paged list calls of StkResApi (tag resources, resource sets, child tags and questions)
 * under Robolectric and checks which items each page brings back. Each test builds its paging with
 * StkResApi.createParamMap(page, pageSize), hands the callback c to the API inside
 * ApiTestSupport.call, and asserts on the Result's isSucceed and data. The expected names and
 * numbers follow from ResServerStandIn, which gives every tag 25 items numbered from 1, in order.
 */
package stark.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stark.common.api.ApiTestSupport.call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stark.common.api.ApiTestSupport.Owner;
import stark.common.api.ApiTestSupport.Result;
import stark.common.base.IRetCallback;
import stark.common.bean.StkQuesBean;
import stark.common.bean.StkQuesTypeList;
import stark.common.bean.StkResBean;
import stark.common.bean.StkResBeanExtraData;
import stark.common.bean.StkResSetBean;
import stark.common.bean.StkTagResBean;

/**
 * The paged lists: tag resources, resource sets, child tags and questions.
 */
@RunWith(RobolectricTestRunner.class)
public class StkResApiResourceTest {

    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own Owner.
     */
    private final Owner owner = new Owner();

    /** The shape of the stand-in's extra JSON. */
    public static class TagIndex {
        /**
         * These field names must match the keys of each resource's extra JSON, tag and index,
         * because the test reads them back from the parsed object.
         */
        String tag;
        int index;
    }

    @Test
    public void tagResourceListHonoursPaging() {
        // Page 2 with size 10 skips the first ten items, so the page opens with resource 11, whose
        // extra index is also 11.
        Result<List<StkResBean>> page = call(c -> StkResApi.getTagResourceList(owner, "wallpaper",
                StkResApi.createParamMap(2, 10), c));
        assertTrue(page.isSucceed);
        assertEquals(10, page.data.size());
        assertEquals("wallpaper resource 11", page.data.get(0).name);
        assertEquals(11, page.data.get(0).getExtra().get("index").getAsInt());
    }

    @Test
    public void tagResourceListWithExtraDataParsesEachExtra() {
        Result<List<StkResBeanExtraData<TagIndex>>> page = call(c -> StkResApi.getTagResourceListWithExtraData(owner,
                "avatar", StkResApi.createParamMap("h1", 3, 10), true, TagIndex.class, c));
        // Page 3 of 25 items holds the last five.
        assertEquals(5, page.data.size());
        StkResBeanExtraData<TagIndex> first = page.data.get(0);
        assertEquals("avatar resource 21", first.name);
        assertEquals("avatar", first.getExtraData().tag);
        assertEquals(21, first.getExtraData().index);
        // Once the extra has been parsed into TagIndex, getExtra gives null, unlike the plain list
        // above, which keeps it as JSON.
        assertNull(first.getExtra());
    }

    @Test
    public void resourceSetsFilterByKeywordUnlessTheMapHasOne() {
        Result<StkResSetBean> sets = call(c -> StkResApi.getTagResourceSetsList(owner, "poster", "set 1",
                StkResApi.createParamMap(1, 5), c));
        assertTrue(sets.isSucceed);
        // "poster set 1" and "poster set 10" to "poster set 19".
        assertEquals(11, sets.data.total);
        assertEquals(5, sets.data.list.size());
        // Items keep their order, so the page opens with set 1 rather than set 10.
        assertEquals("poster set 1", sets.data.list.get(0).name);

        Map<String, Object> map = StkResApi.createParamMap(1, 5);
        // A keyword in the map wins over the keyword argument: "set 2" matches set 2 and sets 20
        // to 25, seven in all.
        map.put("keyword", "set 2");
        // The lambda's parameter is typed because the result is read straight away through .data,
        // which gives Java no target type to infer the callback's type from.
        StkResSetBean fromMap = call((IRetCallback<StkResSetBean> c) -> StkResApi.getTagResourceSetsList(owner, "poster", "set 1",
                map, c)).data;
        assertEquals(7, fromMap.total);
    }

    @Test
    public void childTagsWithAndWithoutResources() {
        List<StkTagResBean> children = call((IRetCallback<List<StkTagResBean>> c) -> StkResApi.getChildTagAndResource(owner,
                "music", StkResApi.createParamMap(1, 4), c)).data;
        assertEquals(4, children.size());
        // Page 1 with size 4 holds music/1 to music/4, and each child carries resources named
        // after its own path.
        assertEquals("music/2", children.get(1).name);
        assertEquals("music/2 resource 3", children.get(1).list.get(2).name);

        List<StkTagResBean> tags = call((IRetCallback<List<StkTagResBean>> c) -> StkResApi.getChildTagList(owner, "music",
                StkResApi.createParamMap(7, 4), c)).data;
        // Page 7 with size 4 starts at index 24, where only the 25th child is left.
        assertEquals(1, tags.size());
        assertEquals("music/25", tags.get(0).name);
        assertNull(tags.get(0).list);
    }

    @Test
    public void questionListByTypeIdAndByKeyword() {
        // Type id 2 is idiom, the second type; ids start at 1, as questionTypes shows.
        List<StkQuesBean> idioms = call((IRetCallback<List<StkQuesBean>> c) -> StkResApi.getQuestionList(owner, 2,
                StkResApi.createParamMap(1, 5), c)).data;
        assertEquals(5, idioms.size());
        assertEquals("idiom question 1", idioms.get(0).question);
        assertEquals("idiom answer 1", idioms.get(0).answer);

        // With an empty map, "question 7" matches question 7 of each of the three types, but not
        // question 17. The types come in the order riddle, idiom, history, so history is last.
        List<StkQuesBean> sevens = call((IRetCallback<List<StkQuesBean>> c) -> StkResApi.getQuestionList(owner, "question 7",
                new HashMap<>(), c)).data;
        assertEquals(3, sevens.size());
        assertEquals("history question 7", sevens.get(2).question);
    }

    @Test
    public void questionTypes() {
        Result<List<StkQuesTypeList.StkQuesType>> types = call(c -> StkResApi.getQuestionTypeList(owner, false, c));
        assertTrue(types.isSucceed);
        assertEquals(3, types.data.size());
        assertEquals(2, types.data.get(1).id);
        assertEquals("idiom", types.data.get(1).name);
    }
}
