/*
 * Stand-in for the resource server that StkResApi calls, which can't be had here. It is a small
 * HTTP server on 127.0.0.1 that answers every path of StkResApiService with the StkApiRet envelope,
 * each answer built from the request's own values. It knows a few kinship terms, blessing types,
 * question types and lucky-day types, and makes up a fixed number of resources per tag. The signed
 * calls are checked with StkResApiSigner. A missing value, a bad sign or an unknown term gets a
 * non-zero code, a message and no data.
 */
package resserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stark.common.api.StkApiRet;
import stark.common.api.StkResApiSigner;
import stark.common.base.StkBlessType;
import stark.common.base.StkRelationshipLocale;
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

public final class ResServerStandIn {

    /** The message of every answer with code 0. */
    public static final String OK_MESSAGE = "Found";
    /** How many resources, resource sets and child tags each tag has. */
    public static final int ITEMS_PER_TAG = 25;

    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String ANIMALS = "鼠牛虎兔龙蛇马羊猴鸡狗猪";
    private static final String[] ELEMENTS = {"wood", "fire", "earth", "metal", "water"};
    private static final String[] COLORS = {"green", "red", "yellow", "white", "black"};
    private static final String[] LUCKY_DAY_TYPES = {"wedding", "moving house", "opening a shop", "travel"};
    private static final String[] QUESTION_TYPES = {"riddle", "idiom", "history"};
    private static final String[] BOY_NAMES = {"浩然", "子轩", "宇航"};
    private static final String[] GIRL_NAMES = {"诗涵", "梓萱", "雨桐"};
    private static final String[] KIN_WORDS = {"爸爸", "妈妈", "哥哥", "弟弟", "姐姐", "妹妹", "老公", "老婆", "儿子", "女儿"};
    private static final String[] KIN_CODES = {"f", "m", "ob", "lb", "os", "ls", "h", "w", "s", "d"};
    /** Names of two-step chains; other chains are named by their steps joined with 的. */
    private static final Map<String, String> CHAIN_NAMES = new HashMap<>();
    /** Names of two single-step relatives together, such as 父母. */
    private static final Map<String, String> PAIR_NAMES = new HashMap<>();

    static {
        String[][] names = {{"f,f", "爷爷"}, {"f,m", "奶奶"}, {"m,f", "外公"}, {"m,m", "外婆"}, {"f,ob", "伯父"},
                {"f,lb", "叔叔"}, {"m,ob", "舅舅"}, {"m,lb", "舅舅"}, {"f,os", "姑妈"}, {"f,ls", "姑妈"},
                {"m,os", "姨妈"}, {"m,ls", "姨妈"}, {"s,s", "孙子"}, {"s,d", "孙女"}, {"d,s", "外孙"},
                {"d,d", "外孙女"}, {"h,f", "公公"}, {"h,m", "婆婆"}, {"w,f", "岳父"}, {"w,m", "岳母"}};
        for (String[] name : names) {
            CHAIN_NAMES.put(name[0], name[1]);
        }
        String[][] pairs = {{"f", "m", "父母"}, {"h", "w", "夫妻"}, {"s", "d", "子女"}, {"ob", "lb", "兄弟"},
                {"os", "ls", "姐妹"}};
        for (String[] pair : pairs) {
            PAIR_NAMES.put(pair[0] + "+" + pair[1], pair[2]);
            PAIR_NAMES.put(pair[1] + "+" + pair[0], pair[2]);
        }
    }

    private final HttpServer server;
    private final Gson gson = new Gson();

