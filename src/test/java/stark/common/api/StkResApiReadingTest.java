package stark.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stark.common.api.ApiTestSupport.call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import resserver.ResServerStandIn;
import stark.common.api.ApiTestSupport.Owner;
import stark.common.api.ApiTestSupport.Result;
import stark.common.base.StkBlessType;
import stark.common.base.StkRelationshipLocale;
import stark.common.base.IRetCallback;
import stark.common.bean.StkBlessBean;
import stark.common.bean.StkChnAlmanacData;
import stark.common.bean.StkDayInfo;
import stark.common.bean.StkInfoOf8C;
import stark.common.bean.StkInfoOfCharMeasure;
import stark.common.bean.StkLuckDayList;
import stark.common.bean.StkLuckyDayTypeTermList;
import stark.common.bean.StkMarryInfoOf8C;
import stark.common.bean.StkMarryOf8cParam;
import stark.common.bean.StkNamingBean;
import stark.common.bean.StkRelationshipBean;
import stark.common.bean.StkRetirementRet;
import stark.common.bean.StkTodayDress;
import stark.common.bean.StkValueLabel;

/**
 * The single-answer readings: eight characters, glyphomancy, blessings, names, lucky days,
 * retirement, almanac and kinship.
 */
@RunWith(RobolectricTestRunner.class)
public class StkResApiReadingTest {

    /**
     * JUnit creates a new instance for each test, so every test starts with its own RESUMED owner.
     */
    private final Owner owner = new Owner();

    @Test
    public void eightCharactersVariantsEachReachTheirOwnEndpoint() {
        // Identical birth data for all five: each must still get its own reading, not a cached one.
        Result<StkInfoOf8C> fortune = call(c -> StkResApi.getFortuneOfEightCharacters(owner, 1990, 5, 20, 8, 1, c));
        assertTrue(fortune.isSucceed);
        assertEquals("fortune 1990-05-20 8h", fortune.data.title);
        assertEquals("year 庚午, hour 辰, element metal, male", fortune.data.content);
        // The lambda's parameter type is written out because, as an argument to assertEquals, the
        // call has no target type from which to infer T; an untyped lambda would make T Object,
        // and the request would not compile.
        assertEquals("fiveElements 1990-05-20 8h",
                call((IRetCallback<StkInfoOf8C> c) -> StkResApi.getFiveElementsOfEightCharacters(owner, 1990, 5, 20, 8, 1, c)).data.title);
        assertEquals("haul 1990-05-20 8h",
                call((IRetCallback<StkInfoOf8C> c) -> StkResApi.getHaulOfEightCharacters(owner, 1990, 5, 20, 8, 1, c)).data.title);
        // Same birth data, but the last flag is 0 instead of 1: the content now ends with female,
        // while the fortune's content ended with male.
        StkInfoOf8C windfall = call((IRetCallback<StkInfoOf8C> c) -> StkResApi.getWindfallOfEightCharacters(owner, 1990, 5, 20, 8, 0, c)).data;
        assertEquals("windfall 1990-05-20 8h", windfall.title);
        assertTrue(windfall.content.endsWith("female"));
        // This reading takes no sex flag, and its content has no sex part.
        StkInfoOf8C zhouyi = call((IRetCallback<StkInfoOf8C> c) -> StkResApi.getZhouyiFortuneTelling(owner, 1990, 5, 20, 8, c)).data;
        assertEquals("zhouyi 1990-05-20 8h", zhouyi.title);
        assertEquals("year 庚午, hour 辰, element metal", zhouyi.content);
    }

    @Test
    public void hourListAndMarriageMatch() {
        List<StkValueLabel> hours = call((IRetCallback<List<StkValueLabel>> c) -> StkResApi.getFortuneOfEightCharactersTimeList(owner, c)).data;
        // Twelve hour slots, the first starting at 23, as its label 23-1 shows.
        assertEquals(12, hours.size());
        assertEquals(23, hours.get(0).value);
        assertEquals("子时 23-1", hours.get(0).label);

        StkMarryOf8cParam p1 = person("张三", 1984);
        StkMarryOf8cParam p2 = person("李四", 1985);
        // 1984 and 1985 come back as 甲子 and 乙丑, a six-harmonies pair scored 90.
        Result<StkMarryInfoOf8C> match = call(c -> StkResApi.getMarriageOfEightCharacters(owner, p1, p2, c));
        assertEquals("张三 (甲子) & 李四 (乙丑): six harmonies", match.data.content);
        assertEquals(90, match.data.score);
        StkMarryOf8cParam p3 = person("王五", 1990);
        // p3 differs from p2 only in name and year (1990), and the score drops to 40.
        assertEquals(40, call((IRetCallback<StkMarryInfoOf8C> c) -> StkResApi.getMarriageOfEightCharacters(owner, p1, p3, c)).data.score);
    }

