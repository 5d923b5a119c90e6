/*
 * Static client for a resource HTTP service that answers each request method from a disk cache
 * when it can and from the network otherwise. Each request method builds a parameter map and turns
 * a method label plus that map into an MD5-based key with generateCacheKey. A non-empty stored
 * string is decoded with Gson and reported at once. On a miss, the Observable comes from the
 * Retrofit service of the single eager instance and goes to BaseApi.handleObservable with the
 * LifecycleOwner; the callback stores the payload's JSON under the same key and then calls the
 * IRetCallback. List-style endpoints take a useCache flag and write entries with a one-day
 * lifetime, while the others always consult the cache and write without a lifetime argument.
 */
package stark.common.api;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.blankj.utilcode.constant.CacheConstants;
import com.blankj.utilcode.util.CacheDiskStaticUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import stark.common.base.StkBlessType;
import stark.common.base.StkRelationshipLocale;
import stark.common.base.IRetCallback;
import stark.common.basic.retrofit.BaseApi;
import stark.common.basic.retrofit.BaseApi.IObserverCallback;
import stark.common.basic.retrofit.BaseApiSub;
import stark.common.basic.utils.MD5Utils;
import stark.common.bean.StkBlessBean;
import stark.common.bean.StkBlessCount;
import stark.common.bean.StkChnAlmanacData;
import stark.common.bean.StkDayInfo;
import stark.common.bean.StkInfoOf8C;
import stark.common.bean.StkInfoOfCharMeasure;
import stark.common.bean.StkLuckDayList;
import stark.common.bean.StkLuckyDayTypeTermList;
import stark.common.bean.StkMarryInfoOf8C;
import stark.common.bean.StkMarryOf8cParam;
import stark.common.bean.StkNamingBean;
import stark.common.bean.StkQuesBean;
import stark.common.bean.StkQuesTypeList;
import stark.common.bean.StkRelationshipBean;
import stark.common.bean.StkResBean;
import stark.common.bean.StkResBeanExtraData;
import stark.common.bean.StkResSetBean;
import stark.common.bean.StkRetirementRet;
import stark.common.bean.StkTagResBean;
import stark.common.bean.StkTodayDress;
import stark.common.bean.StkValueLabel;

@Keep
public class StkResApi extends BaseApiSub<StkResApiService> {

    /**
     * Tag for the "get data from cache" log lines that each method writes on a cache hit.
     */
    private static final String TAG = StkResApi.class.getSimpleName();

    /**
     * Created eagerly and never replaced. Every static method reaches the Retrofit service through
     * sInstance.getApiService(), so all callers share one service object.
     */
    private static StkResApi sInstance = new StkResApi();

    /**
     * Creates the Retrofit proxy for StkResApiService against the fixed base URL passed to
     * initRetrofit; every endpoint below is a method of that proxy.
     */
    @NonNull
    @Override
    public StkResApiService createApiService() {
        return initRetrofit("http://res-api.example").create(StkResApiService.class);
    }

    /**
     * Private so that sInstance stays the only instance; callers use the static methods.
     */
    private StkResApi() {
    }

    /**
     * Builds the map for paged tag queries; page and pageSize are stored as Integer. For example,
     * ("x", 1, 20) gives {hashid=x, page=1, pageSize=20}. Because the map is part of the cache
     * key, each page gets its own cache entry.
     */
    public static Map<String, Object> createParamMap(String hashId, int page, int pageSize) {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("hashid", hashId);
        ret.put("page", page);
        ret.put("pageSize", pageSize);
        return ret;
    }

    /**
     * Same as the three-argument form but without "hashid", for endpoints that page without one.
     */
    public static Map<String, Object> createParamMap(int page, int pageSize) {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("page", page);
        ret.put("pageSize", pageSize);
        return ret;
    }

    /**
     * The five eight-character entry points differ only in the type code (1 to 5) they hand to
     * getInfoOfEightCharacters. That code picks the service method and also separates their cache
     * entries.
     */
    public static void getFortuneOfEightCharacters(LifecycleOwner lifecycleOwner, int year, int month, int day, int hour,
                                                   int sex, IRetCallback<StkInfoOf8C> c) {
        getInfoOfEightCharacters(lifecycleOwner, 1, year, month, day, hour, sex, c);
    }

    public static void getFiveElementsOfEightCharacters(LifecycleOwner lifecycleOwner, int year, int month, int day, int hour,
                                                        int sex, IRetCallback<StkInfoOf8C> c) {
        getInfoOfEightCharacters(lifecycleOwner, 2, year, month, day, hour, sex, c);
    }

    public static void getHaulOfEightCharacters(LifecycleOwner lifecycleOwner, int year, int month, int day, int hour,
                                                int sex, IRetCallback<StkInfoOf8C> c) {
        getInfoOfEightCharacters(lifecycleOwner, 3, year, month, day, hour, sex, c);
    }

    public static void getWindfallOfEightCharacters(LifecycleOwner lifecycleOwner, int year, int month, int day, int hour,
                                                    int sex, IRetCallback<StkInfoOf8C> c) {
        getInfoOfEightCharacters(lifecycleOwner, 4, year, month, day, hour, sex, c);
    }

    public static void getZhouyiFortuneTelling(LifecycleOwner lifecycleOwner, int year, int month, int day, int hour,
                                               IRetCallback<StkInfoOf8C> c) {
        // Passes a null sex, so this query's map has no "sex" entry and its cache key carries no
        // sex.
        getInfoOfEightCharacters(lifecycleOwner, 5, year, month, day, hour, null, c);
    }