    private ResServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static ResServerStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ResServerStandIn standIn = new ResServerStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A request that the server refuses, with the envelope's code and message. */
    private static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        StkApiRet<Object> ret = new StkApiRet<>();
        try {
            String[] path = exchange.getRequestURI().getRawPath().split("/", -1);
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            }
            ret.data = answer(path, query(exchange.getRequestURI().getRawQuery()));
            ret.message = OK_MESSAGE;
        } catch (Refused e) {
            ret.code = e.code;
            ret.message = e.getMessage();
        }
        byte[] body = gson.toJson(ret).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(ret.code == 404 ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private Object answer(String[] path, Map<String, String> q) {
        // path is "", "api", then the endpoint's parts.
        String group = path.length > 2 ? path[2] : "";
        String name = path.length > 3 ? path[3] : "";
        switch (group) {
            case "eightChar":
                return name.equals("timeList") ? hourList() : name.equals("marriage") ? marriage(q)
                        : eightCharacters(name, q);
            case "glyphomancy":
                return glyphomancy(name, q);
            case "blessing":
                return blessing(name, q);
            case "naming":
                return babyNames(q);
            case "luckyDay":
                return luckyDay(name, q);
            case "retirement":
                checkSign(q);
                return retirementAge(q);
            case "almanac":
                return almanac(name, q);
            case "tag":
                return tag(name, path.length > 4 ? path[4] : "", q);
            case "question":
                return question(name, q);
            case "relationship":
                checkSign(q);
                return relationship(name, q);
            default:
                throw new Refused(404, "No such path");
        }
    }

    private static String need(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refused(1, "Missing parameter: " + name);
        }
        return value;
    }

    private static int needInt(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(need(q, name));
        } catch (NumberFormatException e) {
            throw new Refused(1, "Not a number: " + name);
        }
    }

    private static void checkSign(Map<String, String> q) {
        Map<String, Object> signed = new HashMap<>(q);
        Object sign = signed.remove("sign");
        if (sign == null || !sign.equals(StkResApiSigner.getSign(signed))) {
            throw new Refused(2, "Bad sign");
        }
    }

    private static String ganZhi(int year) {
        int n = Math.floorMod(year - 4, 60);
        return "" + STEMS.charAt(n % 10) + BRANCHES.charAt(n % 12);
    }

    private static LocalDate date(int year, int month, int day) {
        try {
            return LocalDate.of(year, month, day);
        } catch (DateTimeException e) {
            throw new Refused(1, "Bad date");
        }
    }

    private static StkInfoOf8C eightCharacters(String kind, Map<String, String> q) {
        LocalDate birth = date(needInt(q, "year"), needInt(q, "month"), needInt(q, "day"));
        int hour = needInt(q, "hour");
        StkInfoOf8C info = new StkInfoOf8C();
        info.title = kind + " " + birth + " " + hour + "h";
        String yearPillar = ganZhi(birth.getYear());
        info.content = "year " + yearPillar + ", hour " + BRANCHES.charAt((hour + 1) / 2 % 12)
                + ", element " + ELEMENTS[STEMS.indexOf(yearPillar.charAt(0)) / 2];
        if (!kind.equals("zhouyi")) {
            info.content += ", " + (needInt(q, "sex") == 1 ? "male" : "female");
        }
        return info;
    }

    /** The twelve two-hour periods of a day, by the hour each starts at. */
    private static List<StkValueLabel> hourList() {
        List<StkValueLabel> list = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            StkValueLabel item = new StkValueLabel();
            item.value = (23 + 2 * i) % 24;
            item.label = BRANCHES.charAt(i) + "时 " + item.value + "-" + (item.value + 2) % 24;
            list.add(item);
        }
        return list;
    }

    /** How two zodiac animals, by their index in ANIMALS, get along. */
    private static String animalMatch(int a1, int a2) {
        return (a1 + a2) % 12 == 1 ? "six harmonies" : Math.abs(a1 - a2) == 6 ? "clash" : "neutral";
    }

    private static StkMarryInfoOf8C marriage(Map<String, String> q) {
        String[] names = new String[2];
        int[] animals = new int[2];
        for (int i = 0; i < 2; i++) {
            names[i] = need(q, "fullName" + (i + 1));
            LocalDate birth = date(needInt(q, "year" + (i + 1)), needInt(q, "month" + (i + 1)), needInt(q, "day" + (i + 1)));
            needInt(q, "hour" + (i + 1));
            names[i] += " (" + ganZhi(birth.getYear()) + ")";
            animals[i] = Math.floorMod(birth.getYear() - 4, 12);
        }
        StkMarryInfoOf8C info = new StkMarryInfoOf8C();
        String match = animalMatch(animals[0], animals[1]);
        info.score = match.equals("six harmonies") ? 90 : match.equals("clash") ? 40 : 70;
        info.content = names[0] + " & " + names[1] + ": " + match;
        return info;
    }

    private static StkInfoOfCharMeasure glyphomancy(String kind, Map<String, String> q) {
        StkInfoOfCharMeasure info = new StkInfoOfCharMeasure();
        if (kind.equals("fullName")) {
            info.title = need(q, "surname") + need(q, "name");
            info.content = "name of " + info.title.codePointCount(0, info.title.length()) + " characters, lot "
                    + (info.title.codePoints().sum() % 81 + 1);
        } else if (kind.equals("twelveAnimals")) {
            int a1 = ANIMALS.indexOf(need(q, "animal1"));
            int a2 = ANIMALS.indexOf(need(q, "animal2"));
            if (a1 < 0 || a2 < 0) {
                throw new Refused(3, "Unknown animal");
            }
            info.title = q.get("animal1") + q.get("animal2");
            info.content = animalMatch(a1, a2);
        } else {
            String words = need(q, "words");
            int lots = kind.equals("zhuge") ? 384 : 64;
            info.title = words;
            info.content = kind + " lot " + (words.codePoints().sum() % lots + 1) + " of " + lots;
        }
        return info;
    }

    private static StkBlessType blessType(Map<String, String> q) {
        int value = needInt(q, "type");
        for (StkBlessType type : StkBlessType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new Refused(3, "Unknown blessing type");
    }

    private static Object blessing(String kind, Map<String, String> q) {
        StkBlessType type = blessType(q);
        if (kind.equals("count")) {
            StkBlessCount count = new StkBlessCount();
            count.total = type.getValue() * 10;
            return count;
        }
        StkBlessBean bean = new StkBlessBean();
        bean.content = "Blessing " + needInt(q, "indexes") + " for " + type.name().toLowerCase(Locale.ROOT);
        return bean;
    }

    private static StkNamingBean babyNames(Map<String, String> q) {
        String surname = need(q, "surname");
        StkNamingBean bean = new StkNamingBean();
        bean.names = new ArrayList<>();
        for (String given : needInt(q, "sex") == 1 ? BOY_NAMES : GIRL_NAMES) {
            bean.names.add(surname + given);
        }
        return bean;
    }

    private static List<StkValueLabel> valueLabels(String... labels) {
        List<StkValueLabel> list = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            StkValueLabel item = new StkValueLabel();
            item.value = i + 1;
            item.label = labels[i];
            list.add(item);
        }
        return list;
    }

    private static Object luckyDay(String kind, Map<String, String> q) {
        if (kind.equals("list")) {
            // The days of the next `term` months whose day of month is congruent to type modulo 6.
            int type = needInt(q, "type");
            int term = needInt(q, "term");
            StkLuckDayList days = new StkLuckDayList();
            days.list = new ArrayList<>();
            LocalDate end = LocalDate.now().plusMonths(term);
            for (LocalDate d = LocalDate.now(); d.isBefore(end); d = d.plusDays(1)) {
                if (d.getDayOfMonth() % 6 == type % 6) {
                    days.list.add(d.toString());
                }
            }
            return days;
        }
        StkLuckyDayTypeTermList list = new StkLuckyDayTypeTermList();
        list.list = kind.equals("types") ? valueLabels(LUCKY_DAY_TYPES)
                : valueLabels("1 month", "2 months", "3 months", "6 months", "12 months");
        if (kind.equals("terms")) {
            int[] months = {1, 2, 3, 6, 12};
            for (int i = 0; i < months.length; i++) {
                list.list.get(i).value = months[i];
            }
        }
        return list;
    }

    private static StkRetirementRet retirementAge(Map<String, String> q) {
        int type = needInt(q, "type");
        if (type < 1 || type > 3) {
            throw new Refused(3, "Unknown type");
        }
        int birthMonth = needInt(q, "birthMonth");
        StkRetirementRet ret = new StkRetirementRet();
        // Type 1 is men, type 2 women in managing posts, type 3 other women.
        ret.age = type == 1 ? 60 : type == 2 ? 55 : 50;
        ret.date = String.format(Locale.ROOT, "%04d-%02d", needInt(q, "birthYear") + ret.age, birthMonth);
        return ret;
    }

    private static Object almanac(String kind, Map<String, String> q) {
        int year = needInt(q, "year");
        if (kind.equals("dayInfo")) {
            checkSign(q);
            LocalDate first = date(year, q.containsKey("month") ? needInt(q, "month") : 1,
                    q.containsKey("day") ? needInt(q, "day") : 1);
            LocalDate end = q.containsKey("day") ? first.plusDays(1)
                    : q.containsKey("month") ? first.plusMonths(1) : first.plusYears(1);
            List<StkDayInfo> days = new ArrayList<>();
            for (LocalDate d = first; d.isBefore(end); d = d.plusDays(1)) {
                StkDayInfo info = new StkDayInfo();
                info.date = d.toString();
                info.week = d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
                days.add(info);
            }
            return days;
        }
        LocalDate day = date(year, needInt(q, "month"), needInt(q, "day"));
        if (kind.equals("dress")) {
            StkTodayDress dress = new StkTodayDress();
            dress.color = COLORS[(int) Math.floorMod(day.toEpochDay(), 5L)];
            dress.content = "Wear " + dress.color + " on " + day;
            return dress;
        }
        StkChnAlmanacData data = new StkChnAlmanacData();
        data.date = day.toString();
        data.ganZhiYear = ganZhi(year);
        return data;
    }

    /** The page of items, 1-based, with page 1 and 10 items when not given. */
    private static <T> List<T> page(List<T> items, Map<String, String> q) {
        int page = q.containsKey("page") ? needInt(q, "page") : 1;
        int pageSize = q.containsKey("pageSize") ? needInt(q, "pageSize") : 10;
        int from = Math.max(0, (page - 1) * pageSize);
        return new ArrayList<>(items.subList(Math.min(from, items.size()), Math.min(from + pageSize, items.size())));
    }

    private static List<StkResBean> resources(String tag, String kind) {
        List<StkResBean> list = new ArrayList<>();
        for (int i = 1; i <= ITEMS_PER_TAG; i++) {
            StkResBean bean = new StkResBean();
            bean.name = tag + " " + kind + " " + i;
            bean.url = "res/" + tag + "/" + kind + "/" + i;
            JsonObject extra = new JsonObject();
            extra.addProperty("tag", tag);
            extra.addProperty("index", i);
            bean.setExtra(extra);
            list.add(bean);
        }
        return list;
    }

    private static Object tag(String tag, String kind, Map<String, String> q) {
        if (tag.isEmpty()) {
            throw new Refused(1, "Missing parameter: tag");
        }
        switch (kind) {
            case "resources":
                return page(resources(tag, "resource"), q);
            case "sets": {
                List<StkResBean> sets = new ArrayList<>();
                for (StkResBean set : resources(tag, "set")) {
                    if (set.name.contains(q.getOrDefault("keyword", ""))) {
                        sets.add(set);
                    }
                }
                StkResSetBean bean = new StkResSetBean();
                bean.total = sets.size();
                bean.list = page(sets, q);
                return bean;
            }
            case "children":
            case "childrenWithResources": {
                List<StkTagResBean> children = new ArrayList<>();
                for (int i = 1; i <= ITEMS_PER_TAG; i++) {
                    StkTagResBean child = new StkTagResBean();
                    child.name = tag + "/" + i;
                    if (kind.equals("childrenWithResources")) {
                        child.list = resources(child.name, "resource").subList(0, 3);
                    }
                    children.add(child);
                }
                return page(children, q);
            }
            default:
                throw new Refused(404, "No such path");
        }
    }

    private static Object question(String kind, Map<String, String> q) {
        if (kind.equals("types")) {
            StkQuesTypeList types = new StkQuesTypeList();
            types.list = new ArrayList<>();
            for (int i = 0; i < QUESTION_TYPES.length; i++) {
                StkQuesTypeList.StkQuesType type = new StkQuesTypeList.StkQuesType();
                type.id = i + 1;
                type.name = QUESTION_TYPES[i];
                types.list.add(type);
            }
            return types;
        }
        String keyword = q.get("keyword");
        String typeId = q.get("type_id");
        if ((keyword == null || keyword.isEmpty()) && (typeId == null || typeId.isEmpty())) {
            throw new Refused(1, "Missing parameter: type_id or keyword");
        }
        List<StkQuesBean> found = new ArrayList<>();
        for (int type = 1; type <= QUESTION_TYPES.length; type++) {
            for (int i = 1; i <= ITEMS_PER_TAG; i++) {
                StkQuesBean bean = new StkQuesBean();
                bean.question = QUESTION_TYPES[type - 1] + " question " + i;
                bean.answer = QUESTION_TYPES[type - 1] + " answer " + i;
                if ((typeId == null || typeId.equals(String.valueOf(type)))
                        && (keyword == null || bean.question.contains(keyword))) {
                    found.add(bean);
                }
            }
        }
        return page(found, q);
    }

    /** The kinship steps of a relationship such as 爸爸的妈妈: f, m. */
    private static List<String> chain(String term) {
        List<String> steps = new ArrayList<>();
        for (String word : term.split("的")) {
            int i = Arrays.asList(KIN_WORDS).indexOf(word);
            if (i < 0) {
                throw new Refused(3, "Unknown kinship term: " + word);
            }
            steps.add(KIN_CODES[i]);
        }
        return steps;
    }

    private static String called(List<String> steps, boolean optimal) {
        String name = CHAIN_NAMES.get(String.join(",", steps));
        if (optimal && name != null) {
            return name;
        }
        List<String> words = new ArrayList<>();
        for (String step : steps) {
            words.add(KIN_WORDS[Arrays.asList(KIN_CODES).indexOf(step)]);
        }
        return String.join("的", words);
    }

    /** The steps back from the chain's last person to me, who has the given sex (1 male). */
    private static List<String> reverse(List<String> steps, boolean male) {
        List<String> back = new ArrayList<>();
        for (String step : steps) {
            // Going back over a step leads to the person it started from, whose sex is known.
            String[] inverse;
            switch (step) {
                case "f": case "m": inverse = new String[]{"s", "d"}; break;
                case "s": case "d": inverse = new String[]{"f", "m"}; break;
                case "ob": case "os": inverse = new String[]{"lb", "ls"}; break;
                case "lb": case "ls": inverse = new String[]{"ob", "os"}; break;
                default: inverse = new String[]{"h", "w"};
            }
            back.add(0, inverse[male ? 0 : 1]);
            male = Arrays.asList("f", "ob", "lb", "h", "s").contains(step);
        }
        return back;
    }

    private static StkRelationshipBean relationship(String kind, Map<String, String> q) {
        StkRelationshipBean bean = new StkRelationshipBean();
        switch (kind) {
            case "called2Relationship": {
                // The relationships that a title such as 奶奶 names, as steps joined with 的.
                String text = need(q, "text");
                List<String> found = new ArrayList<>();
                if (Arrays.asList(KIN_WORDS).contains(text)) {
                    found.add(text);
                }
                for (Map.Entry<String, String> entry : CHAIN_NAMES.entrySet()) {
                    if (entry.getValue().equals(text)) {
                        found.add(called(Arrays.asList(entry.getKey().split(",")), false));
                    }
                }
                if (found.isEmpty()) {
                    throw new Refused(3, "Unknown title: " + text);
                }
                Collections.sort(found);
                bean.result = String.join("、", found);
                break;
            }
            case "relationship2Called": {
                String mode = need(q, "mode");
                if (Arrays.stream(StkRelationshipLocale.values()).noneMatch(l -> l.getName().equals(mode))) {
                    throw new Refused(3, "Unknown mode");
                }
                List<String> steps = chain(need(q, "text"));
                if (needInt(q, "reverse") == 1) {
                    steps = reverse(steps, needInt(q, "sex") == 1);
                }
                bean.result = called(steps, true);
                break;
            }
            case "ACalledB": {
                // What I call A's B, or with reverse B's A.
                boolean reverse = needInt(q, "reverse") == 1;
                List<String> steps = chain(need(q, reverse ? "B" : "A"));
                steps.addAll(chain(need(q, reverse ? "A" : "B")));
                bean.result = called(steps, needInt(q, "optimal") == 1);
                break;
            }
            case "ABTogetherCalled": {
                List<String> a = chain(need(q, "A"));
                List<String> b = chain(need(q, "B"));
                String together = PAIR_NAMES.get(String.join(",", a) + "+" + String.join(",", b));
                bean.result = needInt(q, "optimal") == 1 && together != null ? together
                        : called(a, true) + "和" + called(b, true);
                break;
            }
            default:
                throw new Refused(404, "No such path");
        }
        return bean;
    }
}