    /**
     * Only name and year vary; month, day and hour stay 3, 15 and 10 for every person.
     */
    private static StkMarryOf8cParam person(String fullName, int year) {
        StkMarryOf8cParam p = new StkMarryOf8cParam();
        p.fullName = fullName;
        p.year = year;
        p.month = 3;
        p.day = 15;
        p.hour = 10;
        return p;
    }

    @Test
    public void glyphomancyVariants() {
        // The expected lots derive from the character's code point. 福 is U+798F, which is 31119,
        // and both 31119 % 64 and 31119 % 384 equal 15, so both readings name lot 16.
        int sum = "福".codePointAt(0);
        StkInfoOfCharMeasure zhouyi = call((IRetCallback<StkInfoOfCharMeasure> c) -> StkResApi.getGlyphomancyOfZhouyi(owner, "福", c)).data;
        assertEquals("zhouyi lot " + (sum % 64 + 1) + " of 64", zhouyi.content);
        StkInfoOfCharMeasure zhuge = call((IRetCallback<StkInfoOfCharMeasure> c) -> StkResApi.getGlyphomancyOfZhuge(owner, "福", c)).data;
        assertEquals("zhuge lot " + (sum % 384 + 1) + " of 384", zhuge.content);
        StkInfoOfCharMeasure fullName = call((IRetCallback<StkInfoOfCharMeasure> c) -> StkResApi.getGlyphomancyOfFullName(owner, "欧阳", "修", c)).data;
        // Surname and given name are joined into the title, so 欧阳 plus 修 gives the three
        // characters the content reports.
        assertEquals("欧阳修", fullName.title);
        assertTrue(fullName.content.startsWith("name of 3 characters"));
        assertEquals("clash", call((IRetCallback<StkInfoOfCharMeasure> c) -> StkResApi.getGlyphomancyOfTwelveAnimals(owner, "鼠", "马", c)).data.content);
    }

    @Test
    public void blessingTextAndCount() {
        Result<StkBlessBean> blessing = call(c -> StkResApi.getBlessing(owner, StkBlessType.BIRTHDAY, 3, c));
        assertTrue(blessing.isSucceed);
        // The text names both the requested index 3 and the type.
        assertEquals("Blessing 3 for birthday", blessing.data.content);
        // The callback type is Integer, not the StkBlessCount the service declares, so StkResApi
        // hands over a plain number; the count for WEDDING is 30.
        Result<Integer> count = call(c -> StkResApi.getBlessingCounts(owner, StkBlessType.WEDDING, c));
        assertTrue(count.isSucceed);
        assertEquals(Integer.valueOf(30), count.data);
    }

    @Test
    public void babyNamesFollowSurnameAndSex() {
        StkNamingBean boys = call((IRetCallback<StkNamingBean> c) -> StkResApi.getBabyNameList(owner, "李", 1, c)).data;
        assertEquals(Arrays.asList("李浩然", "李子轩", "李宇航"), boys.names);
        // Changing only the sex argument from 1 to 2 changes the list, and the names still begin
        // with the surname 李.
        StkNamingBean girls = call((IRetCallback<StkNamingBean> c) -> StkResApi.getBabyNameList(owner, "李", 2, c)).data;
        assertEquals("李诗涵", girls.names.get(0));
    }

    @Test
    public void luckyDayTypesTermsAndDays() {
        StkLuckyDayTypeTermList types = call((IRetCallback<StkLuckyDayTypeTermList> c) -> StkResApi.getLuckyDayTypeList(owner, c)).data;
        assertEquals("wedding", types.list.get(0).label);
        StkLuckyDayTypeTermList terms = call((IRetCallback<StkLuckyDayTypeTermList> c) -> StkResApi.getLuckyDayTermList(owner, c)).data;
        assertEquals(12, terms.list.get(terms.list.size() - 1).value);

        // Every returned date must have a day of month whose remainder mod 6 is 2, that is 2, 8,
        // 14, 20 or 26, and must fall before one month from today, so the expected set moves with
        // the clock.
        StkLuckDayList days = call((IRetCallback<StkLuckDayList> c) -> StkResApi.getLuckyDayList(owner, 2, 1, c)).data;
        assertTrue(days.list.size() >= 4);
        for (String day : days.list) {
            LocalDate date = LocalDate.parse(day);
            assertEquals(2, date.getDayOfMonth() % 6);
            assertTrue(date.isBefore(LocalDate.now().plusMonths(1)));
        }
    }

