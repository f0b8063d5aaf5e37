/*
 * Stand-in backend (see BackendServer): carts priced from the menus, orders and sub-orders, the
 * bill, payment and points, order history, coupons, and service requests of the app's backend.
 */
package io.dalvimex.snappy.standin;

import static io.dalvimex.snappy.standin.BackendServer.arr;
import static io.dalvimex.snappy.standin.BackendServer.arrIn;
import static io.dalvimex.snappy.standin.BackendServer.bool;
import static io.dalvimex.snappy.standin.BackendServer.error;
import static io.dalvimex.snappy.standin.BackendServer.money;
import static io.dalvimex.snappy.standin.BackendServer.num;
import static io.dalvimex.snappy.standin.BackendServer.round2;
import static io.dalvimex.snappy.standin.BackendServer.str;
import static io.dalvimex.snappy.standin.BackendServer.text;
import static io.dalvimex.snappy.standin.BackendServer.translation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.dalvimex.snappy.standin.BackendServer.Call;
import io.dalvimex.snappy.standin.BackendServer.Reply;
import io.dalvimex.snappy.standin.BackendServer.Store;
import io.dalvimex.snappy.standin.BackendServer.User;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class OrderApi {

    /** What the backend keeps about an order beside its OrderREST JSON. */
    static final class Meta {
        long createdAt;
        String requester;
        double orderAmount;
        double paidTotal;
        double tips;
        long paidAt;
        Double rating;
        String feedback;
    }

    /** Totals of a priced order. */
    private static final class Totals {
        double items;
        double discount;
        boolean error;
        JsonObject coupon;
    }

    private final BackendServer s;

    OrderApi(BackendServer s) {
        this.s = s;
        s.route("POST", "/v1/cp/shoppingCart", this::cart);
        s.route("POST", "/v1/cp/order", this::submit);
        s.route("POST", "/v1/order/{orderId}/subOrderList", this::addSubOrder);
        s.route("GET", "/v1/order/{orderId}", c -> accessible(c, s.orders.get(c.var(0))).deepCopy());
        s.route("GET", "/v1/order/details", c -> {
            c.requireUser();
            return accessible(c, s.orders.get(String.valueOf(c.q("orderId")))).deepCopy();
        });
        s.route("GET", "/v1/order", this::openOrders);
        s.route("GET", "/v1/order/latest", this::latest);
        s.route("GET", "/v1/order/latest/list", this::history);
        s.route("POST", "/v1/cp/bill/view", this::bill);
        s.route("POST", "/v1/cp/payment/order", this::pay);
        s.route("GET", "/v1/payment/{orderId}/postpaymentinfo", this::postPayment);
        s.route("POST", "/v1/payment/{orderId}/emailbill", this::emailBill);
        s.route("POST", "/v1/payment/{orderId}/rating", this::rate);
        s.route("POST", "/v1/order/servicerequest", this::callService);
        s.route("GET", "/v1/order/servicerequest", this::serviceStatus);
        s.route("DELETE", "/v1/order/servicerequest", this::cancelService);
    }

    // ---------------------------------------------------------------------------------------
    // Pricing

    /** Prices every item from the menus, applies the coupon, delivery status and first-order bonus. */
    private Totals price(JsonObject order, Store st, User user, String lang) {
        boolean member = user != null && user.members.containsKey(st.id);
        Totals t = new Totals();
        for (JsonElement e : arrIn(order, "subOrderList")) {
            JsonObject sub = e.getAsJsonObject();
            if ("CANCELLED".equals(str(sub, "orderStatus"))) continue;
            for (JsonElement i : arrIn(sub, "orderItemList")) {
                JsonObject item = i.getAsJsonObject();
                if ("CANCELLED".equals(str(item, "status"))) continue;
                t.items += priceItem(item, st, lang, member);
                t.error |= arr(item, "errors").size() > 0;
            }
            if (t.coupon == null && arr(sub, "coupons").size() > 0) t.coupon = arr(sub, "coupons").get(0).getAsJsonObject();
        }
        t.items = round2(t.items);
        if (t.coupon != null) applyCoupon(t, st, user, lang);
        order.addProperty("subTotal", round2(t.items - t.discount));
        order.addProperty("hasError", t.error);
        double minimum = st.number("deliveryMinimum", 0);
        order.addProperty("deliveryStatus", !st.feature("deliverySupported") ? "NOT_SUPPORTED" : t.items < minimum ? "BELOW_MINIMUM" : "ELIGIBLE");
        order.remove("deliveryMessage");
        if (st.feature("deliverySupported") && t.items < minimum) {
            order.addProperty("deliveryMessage", "Delivery needs an order of at least " + money(minimum));
        }
        JsonArray promotions = new JsonArray();
        String bonus = str(st.seed, "bonusItem");
        if (bonus != null && user != null && t.items > 0 && ordersOf(user, st).stream().allMatch(o -> o.get("orderId").equals(order.get("orderId")))) {
            JsonObject item = orderItem(bonus, text(st.menuItem(bonus).get("name"), lang), 1, false);
            item.addProperty("price", -unitPrice(st.menuItem(bonus), false, st.zone()));
            item.addProperty("bonusItemFlag", true);
            promotions.add(item);
        }
        order.add("appliedPromotionList", promotions);
        return t;
    }

    /** Sets the item's unit price, names and errors; returns its line total with options. */
    private double priceItem(JsonObject item, Store st, String lang, boolean member) {
        JsonArray errors = new JsonArray();
        item.add("errors", errors);
        String code = str(item, "code");
        JsonObject menuItem = code == null ? null : st.menuItem(code);
        if (menuItem == null) {
            errors.add(problem("ORD_ERR_0001", "This item is no longer available"));
            item.addProperty("price", 0);
            return 0;
        }
        int qty = (int) num(item, "qty", 1);
        if (qty < 1) errors.add(problem("ORD_ERR_0002", "The quantity must be at least 1"));
        double base = unitPrice(menuItem, member, st.zone());
        item.addProperty("price", base);
        if (str(item, "name", "").isEmpty()) item.addProperty("name", text(menuItem.get("name"), lang));
        double unit = base + attributes(item, menuItem, lang, errors) + relations(item, menuItem, st, lang, errors);
        return unit * Math.max(qty, 0);
    }

    /** Prices the chosen option values and checks each option's cardinality. */
    private static double attributes(JsonObject item, JsonObject menuItem, String lang, JsonArray errors) {
        double cost = 0;
        JsonArray menuAttributes = menuItem.getAsJsonObject("attributes").getAsJsonArray("Configurable");
        JsonArray chosen = arrIn(item, "itemAttributeList");
        for (JsonElement a : menuAttributes) {
            JsonObject attribute = a.getAsJsonObject();
            String name = text(attribute.get("name"), lang);
            JsonObject picked = find(chosen, str(attribute, "code"));
            JsonArray values = picked == null ? new JsonArray() : arrIn(picked, "attrValueList");
            if (picked != null && str(picked, "name", "").isEmpty()) picked.addProperty("name", name);
            for (JsonElement v : values) {
                JsonObject value = v.getAsJsonObject();
                JsonObject menuValue = find(arr(attribute, "values"), str(value, "code"));
                if (menuValue == null) {
                    errors.add(problem("ORD_ERR_0005", "A choice of " + name + " is no longer available"));
                    continue;
                }
                double price = regularPrice(menuValue);
                value.addProperty("price", price);
                value.addProperty("name", text(menuValue.get("value"), lang));
                cost += price;
            }
            checkCount(values.size(), attribute, name, errors);
        }
        for (JsonElement x : chosen) {
            if (find(menuAttributes, str(x.getAsJsonObject(), "code")) == null) {
                errors.add(problem("ORD_ERR_0005", "This item has no option " + str(x.getAsJsonObject(), "code")));
            }
        }
        return cost;
    }

    /**
     * Relation children are wrapper items (relation=true) holding the chosen items. A relation's
     * price is charged for each chosen item; the chosen items themselves are included.
     */
    private double relations(JsonObject item, JsonObject menuItem, Store st, String lang, JsonArray errors) {
        double cost = 0;
        JsonArray menuRelations = arr(menuItem, "relations");
        for (JsonElement r : menuRelations) {
            JsonObject relation = r.getAsJsonObject();
            String name = text(relation.get("name"), lang);
            JsonObject wrapper = null;
            for (JsonElement c : arrIn(item, "childItemList")) {
                if (bool(c.getAsJsonObject(), "relation") && str(relation, "code").equals(str(c.getAsJsonObject(), "code"))) wrapper = c.getAsJsonObject();
            }
            JsonArray picked = wrapper == null ? new JsonArray() : arrIn(wrapper, "childItemList");
            checkCount(picked.size(), relation, name, errors);
            if (wrapper == null) continue;
            List<String> allowed = new ArrayList<>();
            for (JsonElement code : arr(relation, "menuItemCodes")) allowed.add(code.getAsString());
            for (JsonElement p : picked) {
                JsonObject child = p.getAsJsonObject();
                JsonObject childMenuItem = allowed.contains(str(child, "code")) ? st.menuItem(str(child, "code")) : null;
                if (childMenuItem == null) {
                    errors.add(problem("ORD_ERR_0007", "This choice is not part of " + name));
                    continue;
                }
                child.addProperty("price", 0);
                child.add("errors", new JsonArray());
                if (str(child, "name", "").isEmpty()) child.addProperty("name", text(childMenuItem.get("name"), lang));
                cost += attributes(child, childMenuItem, lang, errors);
            }
            double price = num(relation, "price", 0);
            wrapper.addProperty("price", price * picked.size());
            wrapper.addProperty("useRelationPrice", price > 0);
            wrapper.addProperty("name", name);
            wrapper.add("errors", new JsonArray());
            cost += price * picked.size();
        }
        for (JsonElement c : arrIn(item, "childItemList")) {
            JsonObject child = c.getAsJsonObject();
            if (bool(child, "relation") && find(menuRelations, str(child, "code")) == null) {
                errors.add(problem("ORD_ERR_0006", "This item has no choice " + str(child, "code")));
            }
        }
        return cost;
    }

    private static void checkCount(int count, JsonObject rule, String name, JsonArray errors) {
        int min = (int) num(rule, "minCardinality", 0), max = (int) num(rule, "maxCardinality", 0);
        if (count < min || (max > 0 && count > max)) {
            String range = max <= 0 ? "at least " + min : min == max ? String.valueOf(min) : min + " to " + max;
            errors.add(problem("ORD_ERR_0003", "Please choose " + range + " for " + name));
        }
    }

    /** The price that applies now: a running promotion, else the member price for members, else the regular one. */
    static double unitPrice(JsonObject menuItem, boolean member, ZoneId zone) {
        Double regular = null, promo = null, memberPrice = null;
        ZonedDateTime now = ZonedDateTime.now(zone);
        for (JsonElement e : arr(menuItem, "charges")) {
            JsonObject charge = e.getAsJsonObject();
            if (bool(charge, "promotional")) {
                JsonObject valid = charge.getAsJsonObject("validDayTime");
                JsonArray hours = arr(valid, "hours");
                boolean day = false;
                for (JsonElement d : arr(valid, "days")) day |= d.getAsString().equals(now.getDayOfWeek().name());
                if (day && hours.size() == 2 && now.getHour() >= hours.get(0).getAsInt() && now.getHour() <= hours.get(1).getAsInt()) {
                    promo = num(charge, "price", 0);
                }
            } else if (bool(charge, "forMembership")) {
                memberPrice = num(charge, "price", 0);
            } else {
                regular = num(charge, "price", 0);
            }
        }
        return promo != null ? promo : member && memberPrice != null ? memberPrice : regular == null ? 0 : regular;
    }

    private static double regularPrice(JsonObject withCharges) {
        for (JsonElement e : arr(withCharges, "charges")) {
            JsonObject charge = e.getAsJsonObject();
            if (!bool(charge, "promotional") && !bool(charge, "forMembership")) return num(charge, "price", 0);
        }
        return 0;
    }

    private static JsonObject find(JsonArray list, String code) {
        for (JsonElement e : list) {
            if (e.isJsonObject() && code != null && code.equals(str(e.getAsJsonObject(), "code"))) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject problem(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("errorMsg", message);
        o.addProperty("statusCode", 400);
        return o;
    }

    /** An OrderItem with every field the app reads. */
    static JsonObject orderItem(String code, String name, int qty, boolean relation) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("qty", qty);
        o.addProperty("price", 0.0);
        o.add("childItemList", new JsonArray());
        o.add("itemAttributeList", new JsonArray());
        o.addProperty("relation", relation);
        o.addProperty("name", name);
        o.addProperty("flatten", false);
        o.addProperty("uuid", UUID.randomUUID().toString());
        o.addProperty("specialRequest", "");
        o.add("errors", new JsonArray());
        o.addProperty("bonusItemFlag", false);
        o.addProperty("taxIncluded", false);
        o.addProperty("useRelationPrice", false);
        o.addProperty("status", "NORMAL");
        return o;
    }

    /** The item as the app first puts it in a cart: preselected options, required relation choices. */
    private static JsonObject defaultItem(Store st, String code, int qty, String lang) {
        JsonObject menuItem = st.menuItem(code);
        JsonObject item = orderItem(code, text(menuItem.get("name"), lang), qty, false);
        for (JsonElement a : menuItem.getAsJsonObject("attributes").getAsJsonArray("Configurable")) {
            JsonObject attribute = a.getAsJsonObject();
            JsonObject chosen = new JsonObject();
            chosen.addProperty("code", str(attribute, "code"));
            chosen.addProperty("name", text(attribute.get("name"), lang));
            JsonArray values = new JsonArray();
            for (JsonElement v : arr(attribute, "values")) {
                if (!bool(v.getAsJsonObject(), "selected")) continue;
                JsonObject value = new JsonObject();
                value.addProperty("code", str(v.getAsJsonObject(), "code"));
                value.addProperty("name", text(v.getAsJsonObject().get("value"), lang));
                values.add(value);
            }
            chosen.add("attrValueList", values);
            arrIn(item, "itemAttributeList").add(chosen);
        }
        for (JsonElement r : arr(menuItem, "relations")) {
            JsonObject relation = r.getAsJsonObject();
            JsonArray codes = arr(relation, "menuItemCodes");
            int min = (int) num(relation, "minCardinality", 0);
            if (codes.size() == 0 || ("Scope".equals(str(relation, "type")) && min <= 0)) continue;
            JsonObject wrapper = orderItem(str(relation, "code"), text(relation.get("name"), lang), 1, true);
            int count = "Contains".equals(str(relation, "type")) && codes.size() > 1 ? codes.size() : Math.min(min, codes.size());
            for (int i = 0; i < count; i++) {
                String c = codes.get("Contains".equals(str(relation, "type")) && codes.size() == 1 ? 0 : i).getAsString();
                arrIn(wrapper, "childItemList").add(defaultItem(st, c, 1, lang));
            }
            arrIn(item, "childItemList").add(wrapper);
        }
        return item;
    }

    // ---------------------------------------------------------------------------------------
    // Coupons

    JsonObject couponDef(Store st, String code) {
        for (JsonElement e : st.list("coupons")) if (str(e.getAsJsonObject(), "code").equals(code)) return e.getAsJsonObject();
        return null;
    }

    /** Whether the user meets a coupon rule; a minimum spend is met when no cart is given. */
    private boolean ruleMet(JsonObject rule, Store st, User user, Double subtotal) {
        double value = num(rule, "value", 0);
        switch (str(rule, "type", "")) {
            case "SIGNED_IN":
                return user != null;
            case "MEMBER":
                return user != null && user.members.containsKey(st.id);
            case "MIN_VISITS":
                return user != null && paidOrders(user, st).size() >= value;
            case "MIN_SUBTOTAL":
                return subtotal == null || subtotal >= value;
            default:
                return false;
        }
    }

    /** StoreCouponREST of one coupon for this user (or a guest). */
    JsonObject couponView(JsonObject def, Store st, User user, String lang) {
        String code = str(def, "code");
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (user != null) o.addProperty("uuid", user.id + "-" + code);
        o.addProperty("storeName", st.name());
        o.addProperty("name", text(def.get("name"), lang));
        o.addProperty("description", text(def.get("description"), lang));
        o.addProperty("imageUrl", str(def, "imageUrl", "/images/coupon/" + code + ".png"));
        o.addProperty("storeId", st.id);
        o.addProperty("groupId", str(def, "groupId", null)); // set only on a coupon the whole group issues
        o.addProperty("active", true);
        JsonObject menuItem = def.has("menuItem") ? def.getAsJsonObject("menuItem").deepCopy() : new JsonObject();
        if (!def.has("menuItem")) {
            menuItem.addProperty("code", code);
            menuItem.add("name", translation(def.get("name")));
        }
        o.add("menuItem", menuItem);
        JsonObject eligibility = new JsonObject();
        boolean eligible = true;
        JsonArray descriptions = new JsonArray();
        for (JsonElement r : arr(def, "rules")) {
            eligible &= ruleMet(r.getAsJsonObject(), st, user, null);
            descriptions.add(text(r.getAsJsonObject().get("description"), lang));
        }
        eligibility.addProperty("shouldShowIfNotEligible", bool(def, "showIfNotEligible"));
        eligibility.addProperty("isEligible", eligible);
        eligibility.add("ruleDescriptions", descriptions);
        o.add("eligibilityResult", eligibility);
        return o;
    }

    /** The store's coupons this user has not used yet. */
    JsonArray userCoupons(Store st, User user, String lang) {
        JsonArray out = new JsonArray();
        for (JsonElement e : st.list("coupons")) {
            JsonObject def = e.getAsJsonObject();
            if (user == null || !user.usedCoupons.contains(str(def, "code"))) out.add(couponView(def, st, user, lang));
        }
        return out;
    }

    /**
     * Checks the cart's coupon (filling its ruleResult) and sets the discount. The items chosen in
     * an item coupon come with the order at their menu price, less the coupon's percentage.
     */
    private void applyCoupon(Totals t, Store st, User user, String lang) {
        JsonObject coupon = t.coupon;
        double items = t.items;
        String code = str(coupon, "code");
        JsonObject def = couponDef(st, code);
        JsonArray results = new JsonArray();
        boolean eligible = def != null;
        if (def == null) {
            results.add(ruleResult(false, true, "This coupon cannot be used at " + st.name()));
        } else {
            for (JsonElement r : arr(def, "rules")) {
                JsonObject rule = r.getAsJsonObject();
                boolean met = ruleMet(rule, st, user, items);
                results.add(ruleResult(met, bool(rule, "showIfEligible"), text(rule.get("description"), lang)));
                eligible &= met;
            }
            if (user != null && user.usedCoupons.contains(code)) {
                results.add(ruleResult(false, false, "You have already used this coupon"));
                eligible = false;
            }
            coupon.addProperty("storeName", st.name());
            coupon.addProperty("name", text(def.get("name"), lang));
            coupon.addProperty("description", text(def.get("description"), lang));
            coupon.addProperty("imageUrl", str(def, "imageUrl", "/images/coupon/" + code + ".png"));
        }
        JsonObject ruleResult = new JsonObject();
        ruleResult.addProperty("shouldShowIfNotEligible", def == null || bool(def, "showIfNotEligible"));
        ruleResult.addProperty("isEligible", eligible);
        ruleResult.add("ruleResults", results);
        coupon.add("ruleResult", ruleResult);
        if (!eligible) return;
        JsonObject discount = def.getAsJsonObject("discount");
        double value = num(discount, "value", 0);
        double amount;
        switch (str(discount, "type", "")) {
            case "OT":
                amount = value;
                break;
            case "PCT":
                amount = items * value / 100;
                break;
            case "ITEM":
                double couponItems = freeItems(coupon, def, st, lang);
                t.items = round2(t.items + couponItems);
                amount = couponItems * value / 100;
                break;
            default:
                amount = 0;
        }
        t.discount = round2(Math.min(amount, t.items));
    }

    private static JsonObject ruleResult(boolean eligible, boolean showIfEligible, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("isEligible", eligible);
        o.addProperty("showRuleDescriptionIfEligible", showIfEligible);
        o.addProperty("description", description);
        return o;
    }

    /** The menu price of the items chosen in the coupon's relations that its targets allow. */
    private static double freeItems(JsonObject coupon, JsonObject def, Store st, String lang) {
        JsonElement orderItem = coupon.get("orderItem");
        JsonObject relations = def.getAsJsonObject("menuItem").getAsJsonObject("itemRelations");
        if (orderItem == null || !orderItem.isJsonObject()) return 0;
        double total = 0;
        for (JsonElement w : arr(orderItem.getAsJsonObject(), "childItemList")) {
            JsonObject wrapper = w.getAsJsonObject();
            JsonObject relation = relations.getAsJsonObject(str(wrapper, "code"));
            if (relation == null) continue;
            Set<String> allowed = targets(st, relation);
            int max = (int) num(relation, "maxCardinality", 0);
            int counted = 0;
            for (JsonElement c : arr(wrapper, "childItemList")) {
                JsonObject child = c.getAsJsonObject();
                JsonObject menuItem = st.menuItem(str(child, "code", ""));
                if (menuItem == null || !allowed.contains(str(child, "code")) || (max > 0 && counted >= max)) continue;
                counted++;
                double price = unitPrice(menuItem, false, st.zone());
                child.addProperty("price", price);
                child.addProperty("name", text(menuItem.get("name"), lang));
                total += price;
            }
        }
        return total;
    }

    /** Item codes a coupon relation's targets (menu, group, item or tag codes) stand for. */
    private static Set<String> targets(Store st, JsonObject relation) {
        Set<String> codes = new HashSet<>();
        for (JsonElement t : arr(relation, "targets")) {
            String type = str(t.getAsJsonObject(), "targetType");
            List<String> wanted = new ArrayList<>();
            for (JsonElement c : arr(t.getAsJsonObject(), "targetCodes")) wanted.add(c.getAsString());
            if ("ITEM".equals(type)) codes.addAll(wanted);
            for (java.util.Map.Entry<String, JsonObject> menu : st.menus.entrySet()) {
                for (JsonElement g : menu.getValue().getAsJsonArray("menuGroups")) {
                    for (JsonElement i : g.getAsJsonObject().getAsJsonArray("menuItems")) {
                        JsonObject item = i.getAsJsonObject();
                        boolean tagged = false;
                        for (JsonElement tag : arr(item, "groupingTags")) tagged |= wanted.contains(tag.getAsString());
                        if (("CATALOG".equals(type) && wanted.contains(menu.getKey()))
                                || ("CATEGORY".equals(type) && wanted.contains(str(g.getAsJsonObject(), "code")))
                                || ("TAG".equals(type) && tagged)) {
                            codes.add(str(item, "code"));
                        }
                    }
                }
            }
        }
        return codes;
    }

    // ---------------------------------------------------------------------------------------
    // Orders

    private static void requireOrdering(Store st) {
        if (!st.feature("orderingSupported")) throw error(400, "ORD_ERR_0010", "This store does not take orders in the app");
    }

    /** The order if the caller may see it: a guest order, or one of the signed-in customer's. */
    private static JsonObject accessible(Call c, JsonObject order) {
        if (order == null) throw error(404, "ORD_ERR_0404", "Order not found");
        String customer = str(order, "customerId");
        User user = c.user();
        if (customer != null && (user == null || !customer.equals(user.id))) {
            throw error(403, "ORD_ERR_0403", "This order belongs to another customer");
        }
        return order;
    }

    private static JsonObject activeSubOrder(JsonObject order) {
        JsonArray subs = arr(order, "subOrderList");
        if (subs.size() == 0) return null;
        JsonObject last = subs.get(subs.size() - 1).getAsJsonObject();
        return "NEW".equals(str(last, "orderStatus", "NEW")) ? last : null;
    }

    List<JsonObject> ordersOf(User user, Store st) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : s.orders.values()) {
            if (user.id.equals(str(o, "customerId")) && (st == null || st.id.equals(str(o, "storeId")))) list.add(o);
        }
        list.sort(Comparator.comparingLong((JsonObject o) -> s.orderMeta.get(str(o, "orderId")).createdAt).reversed());
        return list;
    }

    List<JsonObject> paidOrders(User user, Store st) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : ordersOf(user, st)) if ("PAID".equals(str(o, "orderStatus"))) list.add(o);
        return list;
    }

    Meta meta(JsonObject order) {
        return s.orderMeta.get(str(order, "orderId"));
    }

    /** The priced cart; a closed order comes back COMPLETED so the app starts a new one. */
    private Object cart(Call c) {
        JsonObject body = c.json();
        Store st = c.store(str(body, "storeId"));
        requireOrdering(st);
        User user = c.user();
        String orderId = str(body, "orderId");
        JsonObject stored = orderId == null ? null : s.orders.get(orderId);
        JsonObject view;
        if (stored != null) {
            view = accessible(c, stored).deepCopy();
            if (!"UNPAID".equals(str(stored, "orderStatus"))) {
                view.addProperty("orderStatus", "COMPLETED");
                return view;
            }
            JsonObject active = activeSubOrder(body);
            if (active != null) arrIn(view, "subOrderList").add(active.deepCopy());
        } else {
            view = body.deepCopy();
            if (user != null) view.addProperty("customerId", user.id);
        }
        price(view, st, user, c.lang());
        return view;
    }

    /** Stores a new order from the app's OrderREST; its new sub-orders go to the kitchen (ACCEPTED). */
    private JsonObject newOrder(JsonObject body, Store st, User user, String requester, long when, String lang) {
        JsonObject order = body.deepCopy();
        JsonArray subs = new JsonArray();
        for (JsonElement e : arr(order, "subOrderList")) {
            JsonObject sub = e.getAsJsonObject();
            if (arr(sub, "orderItemList").size() == 0) continue;
            if ("NEW".equals(str(sub, "orderStatus", "NEW"))) sub.addProperty("orderStatus", "ACCEPTED");
            subs.add(sub);
        }
        if (subs.size() == 0) throw error(400, "ORD_ERR_0012", "The order is empty");
        int table = (int) num(order, "tableNo", -1);
        if (table >= 0 && !tableExists(st, String.valueOf(table))) throw error(400, "ORD_ERR_0013", "Table " + table + " does not exist");
        String id = s.nextId("");
        order.add("subOrderList", subs);
        order.addProperty("orderId", id);
        order.addProperty("billId", "B" + id);
        order.addProperty("createTime", Instant.ofEpochMilli(when).toString());
        order.addProperty("storeId", st.id);
        order.addProperty("orderStatus", "UNPAID");
        order.remove("customerId");
        if (user != null) order.addProperty("customerId", user.id);
        Meta meta = new Meta();
        meta.createdAt = when;
        meta.requester = requester;
        s.orderMeta.put(id, meta);
        s.orders.put(id, order);
        Totals t = price(order, st, user, lang);
        if (t.error) {
            s.orders.remove(id);
            s.orderMeta.remove(id);
            throw error(400, "ORD_ERR_0014", "Some items of the order need your attention");
        }
        meta.orderAmount = round2(t.items - t.discount);
        return order;
    }

    private static boolean tableExists(Store st, String tableNo) {
        for (JsonElement section : arr(st.data, "sections")) {
            for (JsonElement t : arr(section.getAsJsonObject(), "tables")) {
                if (tableNo.equals(str(t.getAsJsonObject(), "tableNo"))) return true;
            }
        }
        return false;
    }

    private void appendSubOrder(JsonObject order, JsonObject sub, Store st, User user, String lang) {
        if (!"UNPAID".equals(str(order, "orderStatus"))) throw error(409, "ORD_ERR_0011", "This order is already closed");
        if (sub == null || arr(sub, "orderItemList").size() == 0) throw error(400, "ORD_ERR_0012", "The order is empty");
        JsonObject copy = sub.deepCopy();
        copy.addProperty("orderStatus", "ACCEPTED");
        JsonArray subs = arrIn(order, "subOrderList");
        subs.add(copy);
        Totals t = price(order, st, user, lang);
        if (t.error) {
            subs.remove(subs.size() - 1);
            price(order, st, user, lang);
            throw error(400, "ORD_ERR_0014", "Some items of the order need your attention");
        }
        meta(order).orderAmount = round2(t.items - t.discount);
    }

    private Object submit(Call c) {
        JsonObject body = c.json();
        Store st = c.store(str(body, "storeId"));
        requireOrdering(st);
        String orderId = str(body, "orderId");
        JsonObject stored = orderId == null ? null : s.orders.get(orderId);
        if (stored != null) {
            appendSubOrder(accessible(c, stored), activeSubOrder(body), st, c.user(), c.lang());
            return stored.deepCopy();
        }
        return newOrder(body, st, c.user(), c.requester(), System.currentTimeMillis(), c.lang()).deepCopy();
    }

    private Object addSubOrder(Call c) {
        JsonObject order = accessible(c, s.orders.get(c.var(0)));
        appendSubOrder(order, c.json(), s.stores.get(str(order, "storeId")), c.user(), c.lang());
        return order.deepCopy();
    }

    private Object openOrders(Call c) {
        User user = c.requireUser();
        String customer = c.q("customerId");
        if (customer != null && !customer.isEmpty() && !customer.equals(user.id)) {
            throw error(403, "ORD_ERR_0403", "These orders belong to another customer");
        }
        String status = c.q("status") == null ? "UNPAID" : c.q("status");
        String store = c.q("storeId") == null ? c.storeId() : c.q("storeId");
        JsonArray out = new JsonArray();
        for (JsonObject o : ordersOf(user, s.stores.get(store))) {
            if (status.equals(str(o, "orderStatus"))) out.add(o.deepCopy());
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Bill and payment

    /** CheckoutREST of an order: amounts, tax, the default tip tier, cards and points. */
    private JsonObject checkout(JsonObject order, Store st, User user, String lang) {
        Totals t = price(order, st, user, lang);
        if (t.error) throw error(400, "ORD_ERR_0014", "Some items of the order need your attention");
        if (t.items <= 0) throw error(400, "ORD_ERR_0012", "The order is empty");
        double orderAmount = round2(t.items - t.discount);
        double delivery = "DELIVERY".equals(str(order, "orderType")) ? st.number("deliveryCharge", 0) : 0;
        double tax = round2((orderAmount + delivery) * st.number("taxRate", 0.13));
        int tipPercent = 0;
        for (JsonElement tip : arr(st.data.getAsJsonObject("settings"), "tips")) {
            if (bool(tip.getAsJsonObject(), "default")) tipPercent = (int) num(tip.getAsJsonObject(), "amount", 0);
        }
        double tips = round2(orderAmount * tipPercent / 100);
        boolean first = user != null && paidOrders(user, st).isEmpty();
        double[] membership = user == null ? null : user.members.get(st.id);
        JsonObject out = new JsonObject();
        out.add("order", order);
        out.addProperty("deliveryCharge", delivery);
        out.addProperty("totalAmount", round2(orderAmount + delivery + tax + tips));
        out.addProperty("orderAmount", orderAmount);
        out.addProperty("totalTax", tax);
        out.addProperty("subTotalAmount", t.items);
        out.addProperty("discountAmount", -t.discount);
        out.add("paymentMethodList", BackendServer.GSON.toJsonTree(user == null ? List.of() : user.cards));
        out.addProperty("tipsPercent", tipPercent);
        out.addProperty("tipsAmount", tips);
        out.addProperty("firstOrderPoints", first ? (int) st.number("firstOrderPoints", 0) : 0);
        out.addProperty("referredPoints", first && user.referredBy != null ? (int) st.number("referredPoints", 0) : 0);
        out.addProperty("rewardPoints", (int) Math.floor(orderAmount * st.number("pointsPerDollar", 1)));
        out.addProperty("membershipRewardPoints", membership == null ? 0 : (int) Math.floor(orderAmount * st.number("memberPointsPerDollar", 1)));
        out.addProperty("membershipBalance", membership == null ? 0 : membership[0]);
        return out;
    }

    private Object bill(Call c) {
        JsonObject body = c.json();
        Store st = c.store(str(body, "storeId"));
        String orderId = str(body, "orderId");
        JsonObject stored = orderId == null ? null : s.orders.get(orderId);
        JsonObject order = stored != null ? accessible(c, stored).deepCopy() : body.deepCopy();
        if (stored != null && str(order, "orderType") == null && str(body, "orderType") != null) {
            order.add("orderType", body.get("orderType"));
        }
        return checkout(order, st, c.user(), c.lang());
    }

    /** PayREST: by membership balance, a saved card, a card given now, or offline (pay at the store). */
    private Object pay(Call c) {
        JsonObject body = c.json();
        User user = c.user();
        String orderId = str(body, "orderId");
        JsonObject order = orderId == null ? null : s.orders.get(orderId);
        boolean created = false;
        if (order == null) {
            if (body.get("order") == null || !body.get("order").isJsonObject()) throw error(404, "ORD_ERR_0404", "Order not found");
            JsonObject posted = body.getAsJsonObject("order");
            Store st = c.store(str(posted, "storeId"));
            requireOrdering(st);
            order = newOrder(posted, st, user, c.requester(), System.currentTimeMillis(), c.lang());
            created = true;
        }
        accessible(c, order);
        if (!"UNPAID".equals(str(order, "orderStatus"))) throw error(409, "PAY_ERR_0001", "This order is already paid");
        double tips = num(body, "tipsAmount", 0);
        if (tips < 0) throw error(400, "PAY_ERR_0006", "The tip cannot be negative");
        String method = bool(body, "paidByMembership") ? "MEMBERSHIP" : str(body, "paymentMethodId") != null ? "SAVED"
                : body.get("card") != null && body.get("card").isJsonObject() ? "CARD" : "OFFLINE";
        try {
            if (method.equals("CARD")) CustomerApi.card(body.getAsJsonObject("card"), "");
            settle(order, s.stores.get(str(order, "storeId")), user, method, str(body, "paymentMethodId"), tips, System.currentTimeMillis(), c.lang());
        } catch (BackendServer.ApiError e) {
            if (created) {
                s.orders.remove(str(order, "orderId"));
                s.orderMeta.remove(str(order, "orderId"));
            }
            throw e;
        }
        JsonObject out = new JsonObject();
        out.addProperty("orderId", str(order, "orderId"));
        return out;
    }

    /** Takes the payment: PAID with points and a reward transaction, or PAY_REQUEST when offline. */
    private void settle(JsonObject order, Store st, User user, String method, String cardId, double tips, long when, String lang) {
        JsonObject bill = checkout(order, st, user, lang);
        double total = round2(num(bill, "totalAmount", 0) - num(bill, "tipsAmount", 0) + tips);
        Meta meta = meta(order);
        meta.tips = tips;
        meta.orderAmount = num(bill, "orderAmount", 0);
        if (method.equals("OFFLINE")) {
            order.addProperty("orderStatus", "PAY_REQUEST");
            meta.paidTotal = total;
            return;
        }
        if (!method.equals("CARD") && user == null) throw error(401, "USR_ERR_0001", "Please sign in first");
        if (method.equals("MEMBERSHIP")) {
            double[] membership = user.members.get(st.id);
            if (membership == null) throw error(400, "PAY_ERR_0002", "Only rewards members can pay with a balance");
            if (membership[0] < total) throw error(400, "PAY_ERR_0003", "Your membership balance is too low");
            membership[0] = round2(membership[0] - total);
        } else if (method.equals("SAVED")) {
            CustomerApi.Card card = null;
            for (CustomerApi.Card x : user.cards) if (x.paymentMethodId.equals(cardId)) card = x;
            if (card == null) throw error(404, "PAY_ERR_0004", "This card is not saved");
            if (card.isExpired()) throw error(400, "PAY_ERR_0007", "This card has expired");
        }
        order.addProperty("orderStatus", "PAID");
        meta.paidTotal = total;
        meta.paidAt = when;
        if (user == null) return;
        int points = (int) num(bill, method.equals("MEMBERSHIP") ? "membershipRewardPoints" : "rewardPoints", 0);
        transaction(user, st, when, total, points, "Order " + str(order, "orderId"));
        int first = (int) num(bill, "firstOrderPoints", 0), referred = (int) num(bill, "referredPoints", 0);
        if (first > 0) transaction(user, st, when, 0, first, "First order bonus");
        if (referred > 0) transaction(user, st, when, 0, referred, "Referral bonus");
        Totals t = price(order, st, user, lang);
        if (t.coupon != null && t.discount > 0) user.usedCoupons.add(str(t.coupon, "code"));
    }

    private static void transaction(User user, Store st, long when, double amount, int points, String name) {
        JsonObject tx = new JsonObject();
        tx.addProperty("transactionDate", when);
        tx.addProperty("amount", amount);
        tx.addProperty("pointAmount", points);
        tx.addProperty("name", name);
        tx.addProperty("storeName", st.name());
        tx.addProperty("storeId", st.id);
        user.transactions.add(tx);
        user.points.merge(st.id, points, Integer::sum);
    }

    /** A paid order of the seed's order history, made as the app would and paid with the first card. */
    void seedPastOrder(User user, Store st, long when, JsonArray items) {
        JsonObject body = new JsonObject();
        body.addProperty("storeId", st.id);
        body.addProperty("orderType", "DINE_IN");
        body.addProperty("tableNo", 12);
        body.addProperty("deviceType", "ANDROID");
        JsonObject sub = new JsonObject();
        sub.addProperty("orderStatus", "NEW");
        for (JsonElement i : items) {
            JsonArray line = i.getAsJsonArray();
            arrIn(sub, "orderItemList").add(defaultItem(st, line.get(0).getAsString(), line.get(1).getAsInt(), "en"));
        }
        sub.add("coupons", new JsonArray());
        arrIn(body, "subOrderList").add(sub);
        JsonObject order = newOrder(body, st, user, user.id, when, "en");
        settle(order, st, user, "SAVED", user.cards.get(0).paymentMethodId, 0, when, "en");
    }

    // ---------------------------------------------------------------------------------------
    // History and after payment

    private JsonObject historyEntry(JsonObject order) {
        Store st = s.stores.get(str(order, "storeId"));
        Meta meta = meta(order);
        JsonObject o = new JsonObject();
        o.addProperty("orderId", str(order, "orderId"));
        o.addProperty("storeName", st.name());
        o.addProperty("storeImage", st.image("MAIN"));
        o.addProperty("storeIcon", st.image("LOGO"));
        o.addProperty("orderAmount", meta.paidTotal > 0 ? meta.paidTotal : meta.orderAmount);
        o.addProperty("orderDateStr", Instant.ofEpochMilli(meta.createdAt).atZone(st.zone()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        o.addProperty("orderStatus", str(order, "orderStatus"));
        o.addProperty("storeId", st.id);
        return o;
    }

    private List<JsonObject> historyOf(Call c) {
        String store = c.storeId();
        return ordersOf(c.requireUser(), store == null || store.isEmpty() ? null : c.store());
    }

    private Object latest(Call c) {
        List<JsonObject> list = historyOf(c);
        if (list.isEmpty()) throw error(404, "ORD_ERR_0405", "No orders yet");
        return historyEntry(list.get(0));
    }

    private Object history(Call c) {
        List<JsonObject> list = historyOf(c);
        int size = Math.max(1, c.qInt("size", 10)), page = Math.max(1, c.qInt("page", 1));
        JsonArray current = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) current.add(historyEntry(list.get(i)));
        JsonObject out = new JsonObject();
        out.add("currentPage", current);
        out.addProperty("totalSize", list.size());
        out.addProperty("pageNumber", page);
        out.addProperty("pageSize", size);
        return out;
    }

    /** PostPaymentInfo: the other stores of the group of the order's store (the storeID header), nearest first. */
    private Object postPayment(Call c) {
        JsonObject order = accessible(c, s.orders.get(c.var(0)));
        Store paidAt = c.store();
        if (!paidAt.id.equals(str(order, "storeId"))) throw error(400, "PAY_ERR_0012", "This order was not placed at this store");
        JsonObject gps = paidAt.data.getAsJsonObject("gpsCoordinate");
        List<Store> others = new ArrayList<>();
        for (Store st : s.stores.values()) {
            if (st != paidAt && st.groupId().equals(paidAt.groupId())) others.add(st);
        }
        others.sort(Comparator.comparingDouble(st -> StoreApi.distanceKm(st, num(gps, "latitude", 0), num(gps, "longitude", 0))));
        JsonArray list = new JsonArray();
        for (Store st : others) {
            JsonObject r = new JsonObject();
            r.addProperty("storeId", st.id);
            r.addProperty("storeImgUrl", st.image("MAIN"));
            r.addProperty("storeName", st.name());
            r.add("gpsCoordinate", st.data.get("gpsCoordinate"));
            r.addProperty("address", str(st.data, "address"));
            r.addProperty("userRating", num(st.data, "userRating", 0));
            list.add(r);
        }
        JsonObject out = new JsonObject();
        out.add("storeList", list);
        return out;
    }

    private Object emailBill(Call c) {
        JsonObject order = accessible(c, s.orders.get(c.var(0)));
        String to = str(c.json(), "emailAddress", "").trim();
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error(400, "PAY_ERR_0010", "Please enter a valid e-mail address");
        Store st = s.stores.get(str(order, "storeId"));
        Meta meta = meta(order);
        StringBuilder text = new StringBuilder("Order " + str(order, "orderId") + " at " + st.name() + "\n");
        for (JsonElement sub : arr(order, "subOrderList")) {
            if ("CANCELLED".equals(str(sub.getAsJsonObject(), "orderStatus"))) continue;
            for (JsonElement i : arr(sub.getAsJsonObject(), "orderItemList")) {
                JsonObject item = i.getAsJsonObject();
                text.append((int) num(item, "qty", 1)).append(" x ").append(str(item, "name")).append("  ")
                        .append(money(num(item, "price", 0))).append('\n');
            }
        }
        text.append("Total: ").append(money(meta.paidTotal > 0 ? meta.paidTotal : meta.orderAmount)).append(" (").append(str(order, "orderStatus")).append(')');
        s.mails.add(new String[]{to, "Your bill from " + st.name(), text.toString()});
        System.out.println("[standin] e-mail to " + to + ": your bill for order " + str(order, "orderId"));
        return null;
    }

    /** RatingREST {rating, feedback}; a rating also moves the store's average. */
    private Object rate(Call c) {
        JsonObject order = accessible(c, s.orders.get(c.var(0)));
        JsonObject body = c.json();
        double rating = num(body, "rating", 0);
        if (rating < 0 || rating > 5) throw error(400, "PAY_ERR_0011", "A rating is from 1 to 5 stars");
        Meta meta = meta(order);
        meta.rating = rating;
        meta.feedback = str(body, "feedback");
        if (rating > 0) {
            Store st = s.stores.get(str(order, "storeId"));
            double average = num(st.data, "userRating", 0);
            st.data.addProperty("userRating", round2((average * st.ratingCount + rating) / (st.ratingCount + 1)));
            st.ratingCount++;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Service requests (call a server to the table)

    private String serviceKey(Call c) {
        return c.store().id + "|" + c.requester();
    }

    private Object callService(Call c) {
        if (!c.store().feature("serviceRequestSupported")) {
            throw error(400, "SRV_ERR_0001", "This store does not take service requests in the app");
        }
        String table = str(c.json(), "tableNo", "").trim();
        if (table.isEmpty()) throw error(400, "SRV_ERR_0002", "Which table are you at?");
        JsonObject request = new JsonObject();
        request.addProperty("tableNo", table);
        request.addProperty("requestedAt", Instant.now().toString());
        s.serviceRequests.put(serviceKey(c), request);
        return null;
    }

    private Object serviceStatus(Call c) {
        JsonObject request = s.serviceRequests.get(serviceKey(c));
        if (request == null) throw error(404, "SRV_ERR_0404", "No service request is pending");
        return request;
    }

    private Object cancelService(Call c) {
        JsonObject request = s.serviceRequests.remove(serviceKey(c));
        if (request == null) throw error(404, "SRV_ERR_0404", "No service request is pending");
        return Reply.json(request);
    }
}