    /**
     * Shared body of the eight-character queries: builds string parameters, checks the cache under
     * a type-specific key, then dispatches to one of five service methods by type. It caches and
     * reports the returned StkInfoOf8C.
     */
    private static void getInfoOfEightCharacters(LifecycleOwner lifecycleOwner, int type, int year, int month, int day,
                                                 int hour, @Nullable Integer sex, IRetCallback<StkInfoOf8C> c) {
        HashMap<String, Object> paramMap = new HashMap<>();
        // Every date part is stored as its decimal string, so the request body and the cache-key
        // text use the same form.
        paramMap.put("year", String.valueOf(year));
        paramMap.put("month", String.valueOf(month));
        paramMap.put("day", String.valueOf(day));
        paramMap.put("hour", String.valueOf(hour));
        // Sex is optional: with null the key is simply absent, which also keeps the cache key
        // different from any request that gives a sex.
        if (sex != null) {
            paramMap.put("sex", String.valueOf(sex));
        }
        // The type goes into the label, so identical birth data asked for with type 1 and type 2
        // hashes from "getInfoOfEightCharacters_1..." and "getInfoOfEightCharacters_2..." and
        // never collides.
        String cacheKey = generateCacheKey("getInfoOfEightCharacters_" + type, "", paramMap);
        String cacheValue = CacheDiskStaticUtils.getString(cacheKey);
        // Any non-empty stored string counts as a hit. It is reported as success with the message
        // "Success", whatever the original response's message was.
        if (!TextUtils.isEmpty(cacheValue)) {
            Log.i(TAG, "getInfoOfEightCharacters: get data from cache");
            StkInfoOf8C data = GsonUtils.fromJson(cacheValue, StkInfoOf8C.class);
            if (c != null) {
                c.onResult(true, "Success", data);
            }
            return;
        }
        // Only the types 1 to 5 select a service method; any other value leaves observable null.
        Observable<StkApiRet<StkInfoOf8C>> observable = null;
        if (type == 1) {
            observable = sInstance.getApiService().getFortuneOfEightCharacters(paramMap);
        } else if (type == 2) {
            observable = sInstance.getApiService().getFiveElementsOfEightCharacters(paramMap);
        } else if (type == 3) {
            observable = sInstance.getApiService().getHaulOfEightCharacters(paramMap);
        } else if (type == 4) {
            observable = sInstance.getApiService().getWindfallOfEightCharacters(paramMap);
        } else if (type == 5) {
            observable = sInstance.getApiService().getZhouyiFortuneTelling(paramMap);
        }
        // Reached only for a type outside 1 to 5. The public wrappers always pass a value in that
        // range.
        if (observable == null) {
            c.onResult(false, "Param err", null);
            return;
        }
        // Network path: the response envelope comes back through this callback.
        BaseApi.handleObservable(lifecycleOwner, observable, new BaseApi.IObserverCallback<StkApiRet<StkInfoOf8C>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<StkInfoOf8C> data) {
                // When no callback is given it returns before the cache write below, so a request
                // made without c stores nothing.
                if (c == null) {
                    return;
                }
                // A null envelope forwards the transport-level flag and message with no data.
                if (data == null) {
                    c.onResult(isSucceed, msg, null);
                    return;
                }
                // Only a non-null payload is stored. From then on, the same parameters are
                // answered from disk without a request.
                if (data.data != null) {
                    String str = GsonUtils.toJson(data.data);
                    CacheDiskStaticUtils.put(cacheKey, str);
                }
                // Success comes from the transport flag, but the message is the server's envelope
                // message, not msg.
                c.onResult(isSucceed, data.message, data.data);
            }
        });
    }

    /**
     * Type 1 of the glyph measuring queries, taking a single "words" field.
     */
    public static void getGlyphomancyOfZhouyi(LifecycleOwner lifecycleOwner, String words, IRetCallback<StkInfoOfCharMeasure> c) {
        // A mutable HashMap copy is made because Collections.singletonMap is immutable, and the
        // map is handed on as the request body.
        HashMap<String, Object> paramMap = new HashMap<>(Collections.singletonMap("words", words));
        getInfoOfGlyphomancy(lifecycleOwner, 1, paramMap, c);
    }

    /**
     * Type 2, with the same single "words" field as type 1; the type in the key label keeps their
     * cache entries apart.
     */
    public static void getGlyphomancyOfZhuge(LifecycleOwner lifecycleOwner, String words, IRetCallback<StkInfoOfCharMeasure> c) {
        HashMap<String, Object> paramMap = new HashMap<>(Collections.singletonMap("words", words));
        getInfoOfGlyphomancy(lifecycleOwner, 2, paramMap, c);
    }

    /**
     * Type 3, sending "surname" and "name" as given.
     */
    public static void getGlyphomancyOfFullName(LifecycleOwner lifecycleOwner, String surname, String name,
                                                IRetCallback<StkInfoOfCharMeasure> c) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("surname", surname);
        paramMap.put("name", name);
        getInfoOfGlyphomancy(lifecycleOwner, 3, paramMap, c);
    }

    /**
     * Type 4, sending the two values "animal1" and "animal2".
     */
    public static void getGlyphomancyOfTwelveAnimals(LifecycleOwner lifecycleOwner, String animal1, String animal2,
                                                     IRetCallback<StkInfoOfCharMeasure> c) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("animal1", animal1);
        paramMap.put("animal2", animal2);
        getInfoOfGlyphomancy(lifecycleOwner, 4, paramMap, c);
    }

    /**
     * Shared body of the glyph measuring queries, built like getInfoOfEightCharacters but taking a
     * ready-made map. The type code selects both the service method and the cache-key label.
     */
    private static void getInfoOfGlyphomancy(LifecycleOwner lifecycleOwner, int type, Map<String, Object> paramMap,
                                             IRetCallback<StkInfoOfCharMeasure> c) {
        // The label "getInfoOfGlyphomancy_" plus type keeps the type 1 and type 2 queries apart,
        // since both send the same "words" field.
        String cacheKey = generateCacheKey("getInfoOfGlyphomancy_" + type, "", paramMap);
        String cacheValue = CacheDiskStaticUtils.getString(cacheKey);
        if (!TextUtils.isEmpty(cacheValue)) {
            Log.i(TAG, "getInfoOfGlyphomancy: get data from cache");
            StkInfoOfCharMeasure data = GsonUtils.fromJson(cacheValue, StkInfoOfCharMeasure.class);
            if (c != null) {
                c.onResult(true, "Success", data);
            }
            return;
        }
        Observable<StkApiRet<StkInfoOfCharMeasure>> observable = null;
        // Only types 1 to 4 select a service method; anything else leaves observable null and ends
        // at "Param err".
        if (type == 1) {
            observable = sInstance.getApiService().getGlyphomancyOfZhouyi(paramMap);
        } else if (type == 2) {
            observable = sInstance.getApiService().getGlyphomancyOfZhuge(paramMap);
        } else if (type == 3) {
            observable = sInstance.getApiService().getGlyphomancyOfFullName(paramMap);
        } else if (type == 4) {
            observable = sInstance.getApiService().getGlyphomancyOfTwelveAnimals(paramMap);
        }
        if (observable == null) {
            c.onResult(false, "Param err", null);
            return;
        }
        BaseApi.handleObservable(lifecycleOwner, observable, new BaseApi.IObserverCallback<StkApiRet<StkInfoOfCharMeasure>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<StkInfoOfCharMeasure> data) {
                if (c == null) {
                    return;
                }
                if (data == null) {
                    c.onResult(isSucceed, msg, null);
                    return;
                }
                // Stores the payload before reporting, so the next identical query is served from
                // disk.
                if (data.data != null) {
                    String str = GsonUtils.toJson(data.data);
                    CacheDiskStaticUtils.put(cacheKey, str);
                }
                c.onResult(isSucceed, data.message, data.data);
            }
        });
    }

    /**
     * Fetches one blessing entry by type and index. type must be non-null because getValue() is
     * called on it. Both values become strings, e.g. {type="3", indexes="0"}.
     */
    public static void getBlessing(LifecycleOwner lifecycleOwner, StkBlessType type, int indexes, IRetCallback<StkBlessBean> c) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", String.valueOf(type.getValue()));
        params.put("indexes", String.valueOf(indexes));
        // The label is "getBlessing" with no second part, so only type and index tell entries
        // apart.
        String key = generateCacheKey("getBlessing", "", params);
        String cacheData = CacheDiskStaticUtils.getString(key);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getBlessing: get data from cache");
            StkBlessBean ret = GsonUtils.fromJson(cacheData, StkBlessBean.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        BaseApi.handleObservable(lifecycleOwner,
                sInstance.getApiService().getBlessing(params),
                new BaseApi.IObserverCallback<StkApiRet<StkBlessBean>>() {
                    @Override
                    public void onResult(boolean isSucceed, String msg, StkApiRet<StkBlessBean> data) {
                        if (c == null) {
                            return;
                        }
                        // Caching and reporting the payload both require the envelope and its
                        // data. Unlike the eight-character path, the message passed on is the
                        // transport msg, not data.message.
                        if (data != null && data.data != null) {
                            String valueJson = GsonUtils.toJson(data.data);
                            CacheDiskStaticUtils.put(key, valueJson);
                            c.onResult(isSucceed, msg, data.data);
                            return;
                        }
                        // An empty envelope or payload is still reported with the transport flag,
                        // so isSucceed may be true while data is null.
                        c.onResult(isSucceed, msg, null);
                    }
                });
    }

    /**
     * Returns only the count for a blessing type. The whole StkBlessCount object is cached, and
     * total is unpacked on both the cache and network paths.
     */
    public static void getBlessingCounts(LifecycleOwner lifecycleOwner, StkBlessType type, IRetCallback<Integer> c) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", String.valueOf(type.getValue()));
        String key = generateCacheKey("getBlessingCounts", "", params);
        String cacheData = CacheDiskStaticUtils.getString(key);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getBlessingCounts: get data from cache");
            StkBlessCount ret = GsonUtils.fromJson(cacheData, StkBlessCount.class);
            if (c != null) {
                // Reads total from the decoded cached object; the stored JSON always comes from a
                // non-null StkBlessCount.
                c.onResult(true, "Success", ret.total);
            }
            return;
        }
        BaseApi.handleObservable(lifecycleOwner,
                sInstance.getApiService().getBlessingCounts(params),
                new BaseApi.IObserverCallback<StkApiRet<StkBlessCount>>() {
                    @Override
                    public void onResult(boolean isSucceed, String msg, StkApiRet<StkBlessCount> data) {
                        if (c == null) {
                            return;
                        }
                        if (data != null && data.data != null) {
                            String valueJson = GsonUtils.toJson(data.data);
                            CacheDiskStaticUtils.put(key, valueJson);
                            c.onResult(isSucceed, msg, data.data.total);
                            return;
                        }
                        // A missing envelope or payload is reported as 0. A zero count is
                        // therefore not by itself proof of success; isSucceed tells the cases
                        // apart.
                        c.onResult(isSucceed, msg, 0);
                    }
                });
    }

    /**
     * Sends the surname as given and the sex as a decimal string, so the key distinguishes the
     * same surname for each sex.
     */
    public static void getBabyNameList(LifecycleOwner lifecycleOwner, String surname, int sex, IRetCallback<StkNamingBean> c) {
        HashMap<String, Object> paramMap = new HashMap<>(Collections.singletonMap("surname", surname));
        paramMap.put("sex", String.valueOf(sex));
        String cacheKey = generateCacheKey("getBabyNameList", "", paramMap);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getBabyNameList: get data from cache");
            StkNamingBean ret = GsonUtils.fromJson(cacheData, StkNamingBean.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        BaseApi.handleObservable(lifecycleOwner,
                sInstance.getApiService().getBabyNameList(paramMap),
                new BaseApi.IObserverCallback<StkApiRet<StkNamingBean>>() {
                    @Override
                    public void onResult(boolean isSucceed, String msg, StkApiRet<StkNamingBean> data) {
                        if (c == null) {
                            return;
                        }
                        if (data == null) {
                            c.onResult(isSucceed, msg, null);
                            return;
                        }
                        if (data.data != null) {
                            String str = GsonUtils.toJson(data.data);
                            CacheDiskStaticUtils.put(cacheKey, str);
                        }
                        c.onResult(isSucceed, data.message, data.data);
                    }
                });
    }

    /**
     * Takes no parameters. With a null map the key hashes just the label, so every call shares one
     * cache entry.
     */
    public static void getLuckyDayTypeList(LifecycleOwner lifecycleOwner, IRetCallback<StkLuckyDayTypeTermList> c) {
        String key = generateCacheKey("getLuckyDayTypeList", "", null);
        String cacheData = CacheDiskStaticUtils.getString(key);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getLuckyDayTypeList: get data from cache");
            StkLuckyDayTypeTermList ret = GsonUtils.fromJson(cacheData, StkLuckyDayTypeTermList.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        BaseApi.handleObservable(lifecycleOwner,
                sInstance.getApiService().getLuckyDayTypeList(),
                new BaseApi.IObserverCallback<StkApiRet<StkLuckyDayTypeTermList>>() {
                    @Override
                    public void onResult(boolean isSucceed, String msg, StkApiRet<StkLuckyDayTypeTermList> data) {
                        if (c == null) {
                            return;
                        }
                        if (data == null) {
                            c.onResult(isSucceed, msg, null);
                            return;
                        }
                        if (data.data != null) {
                            String str = GsonUtils.toJson(data.data);
                            CacheDiskStaticUtils.put(key, str);
                        }
                        c.onResult(isSucceed, data.message, data.data);
                    }
                });
    }

    /**
     * Same shape as getLuckyDayTypeList and the same bean type. The separate label gives the term
     * list a separate cache entry.
     */
    public static void getLuckyDayTermList(LifecycleOwner lifecycleOwner, IRetCallback<StkLuckyDayTypeTermList> c) {
        String key = generateCacheKey("getLuckyDayTermList", "", null);
        String cacheData = CacheDiskStaticUtils.getString(key);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getLuckyDayTermList: get data from cache");
            StkLuckyDayTypeTermList ret = GsonUtils.fromJson(cacheData, StkLuckyDayTypeTermList.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        BaseApi.handleObservable(lifecycleOwner,
                sInstance.getApiService().getLuckyDayTermList(),
                new BaseApi.IObserverCallback<StkApiRet<StkLuckyDayTypeTermList>>() {
                    @Override
                    public void onResult(boolean isSucceed, String msg, StkApiRet<StkLuckyDayTypeTermList> data) {
                        if (c == null) {
                            return;
                        }
                        if (data == null) {
                            c.onResult(isSucceed, msg, null);
                            return;
                        }
                        if (data.data != null) {
                            String str = GsonUtils.toJson(data.data);
                            CacheDiskStaticUtils.put(key, str);
                        }
                        c.onResult(isSucceed, data.message, data.data);
                    }
                });
    }

    /**
     * type and term are stored as Integer. The key text is the same as for their string forms,
     * because generateCacheKey appends values through their text.
     */
    public static void getLuckyDayList(LifecycleOwner lifecycleOwner, int type, int term, IRetCallback<StkLuckDayList> c) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("term", term);
        String key = generateCacheKey("getLuckyDayList", "", params);
        String cacheData = CacheDiskStaticUtils.getString(key);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getLuckyDayList: get data from cache");
            StkLuckDayList ret = GsonUtils.fromJson(cacheData, StkLuckDayList.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        BaseApi.handleObservable(lifecycleOwner,
                sInstance.getApiService().getLuckyDayList(params),
                new BaseApi.IObserverCallback<StkApiRet<StkLuckDayList>>() {
                    @Override
                    public void onResult(boolean isSucceed, String msg, StkApiRet<StkLuckDayList> data) {
                        if (c == null) {
                            return;
                        }
                        if (data == null) {
                            c.onResult(isSucceed, msg, null);
                            return;
                        }
                        if (data.data != null) {
                            String str = GsonUtils.toJson(data.data);
                            CacheDiskStaticUtils.put(key, str);
                        }
                        c.onResult(isSucceed, data.message, data.data);
                    }
                });
    }

    /**
     * Caches a bare JSON array of StkValueLabel under a fixed key with no parameters.
     */
    public static void getFortuneOfEightCharactersTimeList(LifecycleOwner lifecycleOwner, IRetCallback<List<StkValueLabel>> c) {
        String key = generateCacheKey("getFortuneOfEightCharactersTimeList", "", null);
        String cacheData = CacheDiskStaticUtils.getString(key);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getFortuneOfEightCharactersTimeList: get data from cache");
            // The anonymous TypeToken subclass keeps the generic element type, so Gson restores
            // StkValueLabel objects rather than untyped maps.
            List<StkValueLabel> ret = GsonUtils.fromJson(cacheData, new TypeToken<List<StkValueLabel>>() {
            }.getType());
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        BaseApi.handleObservable(lifecycleOwner,
                sInstance.getApiService().getFortuneOfEightCharactersTimeList(),
                new BaseApi.IObserverCallback<StkApiRet<List<StkValueLabel>>>() {
                    @Override
                    public void onResult(boolean isSucceed, String msg, StkApiRet<List<StkValueLabel>> data) {
                        if (c == null) {
                            return;
                        }
                        // Stores and reports only when both envelope and payload exist; the
                        // message is the transport msg.
                        if (data != null && data.data != null) {
                            String str = GsonUtils.toJson(data.data);
                            CacheDiskStaticUtils.put(key, str);
                            c.onResult(isSucceed, msg, data.data);
                            return;
                        }
                        c.onResult(isSucceed, msg, null);
                    }
                });
    }

    /**
     * Sends two people's names and birth fields, with suffixes 1 and 2. p1 and p2 must be non-null
     * because their fields are read directly. Swapping the two people changes fullName1 and
     * fullName2, so the swapped pair gets its own cache entry.
     */
    public static void getMarriageOfEightCharacters(LifecycleOwner lifecycleOwner, StkMarryOf8cParam p1,
                                                    StkMarryOf8cParam p2, IRetCallback<StkMarryInfoOf8C> c) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("fullName1", p1.fullName);
        params.put("year1", p1.year);
        params.put("month1", p1.month);
        params.put("day1", p1.day);
        params.put("hour1", p1.hour);

        params.put("fullName2", p2.fullName);
        params.put("year2", p2.year);
        params.put("month2", p2.month);
        params.put("day2", p2.day);
        params.put("hour2", p2.hour);

        String key = generateCacheKey("getMarriageOfEightCharacters", "", params);
        String cacheData = CacheDiskStaticUtils.getString(key);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getMarriageOfEightCharacters: get data from cache");
            StkMarryInfoOf8C ret = GsonUtils.fromJson(cacheData, StkMarryInfoOf8C.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        BaseApi.handleObservable(lifecycleOwner,
                sInstance.getApiService().getMarriageOfEightCharacters(params),
                new BaseApi.IObserverCallback<StkApiRet<StkMarryInfoOf8C>>() {
                    @Override
                    public void onResult(boolean isSucceed, String msg, StkApiRet<StkMarryInfoOf8C> data) {
                        if (c == null) {
                            return;
                        }
                        if (data == null) {
                            c.onResult(isSucceed, msg, null);
                            return;
                        }
                        if (data.data != null) {
                            String str = GsonUtils.toJson(data.data);
                            CacheDiskStaticUtils.put(key, str);
                        }
                        c.onResult(isSucceed, data.message, data.data);
                    }
                });
    }

    /**
     * Looks up a result for a type and birth year and month, all stored as Integer. The request
     * also carries a signature.
     */
    public static void getRetirementAge(LifecycleOwner lifecycleOwner, int type, int birthYear, int birthMonth,
                                        IRetCallback<StkRetirementRet> c) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("birthYear", birthYear);
        params.put("birthMonth", birthMonth);

        String key = generateCacheKey("getRetirementAge", "", params);
        String cacheVal = CacheDiskStaticUtils.getString(key);
        if (!TextUtils.isEmpty(cacheVal)) {
            Log.i(TAG, "getRetirementAge: get data from cache");
            StkRetirementRet ret = GsonUtils.fromJson(cacheVal, StkRetirementRet.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }

        // The signature is added only after the key is built and the cache has missed. The key
        // therefore covers just the three inputs, while the map actually sent also contains
        // "sign".
        params.put("sign", StkResApiSigner.getSign(params));
        BaseApi.handleObservable(lifecycleOwner,
                sInstance.getApiService().getRetirementAge(params),
                new BaseApi.IObserverCallback<StkApiRet<StkRetirementRet>>() {
                    @Override
                    public void onResult(boolean isSucceed, String msg, StkApiRet<StkRetirementRet> data) {
                        if (c == null) {
                            return;
                        }
                        if (data == null) {
                            c.onResult(isSucceed, msg, null);
                            return;
                        }
                        if (data.data != null) {
                            String str = GsonUtils.toJson(data.data);
                            CacheDiskStaticUtils.put(key, str);
                        }
                        c.onResult(isSucceed, data.message, data.data);
                    }
                });
    }

    /**
     * Almanac lookup for one day, with the date parts stored as decimal strings.
     */
    public static void getChnAlmanacData(LifecycleOwner lifecycleOwner, int year, int month, int day,
                                         IRetCallback<StkChnAlmanacData> c) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("year", String.valueOf(year));
        params.put("month", String.valueOf(month));
        params.put("day", String.valueOf(day));
        String key = generateCacheKey("getChnAlmanacData", "", params);
        String cacheVal = CacheDiskStaticUtils.getString(key);
        if (!TextUtils.isEmpty(cacheVal)) {
            Log.i(TAG, "getChnAlmanacData: get data from cache");
            StkChnAlmanacData ret = GsonUtils.fromJson(cacheVal, StkChnAlmanacData.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        BaseApi.handleObservable(lifecycleOwner,
                sInstance.getApiService().getChnAlmanacData(params),
                new BaseApi.IObserverCallback<StkApiRet<StkChnAlmanacData>>() {
                    @Override
                    public void onResult(boolean isSucceed, String msg, StkApiRet<StkChnAlmanacData> data) {
                        if (c == null) {
                            return;
                        }
                        // Stores and reports only when both envelope and payload exist, passing
                        // the transport msg on.
                        if (data != null && data.data != null) {
                            String str = GsonUtils.toJson(data.data);
                            CacheDiskStaticUtils.put(key, str);
                            c.onResult(isSucceed, msg, data.data);
                            return;
                        }
                        c.onResult(isSucceed, msg, null);
                    }
                });
    }

    /**
     * Same as getTagResourceList, but turns each resource's raw extra field into a typed object of
     * class clz. This holds both for cached and for fresh lists, because conversion happens after
     * delegation.
     */
    public static <T> void getTagResourceListWithExtraData(LifecycleOwner lifecycleOwner, @NonNull String tag,
                                                           Map<String, Object> paramMap, boolean useCache,
                                                           Class<T> clz, IRetCallback<List<StkResBeanExtraData<T>>> c) {
        // useCache is handed through, so the raw StkResBean list is what is cached, never the
        // converted one.
        getTagResourceList(lifecycleOwner, tag, paramMap, useCache, new IRetCallback<List<StkResBean>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, @Nullable List<StkResBean> data) {
                // A null list, whether from a failed request or a missing payload, reaches c as
                // null with the incoming flag and message.
                if (data == null) {
                    if (c != null) {
                        c.onResult(isSucceed, msg, null);
                    }
                    return;
                }

                ArrayList<StkResBeanExtraData<T>> list = new ArrayList<>();
                for (StkResBean bean : data) {
                    // Each bean is round-tripped through JSON into the raw StkResBeanExtraData
                    // class, so its extra field holds Gson's generic form instead of a T.
                    StkResBeanExtraData<T> resData = GsonUtils.fromJson(GsonUtils.toJson(bean), StkResBeanExtraData.class);
                    // Serialising that generic extra again and parsing it with clz yields a
                    // properly typed T. With a null extra this parses the JSON text "null".
                    T extra = GsonUtils.fromJson(GsonUtils.toJson(resData.getExtra()), clz);
                    resData.setExtraData(extra);
                    // The raw extra is cleared so that each item holds only the typed copy in
                    // extraData.
                    resData.setExtra(null);
                    list.add(resData);
                }
                if (c != null) {
                    // An empty incoming list gives an empty converted list, not null.
                    c.onResult(isSucceed, msg, list);
                }
            }
        });
    }

    /**
     * Convenience form that always consults the cache first.
     */
    public static void getTagResourceList(LifecycleOwner lifecycleOwner, @NonNull String tag, Map<String, Object> map,
                                          IRetCallback<List<StkResBean>> c) {
        getTagResourceList(lifecycleOwner, tag, map, true, c);
    }

    /**
     * Fetches the resources under a tag. The tag becomes the second key part, so the same map
     * under two tags gives two entries. With useCache false the stored entry is ignored and a
     * request is always sent.
     */
    public static void getTagResourceList(LifecycleOwner lifecycleOwner, @NonNull String tag, Map<String, Object> map,
                                          boolean useCache, IRetCallback<List<StkResBean>> c) {
        String cacheKey = generateCacheKey("getTagResourceList:", tag, map);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        // The cache is read even when useCache is false, but its value is used only when useCache
        // is true.
        if (useCache && !TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getTagResourceList: get data from cache");
            List<StkResBean> ret = GsonUtils.fromJson(cacheData, new TypeToken<List<StkResBean>>() {
            }.getType());
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        IObserverCallback<StkApiRet<List<StkResBean>>> callback = new IObserverCallback<StkApiRet<List<StkResBean>>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<List<StkResBean>> data) {
                // handleResult decides both the cache write and the reported flag, which here is
                // data.code == 0 and not the transport isSucceed.
                handleResult(cacheKey, isSucceed, msg, data, useCache, c);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().getTagResourceList(tag, map), callback);
    }

    /**
     * Convenience form that always consults the cache first.
     */
    public static void getTagResourceSetsList(LifecycleOwner lifecycleOwner, @NonNull String tag, String keyWord,
                                              Map<String, Object> map, IRetCallback<StkResSetBean> c) {
        getTagResourceSetsList(lifecycleOwner, tag, keyWord, map, true, c);
    }

    /**
     * Fetches a resource-set bean for a tag and keyword, caching it for one day when useCache is
     * true.
     */
    public static void getTagResourceSetsList(LifecycleOwner lifecycleOwner, @NonNull String tag, String keyWord,
                                              Map<String, Object> map, boolean useCache, IRetCallback<StkResSetBean> c) {
        // A null keyword becomes "", so the request always carries a "keyword" entry.
        if (keyWord == null) {
            keyWord = "";
        }
        // A null map is replaced with a new one. Otherwise the caller's own map is changed in
        // place and keeps the added "keyword" entry afterwards.
        if (map == null) {
            map = new HashMap<>();
        }
        // A keyword already in the map wins over the parameter. For example, map {keyword=a} with
        // keyWord "b" sends and caches under "a".
        if (!map.containsKey("keyword")) {
            map.put("keyword", keyWord);
        }
        String cacheKey = generateCacheKey("getTagResourceSetsList:", tag, map);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (useCache && !TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getTagResourceSetsList: get data from cache");
            StkResSetBean ret = GsonUtils.fromJson(cacheData, StkResSetBean.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        IObserverCallback<StkApiRet<StkResSetBean>> callback = new IObserverCallback<StkApiRet<StkResSetBean>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<StkResSetBean> data) {
                // A null envelope forwards the transport flag and message; nothing is cached.
                if (data == null) {
                    if (c != null) {
                        c.onResult(isSucceed, msg, null);
                    }
                    return;
                }
                // Any non-null payload is stored for one day (CacheConstants.DAY), independent of
                // whether c is present.
                if (useCache && data.data != null) {
                    String valueJson = GsonUtils.toJson(data.data);
                    CacheDiskStaticUtils.put(cacheKey, valueJson, CacheConstants.DAY);
                }
                if (c != null) {
                    // Success is reported as the server code being 0, not as the transport flag.
                    c.onResult(data.code == 0, data.message, data.data);
                }
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().getTagResourceSetsList(tag, map), callback);
    }

    /**
     * Convenience form that filters by question type with the cache enabled.
     */
    public static void getQuestionList(LifecycleOwner lifecycleOwner, int typeId, Map<String, Object> paramMap,
                                       IRetCallback<List<StkQuesBean>> c) {
        getQuestionList(lifecycleOwner, true, typeId, paramMap, c);
    }

    /**
     * Writes "type_id" into the given map, or into a new one when it is null. A map reused by the
     * caller therefore still carries that type_id in later calls.
     */
    public static void getQuestionList(LifecycleOwner lifecycleOwner, boolean useCache, int typeId, Map<String, Object> paramMap,
                                       IRetCallback<List<StkQuesBean>> c) {
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        paramMap.put("type_id", typeId);
        getQuestionList(lifecycleOwner, useCache, paramMap, c);
    }

    /**
     * Convenience form that always consults the cache first.
     */
    public static void getQuestionTypeList(LifecycleOwner lifecycleOwner, IRetCallback<List<StkQuesTypeList.StkQuesType>> c) {
        getQuestionTypeList(lifecycleOwner, true, c);
    }

    /**
     * Convenience form that filters by keyword with the cache enabled.
     */
    public static void getQuestionList(LifecycleOwner lifecycleOwner, String keyWord, Map<String, Object> paramMap,
                                       IRetCallback<List<StkQuesBean>> c) {
        getQuestionList(lifecycleOwner, true, keyWord, paramMap, c);
    }

    /**
     * Writes "keyword" into the given map, or into a new one, overwriting any keyword already
     * present. A null keyWord is stored as null, and the key text shows it as "null".
     */
    public static void getQuestionList(LifecycleOwner lifecycleOwner, boolean useCache, String keyWord,
                                       Map<String, Object> paramMap, IRetCallback<List<StkQuesBean>> c) {
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        paramMap.put("keyword", keyWord);
        getQuestionList(lifecycleOwner, useCache, paramMap, c);
    }

    /**
     * Common body for all question queries. The whole map, including the type_id or keyword the
     * overloads added, forms the cache key, and entries live for one day when useCache is true.
     */
    public static void getQuestionList(LifecycleOwner lifecycleOwner, boolean useCache, Map<String, Object> paramMap,
                                       IRetCallback<List<StkQuesBean>> c) {
        String cacheKey = generateCacheKey("getQuestionList", "", paramMap);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (useCache && !TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getQuestionList: get data from cache");
            List<StkQuesBean> ret = GsonUtils.fromJson(cacheData, new TypeToken<List<StkQuesBean>>() {
            }.getType());
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        IObserverCallback<StkApiRet<List<StkQuesBean>>> callback = new IObserverCallback<StkApiRet<List<StkQuesBean>>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<List<StkQuesBean>> data) {
                if (c == null) {
                    return;
                }
                // With no envelope or payload it reports null and caches nothing.
                if (data == null || data.data == null) {
                    c.onResult(isSucceed, msg, null);
                    return;
                }
                // Unlike handleResult, an empty list is cached here too, so an empty answer is
                // served from disk for up to a day.
                if (useCache) {
                    String str = GsonUtils.toJson(data.data);
                    CacheDiskStaticUtils.put(cacheKey, str, CacheConstants.DAY);
                }
                c.onResult(isSucceed, msg, data.data);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().getQuestionList(paramMap), callback);
    }

    /**
     * Fetches the question types. The envelope holds a StkQuesTypeList, but only its inner list is
     * cached and reported.
     */
    public static void getQuestionTypeList(LifecycleOwner lifecycleOwner, boolean useCache, IRetCallback<List<StkQuesTypeList.StkQuesType>> c) {
        String cacheKey = generateCacheKey("getQuestionTypeList", "", null);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (useCache && !TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getQuestionTypeList: get data from cache");
            List<StkQuesTypeList.StkQuesType> ret = GsonUtils.fromJson(cacheData, new TypeToken<List<StkQuesTypeList.StkQuesType>>() {
            }.getType());
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }

        IObserverCallback<StkApiRet<StkQuesTypeList>> callback = new IObserverCallback<StkApiRet<StkQuesTypeList>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<StkQuesTypeList> data) {
                if (c == null) {
                    return;
                }
                if (data == null || data.data == null) {
                    c.onResult(isSucceed, msg, null);
                    return;
                }
                if (useCache) {
                    // Only the list is stored, which is why the cache path decodes a bare List of
                    // StkQuesType rather than the wrapper.
                    String str = GsonUtils.toJson(data.data.list);
                    CacheDiskStaticUtils.put(cacheKey, str, CacheConstants.DAY);
                }
                c.onResult(isSucceed, msg, data.data.list);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().getQuestionTypeList(), callback);
    }

    /**
     * Converts a kinship term sent as "text". The key is built from the unsigned map, and "sign"
     * is added only on a cache miss.
     */
    public static void called2Relationship(LifecycleOwner lifecycleOwner, String called, IRetCallback<StkRelationshipBean> c) {
        HashMap<String, Object> paramMap = new HashMap<>(Collections.singletonMap("text", called));
        String cacheKey = generateCacheKey("called2Relationship", "", paramMap);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "called2Relationship: get data from cache");
            StkRelationshipBean ret = GsonUtils.fromJson(cacheData, StkRelationshipBean.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        // Adding the signature after the lookup keeps the key limited to the user's input, while
        // the sent map includes "sign".
        paramMap.put("sign", StkResApiSigner.getSign(paramMap));

        IObserverCallback<StkApiRet<StkRelationshipBean>> callback = new IObserverCallback<StkApiRet<StkRelationshipBean>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<StkRelationshipBean> data) {
                if (c == null) {
                    return;
                }
                if (data == null) {
                    c.onResult(isSucceed, msg, null);
                    return;
                }
                if (data.data != null) {
                    String str = GsonUtils.toJson(data.data);
                    CacheDiskStaticUtils.put(cacheKey, str);
                }
                c.onResult(isSucceed, data.message, data.data);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().called2Relationship(paramMap), callback);
    }

    /**
     * Asks for the term linking A and B. reverse and optimal are forced to 0 or 1: 1 stays 1,
     * while 2 or -1 become 0. Out-of-range flags therefore share the 0 cache entry.
     */
    public static void ACalledB(LifecycleOwner lifecycleOwner, String a, String b, int reverse, int optimal,
                                IRetCallback<StkRelationshipBean> c) {
        reverse = (reverse == 0 || reverse == 1) ? reverse : 0;
        optimal = (optimal == 0 || optimal == 1) ? optimal : 0;
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("A", a);
        paramMap.put("B", b);
        paramMap.put("reverse", reverse);
        paramMap.put("optimal", optimal);
        String cacheKey = generateCacheKey("ACalledB", "", paramMap);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "ACalledB: get data from cache");
            StkRelationshipBean ret = GsonUtils.fromJson(cacheData, StkRelationshipBean.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        // Signed after the key is built, as in the other relationship queries.
        paramMap.put("sign", StkResApiSigner.getSign(paramMap));

        IObserverCallback<StkApiRet<StkRelationshipBean>> callback = new IObserverCallback<StkApiRet<StkRelationshipBean>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<StkRelationshipBean> data) {
                if (c == null) {
                    return;
                }
                if (data == null) {
                    c.onResult(isSucceed, msg, null);
                    return;
                }
                if (data.data != null) {
                    String str = GsonUtils.toJson(data.data);
                    CacheDiskStaticUtils.put(cacheKey, str);
                }
                c.onResult(isSucceed, data.message, data.data);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().ACalledB(paramMap), callback);
    }

    /**
     * Asks for a term for A and B together; optimal is forced to 0 or 1 the same way, so any other
     * value behaves as 0.
     */
    public static void ABTogetherCalled(LifecycleOwner lifecycleOwner, String A, String B, int optimal,
                                        IRetCallback<StkRelationshipBean> c) {
        optimal = (optimal == 0 || optimal == 1) ? optimal : 0;
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("A", A);
        paramMap.put("B", B);
        paramMap.put("optimal", optimal);
        String cacheKey = generateCacheKey("ABTogetherCalled", "", paramMap);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "ABTogetherCalled: get data from cache");
            StkRelationshipBean ret = GsonUtils.fromJson(cacheData, StkRelationshipBean.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        paramMap.put("sign", StkResApiSigner.getSign(paramMap));

        IObserverCallback<StkApiRet<StkRelationshipBean>> callback = new IObserverCallback<StkApiRet<StkRelationshipBean>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<StkRelationshipBean> data) {
                if (c == null) {
                    return;
                }
                if (data == null) {
                    c.onResult(isSucceed, msg, null);
                    return;
                }
                if (data.data != null) {
                    String str = GsonUtils.toJson(data.data);
                    CacheDiskStaticUtils.put(cacheKey, str);
                }
                c.onResult(isSucceed, data.message, data.data);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().ABTogetherCalled(paramMap), callback);
    }

    /**
     * Converts a relationship text to a form of address. sex and reverse are forced to 0 or 1, and
     * mode must be non-null because its name is read. The mode name goes into both the key and the
     * request.
     */
    public static void relationship2Called(LifecycleOwner lifecycleOwner, String relationship, StkRelationshipLocale mode,
                                           int sex, int reverse, IRetCallback<StkRelationshipBean> c) {
        sex = (sex == 0 || sex == 1) ? sex : 0;
        reverse = (reverse == 0 || reverse == 1) ? reverse : 0;
        HashMap<String, Object> paramMap = new HashMap<>(Collections.singletonMap("text", relationship));
        paramMap.put("mode", mode.getName());
        paramMap.put("sex", sex);
        paramMap.put("reverse", reverse);
        String cacheKey = generateCacheKey("relationship2Called", "", paramMap);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "relationship2Called: get data from cache");
            StkRelationshipBean ret = GsonUtils.fromJson(cacheData, StkRelationshipBean.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        // Signed only on a cache miss, so the stored key never depends on the signature.
        paramMap.put("sign", StkResApiSigner.getSign(paramMap));

        IObserverCallback<StkApiRet<StkRelationshipBean>> callback = new IObserverCallback<StkApiRet<StkRelationshipBean>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<StkRelationshipBean> data) {
                if (c == null) {
                    return;
                }
                if (data == null) {
                    c.onResult(isSucceed, msg, null);
                    return;
                }
                if (data.data != null) {
                    String str = GsonUtils.toJson(data.data);
                    CacheDiskStaticUtils.put(cacheKey, str);
                }
                c.onResult(isSucceed, data.message, data.data);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().relationship2Called(paramMap), callback);
    }

    /**
     * Convenience form that always consults the cache first.
     */
    public static void getChildTagAndResource(LifecycleOwner lifecycleOwner, @NonNull String tag, Map<String, Object> params,
                                              IRetCallback<List<StkTagResBean>> c) {
        getChildTagAndResource(lifecycleOwner, tag, params, true, c);
    }

    /**
     * Fetches child tags together with their resources for a tag, cached for one day through
     * handleResult when useCache is true.
     */
    public static void getChildTagAndResource(LifecycleOwner lifecycleOwner, @NonNull String tag, Map<String, Object> params,
                                              boolean useCache, IRetCallback<List<StkTagResBean>> c) {
        // The label with a colon plus the tag keeps this apart from getChildTagList for the same
        // tag and map.
        String cacheKey = generateCacheKey("getChildTagAndResource:", tag, params);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (useCache && !TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getChildTagAndResource: get data from cache");
            List<StkTagResBean> ret = GsonUtils.fromJson(cacheData, new TypeToken<List<StkTagResBean>>() {
            }.getType());
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }

        IObserverCallback<StkApiRet<List<StkTagResBean>>> callback = new IObserverCallback<StkApiRet<List<StkTagResBean>>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<List<StkTagResBean>> data) {
                // Success here comes from the server code; only a non-empty list is stored.
                handleResult(cacheKey, isSucceed, msg, data, useCache, c);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().getChildTagAndResource(tag, params), callback);
    }

    /**
     * Convenience form that always consults the cache first.
     */
    public static void getChildTagList(LifecycleOwner lifecycleOwner, @NonNull String tag, Map<String, Object> params,
                                       IRetCallback<List<StkTagResBean>> c) {
        getChildTagList(lifecycleOwner, tag, params, true, c);
    }

    /**
     * Fetches just the child tags of a tag, using the same caching and reporting rules as
     * getChildTagAndResource under its own label.
     */
    public static void getChildTagList(LifecycleOwner lifecycleOwner, @NonNull String tag, Map<String, Object> params,
                                       boolean useCache, IRetCallback<List<StkTagResBean>> c) {
        String cacheKey = generateCacheKey("getChildTagList:", tag, params);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (useCache && !TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getChildTagList: get data from cache");
            List<StkTagResBean> ret = GsonUtils.fromJson(cacheData, new TypeToken<List<StkTagResBean>>() {
            }.getType());
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }

        IObserverCallback<StkApiRet<List<StkTagResBean>>> callback = new IObserverCallback<StkApiRet<List<StkTagResBean>>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<List<StkTagResBean>> data) {
                handleResult(cacheKey, isSucceed, msg, data, useCache, c);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().getChildTagList(tag, params), callback);
    }

    /**
     * 获取今日穿衣提示
     */
    public static void getChineseAlmanacDressData(LifecycleOwner lifecycleOwner, int year, int month, int day,
                                                  IRetCallback<StkTodayDress> c) {
        // The date parts are stored as Integer, not as strings as in getChnAlmanacData, and the
        // separate label keeps the two caches apart.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("year", year);
        paramMap.put("month", month);
        paramMap.put("day", day);
        String cacheKey = generateCacheKey("getChineseAlmanacDressData", "", paramMap);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getChineseAlmanacDressData: get data from cache");
            StkTodayDress ret = GsonUtils.fromJson(cacheData, StkTodayDress.class);
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }

        IObserverCallback<StkApiRet<StkTodayDress>> callback = new IObserverCallback<StkApiRet<StkTodayDress>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<StkTodayDress> data) {
                if (c == null) {
                    return;
                }
                if (data == null) {
                    c.onResult(isSucceed, msg, null);
                    return;
                }
                // Stores a non-null payload without a lifetime, so one date's result is reused on
                // later calls.
                if (data.data != null) {
                    String str = GsonUtils.toJson(data.data);
                    CacheDiskStaticUtils.put(cacheKey, str);
                }
                c.onResult(isSucceed, data.message, data.data);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().getChineseAlmanacDressData(paramMap), callback);
    }

    /**
     * The year is required, and month and day are optional. A map with only the year hashes
     * differently from one that also has a month, so the broader and the narrower queries get
     * separate entries.
     */
    public static void getChineseAlmanacDayInfo(LifecycleOwner lifecycleOwner, int year, @Nullable Integer month,
                                                @Nullable Integer day, IRetCallback<List<StkDayInfo>> c) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("year", year);
        if (month != null) {
            paramMap.put("month", month);
        }
        if (day != null) {
            paramMap.put("day", day);
        }
        String cacheKey = generateCacheKey("getChineseAlmanacDayInfo", "", paramMap);
        String cacheData = CacheDiskStaticUtils.getString(cacheKey);
        if (!TextUtils.isEmpty(cacheData)) {
            Log.i(TAG, "getChineseAlmanacDayInfo: get data from cache");
            List<StkDayInfo> ret = GsonUtils.fromJson(cacheData, new TypeToken<List<StkDayInfo>>() {
            }.getType());
            if (c != null) {
                c.onResult(true, "Success", ret);
            }
            return;
        }
        // The signature is computed over the same map after the key lookup, so it covers year and
        // whichever optional parts were given.
        paramMap.put("sign", StkResApiSigner.getSign(paramMap));

        IObserverCallback<StkApiRet<List<StkDayInfo>>> callback = new IObserverCallback<StkApiRet<List<StkDayInfo>>>() {
            @Override
            public void onResult(boolean isSucceed, String msg, StkApiRet<List<StkDayInfo>> data) {
                if (c == null) {
                    return;
                }
                if (data == null) {
                    c.onResult(isSucceed, msg, null);
                    return;
                }
                if (data.data != null) {
                    String str = GsonUtils.toJson(data.data);
                    CacheDiskStaticUtils.put(cacheKey, str);
                }
                c.onResult(isSucceed, data.message, data.data);
            }
        };
        BaseApi.handleObservable(lifecycleOwner, sInstance.getApiService().getChineseAlmanacDayInfo(paramMap), callback);
    }

    /**
     * Builds the cache key: the two labels, then each entry as "name=value&", hashed by
     * MD5Utils.strToMd5By32. For example {type="1", indexes="0"} under "getBlessing" gives text
     * like "getBlessingtype=1&indexes=0&" before hashing.
     */
    private static String generateCacheKey(String key1, String key2, Map<String, Object> paramMap) {
        StringBuilder sb = new StringBuilder(key1).append(key2);
        // A null or empty map leaves only the labels, so parameterless endpoints get one fixed key
        // each.
        if (paramMap != null && paramMap.size() > 0) {
            Set<String> keySet = paramMap.keySet();
            // Entries follow the map's own iteration order. Two maps with the same contents but a
            // different order would give different text and so different keys.
            for (String key : keySet) {
                sb.append(key + "=");
                Object v = paramMap.get(key);
                // The value is appended as text, so the Integer 1 and the string "1" give the same
                // key, and a null value appears as "null".
                sb.append(v);
                sb.append("&");
            }
        }
        // Hashing turns the text, which may hold arbitrary user input, into a key to use with
        // CacheDiskStaticUtils.
        return MD5Utils.strToMd5By32(sb.toString());
    }

    /**
     * Returns null instead of a custom OkHttpClient.
     */
    @Override
    public OkHttpClient setClient() {
        return null;
    }

    /**
     * Shared handling for the list endpoints. A null envelope passes the transport isSucceed and
     * msg through. Otherwise success is reported as data.code == 0, not as isSucceed, and the
     * message is the server's. Only a non-empty list is stored, so an empty result is
     * requested again on the next call. With useCache false nothing is written. Storing does not
     * depend on c, so it happens even when c is null.
     */
    private static <T> void handleResult(String cacheKey, boolean isSucceed, String msg, StkApiRet<List<T>> data,
                                         boolean useCache, IRetCallback<List<T>> c) {
        if (data == null) {
            if (c != null) {
                c.onResult(isSucceed, msg, null);
            }
            return;
        }

        if (useCache && data.data != null && data.data.size() > 0) {
            String str = GsonUtils.toJson(data.data);
            CacheDiskStaticUtils.put(cacheKey, str, CacheConstants.DAY);
        }
        if (c != null) {
            c.onResult(data.code == 0, data.message, data.data);
        }
    }

}
