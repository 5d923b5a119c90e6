/*
 * Declares the resource server's endpoints for Retrofit. Each method is a GET on a path relative
 * to the base URL and answers with an Observable of the StkApiRet envelope, whose data type
 * differs per endpoint. Query parameters arrive as one ready-made map, so their names, their
 * values and any signature are decided by the caller. The tag endpoints also put the tag into the
 * path, and methods without a map send no query string. Each Observable makes its request only
 * when subscribed, which BaseApi does on an io thread.
 */
package stark.common.api;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import stark.common.bean.StkBlessBean;
import stark.common.bean.StkBlessCount;
import stark.common.bean.StkChnAlmanacData;
import stark.common.bean.StkDayInfo;
import stark.common.bean.StkInfoOf8C;
import stark.common.bean.StkInfoOfCharMeasure;
import stark.common.bean.StkLuckDayList;
import stark.common.bean.StkLuckyDayTypeTermList;
import stark.common.bean.StkMarryInfoOf8C;
import stark.common.bean.StkNamingBean;
import stark.common.bean.StkQuesBean;
import stark.common.bean.StkQuesTypeList;
import stark.common.bean.StkRelationshipBean;
import stark.common.bean.StkResBean;
import stark.common.bean.StkResSetBean;
import stark.common.bean.StkRetirementRet;
import stark.common.bean.StkTagResBean;
import stark.common.bean.StkTodayDress;
import stark.common.bean.StkValueLabel;

/**
 * The resource server's endpoints, one per StkResApi request.
 */
public interface StkResApiService {

    /**
     * The five eight-characters readings share one bean type and differ only by path, so swapping
     * two paths would still parse but would return the wrong reading.
     */
    @GET("api/eightChar/fortune")
    Observable<StkApiRet<StkInfoOf8C>> getFortuneOfEightCharacters(@QueryMap Map<String, Object> map);

    @GET("api/eightChar/fiveElements")
    Observable<StkApiRet<StkInfoOf8C>> getFiveElementsOfEightCharacters(@QueryMap Map<String, Object> map);

    @GET("api/eightChar/haul")
    Observable<StkApiRet<StkInfoOf8C>> getHaulOfEightCharacters(@QueryMap Map<String, Object> map);

    @GET("api/eightChar/windfall")
    Observable<StkApiRet<StkInfoOf8C>> getWindfallOfEightCharacters(@QueryMap Map<String, Object> map);

    @GET("api/eightChar/zhouyi")
    Observable<StkApiRet<StkInfoOf8C>> getZhouyiFortuneTelling(@QueryMap Map<String, Object> map);

    /**
     * Takes no parameters; the answer is a list of hour slots, twelve in the tests, each a value
     * with its label.
     */
    @GET("api/eightChar/timeList")
    Observable<StkApiRet<List<StkValueLabel>>> getFortuneOfEightCharactersTimeList();

    /**
     * Answers with a score and a text, unlike the title and content of the other readings.
     */
    @GET("api/eightChar/marriage")
    Observable<StkApiRet<StkMarryInfoOf8C>> getMarriageOfEightCharacters(@QueryMap Map<String, Object> map);

    @GET("api/glyphomancy/zhouyi")
    Observable<StkApiRet<StkInfoOfCharMeasure>> getGlyphomancyOfZhouyi(@QueryMap Map<String, Object> map);

    @GET("api/glyphomancy/zhuge")
    Observable<StkApiRet<StkInfoOfCharMeasure>> getGlyphomancyOfZhuge(@QueryMap Map<String, Object> map);

    @GET("api/glyphomancy/fullName")
    Observable<StkApiRet<StkInfoOfCharMeasure>> getGlyphomancyOfFullName(@QueryMap Map<String, Object> map);

    @GET("api/glyphomancy/twelveAnimals")
    Observable<StkApiRet<StkInfoOfCharMeasure>> getGlyphomancyOfTwelveAnimals(@QueryMap Map<String, Object> map);

