/*
 * Stand-in backend (see BackendServer): stores, menus, store search and news, the waiting list
 * (lineups) and reservations of the app's backend.
 */
package io.dalvimex.snappy.standin;

import static io.dalvimex.snappy.standin.BackendServer.GSON;
import static io.dalvimex.snappy.standin.BackendServer.arr;
import static io.dalvimex.snappy.standin.BackendServer.arrIn;
import static io.dalvimex.snappy.standin.BackendServer.digits;
import static io.dalvimex.snappy.standin.BackendServer.error;
import static io.dalvimex.snappy.standin.BackendServer.localize;
import static io.dalvimex.snappy.standin.BackendServer.num;
import static io.dalvimex.snappy.standin.BackendServer.str;
import static io.dalvimex.snappy.standin.BackendServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.dalvimex.snappy.standin.BackendServer.Call;
import io.dalvimex.snappy.standin.BackendServer.Reply;
import io.dalvimex.snappy.standin.BackendServer.Store;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class StoreApi {

    /** Times as the app writes them: yyyy-MM-dd'T'HH:mm:ssZ (ISO with or without the colon also read). */
    static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final DateTimeFormatter READ_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");

    private final BackendServer s;
    private final OrderApi orders;

    StoreApi(BackendServer s, OrderApi orders) {
        this.s = s;
        this.orders = orders;
        s.route("GET", "/v1/rt/store/{storeId}", c -> storeJson(c.store(c.var(0)), c));
        s.route("GET", "/v1/menu/{storeId}/{code}", c -> localize(menu(c), c.lang()));
        s.route("GET", "/v1/menu/{storeId}/{code}/ischanged", this::menuChanged);
        s.route("GET", "/v1/rt/store/query", this::itemSearch);
        s.route("GET", "/v1/rt/store/searchhints", this::searchHints);
        s.route("POST", "/v1/cp/store/search", this::search);
        s.route("GET", "/v1/rt/store/news", this::news);
        s.route("GET", "/v1/cp/store/group/{groupId}", this::group);
        s.route("GET", "/v1/cp/store/ratingtypes", c -> c.store().seed.get("ratingTypes"));
        s.route("GET", "/v1/cp/store/guest_tags", c -> c.store().list("guestTags"));
        s.route("GET", "/v1/rt/store/dynamicinfo", this::dynamicInfo);
        s.route("POST", "/v1/waitinglist", this::joinLine);
        s.route("DELETE", "/v1/waitinglist", this::leaveLine);
        s.route("POST", "/v1/waitinglist/join", this::joinByCode);
        s.route("GET", "/v1/cp/lineup", this::myLineups);
        s.route("GET", "/v1/reservation/timeslots", this::timeSlots);
        s.route("POST", "/v1/reservation", this::reserve);
        s.route("POST", "/v1/cp/reservation/update", this::updateReservation);
        s.route("DELETE", "/v1/reservation", this::cancelReservation);
        s.route("GET", "/v1/cp/reservation", this::myReservations);
    }

    // ---------------------------------------------------------------------------------------
    // Stores and menus

    /** StoreREST in the caller's language, with the coupons the caller can see. */
    private JsonObject storeJson(Store st, Call c) {
        JsonObject out = localize(st.data, c.lang());
        out.add("coupons", orders.userCoupons(st, c.user(), c.lang()));
        return out;
    }

    private JsonObject menu(Call c) {
        JsonObject menu = c.store(c.var(0)).menus.get(c.var(1));
        if (menu == null) throw error(404, "MNU_ERR_0404", "Menu not found");
        return menu;
    }

    /** 200 when the menu changed after lastUpdateDate, else 204. */
    private Object menuChanged(Call c) {
        long since;
        try {
            since = Long.parseLong(c.q("lastUpdateDate"));
        } catch (RuntimeException e) {
            throw error(400, "MNU_ERR_0400", "lastUpdateDate must be a time in milliseconds");
        }
        return new Reply(menu(c).get("lastUpdateDate").getAsLong() > since ? 200 : 204, null);
    }

    /** Fills in what the app iterates (never null) and turns the seed's price shorthands into charges. */
    static void normalizeMenu(JsonObject menu, String storeId) {
        arrIn(menu, "images");
        for (JsonElement g : arrIn(menu, "menuGroups")) normalizeGroup(g.getAsJsonObject(), storeId);
        for (String key : new String[]{"promotions", "coupons"}) {
            if (!menu.has(key)) menu.add(key, new JsonObject());
            JsonObject group = menu.getAsJsonObject(key);
            if (!group.has("code")) group.addProperty("code", key);
            normalizeGroup(group, storeId);
        }
    }

    private static void normalizeGroup(JsonObject group, String storeId) {
        if (!group.has("images")) group.add("images", images(null, "/images/menu/" + storeId + "/group-" + str(group, "code") + ".png"));
        if (!group.has("displayView")) group.addProperty("displayView", "CARD");
        for (JsonElement i : arrIn(group, "menuItems")) {
            JsonObject item = i.getAsJsonObject();
            JsonArray charges = arrIn(item, "charges");
            if (item.has("price")) charges.add(charge(num(item, "price", 0), false, false));
            if (item.has("memberPrice")) charges.add(charge(num(item, "memberPrice", 0), false, true));
            if (item.has("promoPrice")) {
                JsonObject promo = charge(num(item, "promoPrice", 0), true, false);
                promo.add("validDayTime", GSON.toJsonTree(java.util.Map.of(
                        "days", List.of("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"),
                        "hours", List.of(0, 23))));
                charges.add(promo);
            }
            item.remove("price");
            item.remove("memberPrice");
            item.remove("promoPrice");
            if (!item.has("saleType")) item.addProperty("saleType", "ALL");
            if (!item.has("images")) {
                JsonObject images = new JsonObject();
                images.add("MAIN", images(null, "/images/menu/" + storeId + "/" + str(item, "code") + ".png"));
                item.add("images", images);
            }
            if (!item.has("attributes")) item.add("attributes", new JsonObject());
            for (JsonElement a : arrIn(item.getAsJsonObject("attributes"), "Configurable")) {
                for (JsonElement v : arrIn(a.getAsJsonObject(), "values")) {
                    JsonObject value = v.getAsJsonObject();
                    JsonArray valueCharges = arrIn(value, "charges");
                    if (value.has("price")) valueCharges.add(charge(num(value, "price", 0), false, false));
                    value.remove("price");
                }
            }
            arrIn(item, "relations");
            arrIn(item, "groupingTags");
        }
    }

    private static JsonObject charge(double price, boolean promotional, boolean forMembership) {
        JsonObject c = new JsonObject();
        c.addProperty("promotional", promotional);
        c.addProperty("price", price);
        c.addProperty("forMembership", forMembership);
        return c;
    }

    private static JsonArray images(JsonArray list, String url) {
        JsonArray out = list == null ? new JsonArray() : list;
        JsonObject image = new JsonObject();
        image.addProperty("url", url);
        out.add(image);
        return out;
    }

    /** Codes of the store's items whose name or description holds the query. */
    private Object itemSearch(Call c) {
        String id = c.q("storeId");
        Store st = c.store(id == null || id.isEmpty() ? c.storeId() : id);
        String query = String.valueOf(c.q("queryString")).trim().toLowerCase(Locale.ROOT);
        int max = c.qInt("maxRecords", 20);
        Set<String> codes = new LinkedHashSet<>();
        if (query.isEmpty()) return codes;
        for (JsonObject group : st.itemGroups(false)) {
            for (JsonElement i : group.getAsJsonArray("menuItems")) {
                JsonObject item = i.getAsJsonObject();
                String haystack = (text(item.get("name"), c.lang()) + " " + text(item.get("description"), c.lang())).toLowerCase(Locale.ROOT);
                if (codes.size() < max && haystack.contains(query)) codes.add(str(item, "code"));
            }
        }
        return codes;
    }

    /** Store and dish names holding the query, those starting with it first. */
    private Object searchHints(Call c) {
        String query = String.valueOf(c.q("queryString")).trim().toLowerCase(Locale.ROOT);
        int topK = c.qInt("topK", 10);
        Set<String> names = new LinkedHashSet<>();
        for (Store st : s.stores.values()) {
            names.add(st.name());
            for (JsonObject group : st.itemGroups(false)) {
                for (JsonElement i : group.getAsJsonArray("menuItems")) names.add(text(i.getAsJsonObject().get("name"), c.lang()));
            }
        }
        List<String> hits = new ArrayList<>();
        for (String n : names) if (!query.isEmpty() && n.toLowerCase(Locale.ROOT).contains(query)) hits.add(n);
        hits.sort(Comparator.comparing((String n) -> !n.toLowerCase(Locale.ROOT).startsWith(query)).thenComparing(n -> n));
        return hits.subList(0, Math.min(topK, hits.size()));
    }

    /** StoreSearch: text, feature filters, group, distance order; from/to are 1-based and inclusive. */
    private Object search(Call c) {
        JsonObject body = c.json();
        String query = str(body, "queryString", "").trim().toLowerCase(Locale.ROOT);
        String group = str(body, "whiteLabelGroupId", "");
        JsonObject filter = body.get("filter") != null && body.get("filter").isJsonObject() ? body.getAsJsonObject("filter") : null;
        JsonObject at = body.get("coordinate") != null && body.get("coordinate").isJsonObject() ? body.getAsJsonObject("coordinate") : null;
        List<Store> hits = new ArrayList<>();
        for (Store st : s.stores.values()) {
            if (!group.isEmpty() && !group.equals(st.groupId())) continue;
            String haystack = (st.name() + " " + str(st.data, "address", "")).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String word : query.split("\\s+")) match &= haystack.contains(word);
            if (filter != null) {
                for (Map.Entry<String, JsonElement> f : filter.entrySet()) {
                    if (f.getValue().getAsBoolean()) match &= f.getKey().equals("inAppPaySupported") ? inAppPay(st) : st.feature(f.getKey());
                }
            }
            if (match) hits.add(st);
        }
        if (at != null) {
            double lat = num(at, "latitude", 0), lng = num(at, "longitude", 0);
            hits.sort(Comparator.comparingDouble(st -> distanceKm(st, lat, lng)));
        } else {
            hits.sort(Comparator.comparing(Store::name));
        }
        int from = Math.max(1, (int) num(body, "from", 1));
        int to = Math.min(hits.size(), (int) num(body, "to", from + 9));
        JsonArray page = new JsonArray();
        for (int i = from - 1; i < to; i++) page.add(storeJson(hits.get(i), c));
        return Reply.json(page).header("Response-Size", hits.size());
    }

    private static boolean inAppPay(Store st) {
        JsonObject pay = st.data.getAsJsonObject("settings").getAsJsonObject("orderSettings").getAsJsonObject("paymentSettings");
        for (Map.Entry<String, JsonElement> e : pay.entrySet()) {
            for (JsonElement type : e.getValue().getAsJsonArray()) {
                if (List.of("ONLINE", "APPLEPAY", "WECHAT", "GOOGLE").contains(type.getAsString())) return true;
            }
        }
        return false;
    }

    static double distanceKm(Store st, double lat, double lng) {
        JsonObject gps = st.data.getAsJsonObject("gpsCoordinate");
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(num(gps, "latitude", 0));
        double dLat = lat2 - lat1, dLng = Math.toRadians(num(gps, "longitude", 0) - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** News of a group or a store; from/to are 1-based and inclusive, Response-Size is the total. */
    private Object news(Call c) {
        String group = c.q("groupId");
        String store = c.storeId();
        List<JsonObject> all = new ArrayList<>();
        for (Store st : s.stores.values()) {
            if (group != null && !group.isEmpty() && !group.equals(st.groupId())) continue;
            if (store != null && !store.isEmpty() && !store.equals(st.id)) continue;
            for (JsonElement n : st.list("news")) {
                JsonObject item = localize(n.getAsJsonObject(), c.lang());
                item.addProperty("groupId", st.groupId());
                item.addProperty("storeId", st.id);
                all.add(item);
            }
        }
        int from = Math.max(1, c.qInt("from", 1));
        int to = Math.min(all.size(), c.qInt("to", from + 9));
        JsonArray page = new JsonArray();
        for (int i = from - 1; i < to; i++) page.add(all.get(i));
        return Reply.json(page).header("Response-Size", all.size());
    }

    private Object group(Call c) {
        JsonObject group = s.groups.get(c.var(0));
        if (group == null) throw error(404, "STR_ERR_0405", "Store group not found");
        JsonObject out = localize(group, c.lang());
        JsonArray ids = new JsonArray();
        for (Store st : s.stores.values()) if (c.var(0).equals(st.groupId())) ids.add(st.id);
        out.add("storeIds", ids);
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Lineups

    /** A party in the waiting list; the non-transient fields are LineupResultREST's. */
    static final class Lineup {
        String id;
        String code;
        String storeId;
        String storeName;
        String storeLogoUrl;
        int position;
        int waitTime;
        String cpAdditionalRequest;
        String name;
        int size;
        boolean allowCancel;
        transient String category;
        transient String owner;
        transient String telephone;
        transient long number;
        transient boolean cancelled;
        transient final List<String> followers = new ArrayList<>();
    }

    /** The table category a party of this size waits for. */
    private static String category(Store st, int guests) {
        JsonArray categories = st.data.getAsJsonArray("tableCategorySetting");
        int largest = 0;
        for (JsonElement e : categories) {
            JsonObject cat = e.getAsJsonObject();
            if (guests >= num(cat, "minSeats", 0) && guests <= num(cat, "maxSeats", 0)) return str(cat, "code");
            largest = Math.max(largest, (int) num(cat, "maxSeats", 0));
        }
        if (guests > largest || categories.size() == 0) {
            throw error(400, "WT_ERR_0019", "Please call the store for a party of " + guests);
        }
        return str(categories.get(0).getAsJsonObject(), "code");
    }

    private JsonObject view(Lineup l, String requester) {
        Store st = s.stores.get(l.storeId);
        int ahead = 0;
        for (Lineup o : s.lineups) {
            if (!o.cancelled && o.storeId.equals(l.storeId) && o.category.equals(l.category) && o.number < l.number) ahead++;
        }
        l.position = ahead + 1;
        l.waitTime = l.position * (int) st.number("minutesPerParty", 10);
        l.allowCancel = l.owner.equals(requester);
        return GSON.toJsonTree(l).getAsJsonObject();
    }

    private Object joinLine(Call c) {
        Store st = c.store();
        if (!st.feature("cpLineupSupported")) throw error(400, "WT_ERR_0001", "This store does not take lineups in the app");
        JsonObject body = c.json();
        int guests = (int) num(body, "numberOfGuests", 0);
        if (guests < 1) throw error(400, "WT_ERR_0008", "Please tell us how many you are");
        if (str(body, "customerName", "").trim().isEmpty()) throw error(400, "WT_ERR_0002", "Please enter your name");
        if (digits(str(body, "telephone")).length() < 10) throw error(400, "WT_ERR_0003", "Please enter a valid mobile number");
        String requester = c.requester();
        for (Lineup o : s.lineups) {
            if (!o.cancelled && o.storeId.equals(st.id) && o.owner.equals(requester)) {
                throw error(409, "WT_ERR_0006", "You are already in line at this store");
            }
        }
        Lineup l = lineUp(st, requester, str(body, "customerName").trim(), digits(str(body, "telephone")), guests);
        l.cpAdditionalRequest = str(body, "cpAdditionalRequest");
        return view(l, requester);
    }

    /** Puts a party at the end of the store's line. */
    Lineup lineUp(Store st, String owner, String name, String telephone, int guests) {
        Lineup l = new Lineup();
        l.category = category(st, guests);
        l.id = UUID.randomUUID().toString();
        l.code = l.category + (++st.lineupCounter);
        l.number = ++s.sequence;
        l.storeId = st.id;
        l.storeName = st.name();
        l.storeLogoUrl = st.image("LOGO");
        l.name = name;
        l.size = guests;
        l.owner = owner;
        l.telephone = telephone;
        s.lineups.add(l);
        return l;
    }

    private Lineup activeLineup(String id) {
        for (Lineup l : s.lineups) if (!l.cancelled && l.id.equals(id)) return l;
        throw error(404, "WT_ERR_0004", "This lineup was not found");
    }

    private Object leaveLine(Call c) {
        if (!"cancel".equals(c.q("action"))) throw error(400, "WT_ERR_0009", "Unknown action");
        Lineup l = activeLineup(c.q("myUuId"));
        if (!l.owner.equals(c.requester())) throw error(403, "WT_ERR_0007", "Only the person who lined up can cancel");
        l.cancelled = true;
        return view(l, c.requester());
    }

    /** Joins a party already in line by its code, as a guest of that party. */
    private Object joinByCode(Call c) {
        JsonObject body = c.json();
        Store st = c.store(str(body, "storeId"));
        String code = str(body, "lineupCode", "");
        for (Lineup l : s.lineups) {
            if (!l.cancelled && l.storeId.equals(st.id) && l.code.equalsIgnoreCase(code)) {
                String requester = c.requester();
                if (!l.owner.equals(requester) && !l.followers.contains(requester)) l.followers.add(requester);
                return null;
            }
        }
        throw error(404, "WT_ERR_0004", "No party is in line with the code " + code);
    }

    private Object myLineups(Call c) {
        String requester = c.requester();
        String store = c.storeId();
        JsonArray out = new JsonArray();
        for (Lineup l : s.lineups) {
            if (l.cancelled || (store != null && !store.isEmpty() && !store.equals(l.storeId))) continue;
            if (l.owner.equals(requester) || l.followers.contains(requester)) out.add(view(l, requester));
        }
        return out;
    }

    private Object dynamicInfo(Call c) {
        String id = c.q("storeId");
        Store st = c.store(id == null || id.isEmpty() ? c.storeId() : id);
        JsonObject byCategory = new JsonObject();
        for (JsonElement cat : st.data.getAsJsonArray("tableCategorySetting")) byCategory.addProperty(str(cat.getAsJsonObject(), "code"), 0);
        int size = 0;
        for (Lineup l : s.lineups) {
            if (l.cancelled || !l.storeId.equals(st.id)) continue;
            size++;
            byCategory.addProperty(l.category, byCategory.get(l.category).getAsInt() + 1);
        }
        JsonObject out = new JsonObject();
        out.addProperty("lineSize", size);
        out.add("tableLineup", byCategory);
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Reservations

    /** A booking; the non-transient fields are ReservationREST's. */
    static final class Reservation {
        String uuId;
        String customerName;
        int numberOfGuests;
        String reservedTime;
        String storeName;
        String storeLogoUrl;
        String cpAdditionalRequest;
        String telephone;
        String storeId;
        List<String> tagList = new ArrayList<>();
        transient String owner;
        transient String category;
        transient ZonedDateTime at;
        transient boolean cancelled;
    }

    static ZonedDateTime parseTime(String value, Store st) {
        try {
            return OffsetDateTime.parse(String.valueOf(value).trim(), READ_TIME).atZoneSameInstant(st.zone());
        } catch (DateTimeParseException e) {
            throw error(400, "RSV_ERR_0004", "The time " + value + " could not be read");
        }
    }

    /** Checks the party size against the store's settings and returns its table category. */
    private static String party(Store st, int guests) {
        if (!st.feature("cpReservationSupported")) throw error(400, "RSV_ERR_0001", "This store does not take reservations in the app");
        int min = Math.max(1, (int) num(st.data.getAsJsonObject("partySettings"), "minimalGuestsForCPReservation", 1));
        if (guests < min) throw error(400, "RSV_ERR_0002", "Reservations are for parties of " + min + " or more");
        return category(st, guests);
    }

    /**
     * Free times of a day, as hours: every 30 minutes from opening to one hour before closing,
     * not sooner than the store's notice, minus those whose tables of this size are all booked.
     */
    private List<Double> slots(Store st, LocalDate date, String category, String exceptUuId) {
        List<Double> result = new ArrayList<>();
        ZonedDateTime now = ZonedDateTime.now(st.zone());
        int days = (int) num(st.data.getAsJsonObject("settings").getAsJsonObject("reservationSettings"), "reservationRestrictionInDays", 30);
        if (date.isBefore(now.toLocalDate()) || !date.isBefore(now.toLocalDate().plusDays(days))) return result;
        int calendarDay = date.getDayOfWeek().getValue() % 7 + 1;
        JsonObject hours = null;
        for (JsonElement h : st.data.getAsJsonArray("hours")) {
            if ((int) num(h.getAsJsonObject(), "day", 0) == calendarDay) hours = h.getAsJsonObject();
        }
        if (hours == null) return result;
        double open = num(hours, "open", 0), close = num(hours, "close", 0);
        if (close <= open) close += 24;
        double earliest = -1;
        if (date.equals(now.toLocalDate())) {
            int notice = (int) num(st.data.getAsJsonObject("partySettings"), "minimalMinutesAheadForCPReservation", 0);
            earliest = now.getHour() + (now.getMinute() + notice) / 60.0;
        }
        int tables = (int) num(st.seed.getAsJsonObject("tablesPerSlot"), category, 1);
        for (double t = open; t <= close - 1 + 1e-9 && t < 24; t += 0.5) {
            if (t < earliest) continue;
            int booked = 0;
            for (Reservation r : s.reservations) {
                if (!r.cancelled && r.storeId.equals(st.id) && r.category.equals(category) && !r.uuId.equals(exceptUuId)
                        && r.at.toLocalDate().equals(date) && Math.abs(hourOf(r.at) - t) < 1e-6) {
                    booked++;
                }
            }
            if (booked < tables) result.add(t);
        }
        return result;
    }

    private static double hourOf(ZonedDateTime t) {
        return t.getHour() + t.getMinute() / 60.0;
    }

    private Object timeSlots(Call c) {
        Store st = c.store();
        String category = party(st, c.qInt("numberOfGuests", 0));
        LocalDate date = parseTime(c.q("reservedDate"), st).toLocalDate();
        JsonObject out = new JsonObject();
        out.add("availableSlots", GSON.toJsonTree(slots(st, date, category, c.q("uuId"))));
        return out;
    }

    /** Validates a booking request and fills r from it; the time must be a free slot. */
    private void book(Store st, Reservation r, JsonObject body) {
        int guests = (int) num(body, "numberOfGuests", 0);
        String category = party(st, guests);
        if (str(body, "customerName", "").trim().isEmpty()) throw error(400, "RSV_ERR_0005", "Please enter your name");
        if (digits(str(body, "telephone")).length() < 10) throw error(400, "RSV_ERR_0006", "Please enter a valid mobile number");
        List<String> tags = new ArrayList<>();
        for (JsonElement t : arr(body, "tagList")) {
            boolean known = false;
            for (JsonElement g : st.list("guestTags")) known |= str(g.getAsJsonObject(), "tagCode").equals(t.getAsString());
            if (!known) throw error(400, "RSV_ERR_0007", "Unknown tag " + t.getAsString());
            tags.add(t.getAsString());
        }
        ZonedDateTime at = parseTime(str(body, "reservedTime"), st);
        if (!slots(st, at.toLocalDate(), category, r.uuId).contains(hourOf(at)) || at.getSecond() != 0) {
            throw error(409, "RSV_ERR_0003", "This time is not available, please pick another");
        }
        r.customerName = str(body, "customerName").trim();
        r.telephone = digits(str(body, "telephone"));
        r.numberOfGuests = guests;
        r.category = category;
        r.at = at;
        r.reservedTime = at.format(APP_TIME);
        r.cpAdditionalRequest = str(body, "cpAdditionalRequest");
        r.tagList = tags;
    }

    private Object reserve(Call c) {
        Store st = c.store();
        Reservation r = new Reservation();
        r.uuId = UUID.randomUUID().toString();
        book(st, r, c.json());
        r.storeId = st.id;
        r.storeName = st.name();
        r.storeLogoUrl = st.image("LOGO");
        r.owner = c.requester();
        s.reservations.add(r);
        return r;
    }

    private Reservation mine(Call c, String uuId) {
        for (Reservation r : s.reservations) {
            if (!r.cancelled && r.uuId.equals(uuId)) {
                if (!r.owner.equals(c.requester())) throw error(403, "RSV_ERR_0403", "This reservation belongs to someone else");
                return r;
            }
        }
        throw error(404, "RSV_ERR_0404", "Reservation not found");
    }

    private Object updateReservation(Call c) {
        JsonObject body = c.json();
        Reservation r = mine(c, str(body, "uuId"));
        book(s.stores.get(r.storeId), r, body);
        return null;
    }

    private Object cancelReservation(Call c) {
        if (!"cancel".equals(c.q("action"))) throw error(400, "RSV_ERR_0008", "Unknown action");
        Reservation r = mine(c, c.q("uuId"));
        r.cancelled = true;
        return r;
    }

    /** The caller's coming reservations (from three hours ago on), soonest first. */
    private Object myReservations(Call c) {
        String requester = c.requester();
        String store = c.storeId();
        ZonedDateTime from = ZonedDateTime.now().minusHours(3);
        List<Reservation> list = new ArrayList<>();
        for (Reservation r : s.reservations) {
            if (r.cancelled || !r.owner.equals(requester) || r.at.isBefore(from)) continue;
            if (store == null || store.isEmpty() || store.equals(r.storeId)) list.add(r);
        }
        list.sort(Comparator.comparing(r -> r.at));
        return list;
    }
}