    @Test
    public void retirementAgeIsSignedAndComputed() {
        // Born in 1980-07 with a first argument of 3: age 50 is reached in 2030-07, which is 1980
        // + 50 with the birth month kept.
        Result<StkRetirementRet> ret = call(c -> StkResApi.getRetirementAge(owner, 3, 1980, 7, c));
        assertEquals(ResServerStandIn.OK_MESSAGE, ret.msg);
        assertEquals(50, ret.data.age);
        assertEquals("2030-07", ret.data.date);
    }

    @Test
    public void almanacDataDressAndDayInfo() {
        StkChnAlmanacData data = call((IRetCallback<StkChnAlmanacData> c) -> StkResApi.getChnAlmanacData(owner, 2024, 2, 10, c)).data;
        assertEquals("2024-02-10", data.date);
        // 2024 is a 甲辰 year.
        assertEquals("甲辰", data.ganZhiYear);
        StkTodayDress dress = call((IRetCallback<StkTodayDress> c) -> StkResApi.getChineseAlmanacDressData(owner, 2024, 3, 1, c)).data;
        // The colour is not fixed here; only its place in the text beside the date is checked.
        assertEquals("Wear " + dress.color + " on 2024-03-01", dress.content);

        // Month and day are optional and narrow the answer; the signed map must match either way.
        assertEquals(366, call((IRetCallback<List<StkDayInfo>> c) ->
                StkResApi.getChineseAlmanacDayInfo(owner, 2024, null, null, c)).data.size());
        // With both optional parts null, the whole leap year 2024 comes back as 366 days; adding
        // month 2 narrows it to February's 29.
        assertEquals(29, call((IRetCallback<List<StkDayInfo>> c) ->
                StkResApi.getChineseAlmanacDayInfo(owner, 2024, 2, null, c)).data.size());
        List<StkDayInfo> day = call((IRetCallback<List<StkDayInfo>> c) ->
                StkResApi.getChineseAlmanacDayInfo(owner, 2024, 2, 10, c)).data;
        // Giving the day as well leaves one entry, 2024-02-10, which is a Saturday.
        assertEquals(1, day.size());
        assertEquals("Saturday", day.get(0).week);
    }

    @Test
    public void kinshipCalls() {
        StkRelationshipBean relationship = call((IRetCallback<StkRelationshipBean> c) -> StkResApi.called2Relationship(owner, "舅舅", c)).data;
        // One term can match more than one relationship, and those answers come back joined in one
        // string.
        assertEquals("妈妈的哥哥、妈妈的弟弟", relationship.result);
        // The same path with a last flag of 0 gives 奶奶; the next call flips that flag and also
        // switches the mode.
        assertEquals("奶奶", call((IRetCallback<StkRelationshipBean> c) -> StkResApi.relationship2Called(owner, "爸爸的妈妈",
                StkRelationshipLocale.DEFAULT, 1, 0, c)).data.result);
        // Reversed: what my father's mother calls me, a boy.
        assertEquals("孙子", call((IRetCallback<StkRelationshipBean> c) -> StkResApi.relationship2Called(owner, "爸爸的妈妈",
                StkRelationshipLocale.NORTH, 1, 1, c)).data.result);
        // The two trailing flags change the answer for inputs of the same kind, as the next line's
        // 1, 0 shows.
        assertEquals("爷爷", call((IRetCallback<StkRelationshipBean> c) -> StkResApi.ACalledB(owner, "爸爸", "爸爸", 0, 1, c)).data.result);
        assertEquals("妈妈的爸爸", call((IRetCallback<StkRelationshipBean> c) -> StkResApi.ACalledB(owner, "爸爸", "妈妈", 1, 0, c)).data.result);
        assertEquals("父母", call((IRetCallback<StkRelationshipBean> c) -> StkResApi.ABTogetherCalled(owner, "妈妈", "爸爸", 1, c)).data.result);
    }
}