    /**
     * The blessing text and the blessing count each take a map for one blessing type; the count's
     * bean holds only a total.
     */
    @GET("api/blessing")
    Observable<StkApiRet<StkBlessBean>> getBlessing(@QueryMap Map<String, Object> map);

    @GET("api/blessing/count")
    Observable<StkApiRet<StkBlessCount>> getBlessingCounts(@QueryMap Map<String, Object> map);

    @GET("api/naming/baby")
    Observable<StkApiRet<StkNamingBean>> getBabyNameList(@QueryMap Map<String, Object> map);

    /**
     * Types and terms share one bean, a list of value-label pairs.
     */
    @GET("api/luckyDay/types")
    Observable<StkApiRet<StkLuckyDayTypeTermList>> getLuckyDayTypeList();

    @GET("api/luckyDay/terms")
    Observable<StkApiRet<StkLuckyDayTypeTermList>> getLuckyDayTermList();

    @GET("api/luckyDay/list")
    Observable<StkApiRet<StkLuckDayList>> getLuckyDayList(@QueryMap Map<String, Object> map);

    @GET("api/retirement/age")
    Observable<StkApiRet<StkRetirementRet>> getRetirementAge(@QueryMap Map<String, Object> map);

    @GET("api/almanac/data")
    Observable<StkApiRet<StkChnAlmanacData>> getChnAlmanacData(@QueryMap Map<String, Object> map);

    @GET("api/almanac/dress")
    Observable<StkApiRet<StkTodayDress>> getChineseAlmanacDressData(@QueryMap Map<String, Object> map);

    /**
     * Retrofit refuses null values in a query map, so an absent month or day has to be left out of
     * the map, not stored as null.
     */
    @GET("api/almanac/dayInfo")
    Observable<StkApiRet<List<StkDayInfo>>> getChineseAlmanacDayInfo(@QueryMap Map<String, Object> map);

    /**
     * The tag fills the path segment and is URL-encoded by Retrofit; the map supplies the query
     * string.
     */
    @GET("api/tag/{tag}/resources")
    Observable<StkApiRet<List<StkResBean>>> getTagResourceList(@Path("tag") String tag, @QueryMap Map<String, Object> map);

    /**
     * Unlike the plain resource list, this answer wraps a total together with its list of
     * resources.
     */
    @GET("api/tag/{tag}/sets")
    Observable<StkApiRet<StkResSetBean>> getTagResourceSetsList(@Path("tag") String tag, @QueryMap Map<String, Object> map);

    @GET("api/tag/{tag}/childrenWithResources")
    Observable<StkApiRet<List<StkTagResBean>>> getChildTagAndResource(@Path("tag") String tag, @QueryMap Map<String, Object> map);

    @GET("api/tag/{tag}/children")
    Observable<StkApiRet<List<StkTagResBean>>> getChildTagList(@Path("tag") String tag, @QueryMap Map<String, Object> map);

    @GET("api/question/list")
    Observable<StkApiRet<List<StkQuesBean>>> getQuestionList(@QueryMap Map<String, Object> map);

    /**
     * Takes no parameters; the type list nests id and name pairs.
     */
    @GET("api/question/types")
    Observable<StkApiRet<StkQuesTypeList>> getQuestionTypeList();

    /**
     * The four kinship endpoints each answer with a single result string.
     */
    @GET("api/relationship/called2Relationship")
    Observable<StkApiRet<StkRelationshipBean>> called2Relationship(@QueryMap Map<String, Object> map);

    @GET("api/relationship/ACalledB")
    Observable<StkApiRet<StkRelationshipBean>> ACalledB(@QueryMap Map<String, Object> map);

    @GET("api/relationship/ABTogetherCalled")
    Observable<StkApiRet<StkRelationshipBean>> ABTogetherCalled(@QueryMap Map<String, Object> map);

    @GET("api/relationship/relationship2Called")
    Observable<StkApiRet<StkRelationshipBean>> relationship2Called(@QueryMap Map<String, Object> map);
}
