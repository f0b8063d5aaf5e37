/*
 * Stand-in backend (see BackendServer): sign-in (SMS code, token, reset link, Google/Facebook
 * token), the customer's profile, photo, saved cards, QR code and rewards, and the system calls
 * (version check, deferred deep link, crash reports) of the app's backend.
 */
package io.dalvimex.snappy.standin;

import static io.dalvimex.snappy.standin.BackendServer.GSON;
import static io.dalvimex.snappy.standin.BackendServer.RANDOM;
import static io.dalvimex.snappy.standin.BackendServer.arr;
import static io.dalvimex.snappy.standin.BackendServer.digits;
import static io.dalvimex.snappy.standin.BackendServer.error;
import static io.dalvimex.snappy.standin.BackendServer.localize;
import static io.dalvimex.snappy.standin.BackendServer.num;
import static io.dalvimex.snappy.standin.BackendServer.randomHex;
import static io.dalvimex.snappy.standin.BackendServer.round2;
import static io.dalvimex.snappy.standin.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.dalvimex.snappy.standin.BackendServer.Call;
import io.dalvimex.snappy.standin.BackendServer.Reply;
import io.dalvimex.snappy.standin.BackendServer.Store;
import io.dalvimex.snappy.standin.BackendServer.User;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

final class CustomerApi {

    private static final long CODE_LIFETIME_MS = 10 * 60_000L;
    private static final int QR_LIFETIME_S = 300;

    /** A saved card; the non-transient fields are PaymentMethodPreview's. */
    static final class Card {
        String paymentMethodId;
        String brand;
        String last4;
        String expired;
        transient String number;
        transient YearMonth expiry;

        boolean isExpired() {
            return expiry.isBefore(YearMonth.now());
        }
    }

    /** Checks a PaymentMethod {name, no, expiredMonth, expiredYear, csv} and makes the saved card. */
    static Card card(JsonObject body, String id) {
        String number = digits(str(body, "no"));
        if (number.length() < 13 || number.length() > 19 || !luhn(number)) {
            throw error(400, "PAY_ERR_0008", "Please check the card number");
        }
        String brand = number.startsWith("4") ? "VISA"
                : number.matches("(5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d\\d|27[01]\\d|2720)\\d*") ? "MASTER"
                : number.matches("3[47]\\d*") ? "AMEX" : null;
        if (brand == null) throw error(400, "PAY_ERR_0009", "This card type is not accepted");
        YearMonth expiry;
        try {
            int year = Integer.parseInt(digits(str(body, "expiredYear")));
            expiry = YearMonth.of(year < 100 ? 2000 + year : year, Integer.parseInt(digits(str(body, "expiredMonth"))));
        } catch (RuntimeException e) {
            throw error(400, "PAY_ERR_0012", "Please check the expiry date");
        }
        String csv = digits(str(body, "csv"));
        if (!csv.isEmpty() && csv.length() != (brand.equals("AMEX") ? 4 : 3)) {
            throw error(400, "PAY_ERR_0013", "Please check the security code");
        }
        Card card = new Card();
        card.paymentMethodId = id;
        card.brand = brand;
        card.last4 = number.substring(number.length() - 4);
        card.expired = String.format("%02d/%02d", expiry.getMonthValue(), expiry.getYear() % 100);
        card.number = number;
        card.expiry = expiry;
        if (card.isExpired()) throw error(400, "PAY_ERR_0007", "This card has expired");
        return card;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private final BackendServer s;
    private final OrderApi orders;

    CustomerApi(BackendServer s, OrderApi orders) {
        this.s = s;
        this.orders = orders;
        s.route("POST", "/v1/cp/customer/login/request", this::loginRequest);
        s.route("POST", "/v1/cp/customer/login/validate", this::loginValidate);
        s.route("GET", "/v1/customer/token", c -> signedIn(c.requireUser()));
        s.route("POST", "/v1/cp/customer/login/external", this::loginExternal);
        s.route("POST", "/v1/cp/customer/linkExternal", this::linkExternal);
        s.route("POST", "/v1/customer/login/hash/{hash}", this::loginHash);
        s.route("POST", "/v1/customer/forgotpassword", this::forgotPassword);
        s.route("POST", "/v1/customer/changepassword", this::changePassword);
        s.route("POST", "/v1/customer/sms/{mobile}", this::sms);
        s.route("POST", "/v1/customer/activate/{userId}/{code}", this::activate);
        s.route("POST", "/v1/customer", this::createUser);
        s.route("POST", "/v1/customer/{userId}", this::updateUser);
        s.route("POST", "/v1/customer/{userId}/profileImage", this::photo);
        s.route("GET", "/v1/customer/{userId}/paymentmethod", c -> owner(c).cards);
        s.route("POST", "/v1/customer/{userId}/paymentmethod", this::addCard);
        s.route("DELETE", "/v1/customer/{userId}/paymentmethod/{paymentMethodId}", this::deleteCard);
        s.route("GET", "/v1/customer/qrcode", this::qrCode);
        s.route("GET", "/v1/customer/rewards/profile/store", c -> profile(c.requireUser(), c.store(), c.lang()));
        s.route("GET", "/v1/customer/rewards/profile/all", this::profiles);
        s.route("GET", "/v1/customer/rewards/allTransactions", this::transactions);
        s.route("GET", "/v1/rewards/options", c -> localize(c.store().list("rewardOptions"), c.lang()));
        s.route("GET", "/v1/cp/coupon", c -> orders.userCoupons(c.store(), c.user(), c.lang()));
        s.route("POST", "/v1/system/crashreport", this::crashReport);
        s.route("GET", "/v1/system/checkAPIVersion", c -> {
            JsonObject o = new JsonObject();
            o.addProperty("appUrl", "https://service-host.example/app/android");
            // Forced for an app older than the minimum version, when one is set.
            o.addProperty("forceUpgrade", s.minimumVersion != null && olderThan(c.header("app-version"), s.minimumVersion));
            return o;
        });
        s.route("GET", "/v1/system/deeplink", c -> {
            JsonObject command = s.pendingDeeplink;
            s.pendingDeeplink = null;
            return command == null ? new Reply(204, null) : command;
        });
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in

    /** UserREST of this customer; the token is in the body and in the Authorization header. */
    private Reply signedIn(User user) {
        if (user.token == null) {
            user.token = "tk-" + randomHex(16);
            s.tokens.put(user.token, user.id);
        }
        return Reply.json(userJson(user, user.token)).header("Authorization", user.token);
    }

    private static JsonObject userJson(User user, String token) {
        JsonObject o = GSON.toJsonTree(user).getAsJsonObject();
        o.addProperty("password", "");
        o.addProperty("accessToken", token);
        return o;
    }

    /** Compares dotted versions ("1.5.4") part by part; a part that is not a number counts as -1. */
    private static boolean olderThan(String version, String minimum) {
        String[] a = String.valueOf(version).split("\\."), b = minimum.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? part(a[i]) : 0, y = i < b.length ? part(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static int part(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String mobile(String value) {
        String mobile = digits(value);
        if (mobile.length() < 10 || mobile.length() > 15) throw error(400, "USR_ERR_0010", "Please enter a valid mobile number");
        return mobile;
    }

    /** "Sends" a new 6-digit code by SMS: it is logged and kept for lastCode. */
    private void sendCode(String mobile, String referCode) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        s.smsCodes.put(mobile, new String[]{code, String.valueOf(System.currentTimeMillis()), referCode});
        System.out.println("[standin] SMS to " + mobile + ": your verification code is " + code);
    }

    /** Checks and uses up the code sent to this mobile; returns what was kept with it. */
    private String[] useCode(String mobile, String code) {
        String[] sent = s.smsCodes.get(mobile);
        if (sent == null || System.currentTimeMillis() - Long.parseLong(sent[1]) > CODE_LIFETIME_MS
                || !sent[0].equals(String.valueOf(code).trim())) {
            throw error(400, "USR_ERR_0020", "The verification code is not correct");
        }
        s.smsCodes.remove(mobile);
        return sent;
    }

    private User userBy(String field, String value) {
        for (User u : s.users.values()) {
            String v = field.equals("telephone") ? u.telephone : field.equals("email") ? u.email : u.myCode;
            if (v != null && !v.isEmpty() && v.equalsIgnoreCase(value)) return u;
        }
        return null;
    }

    private Object loginRequest(Call c) {
        JsonObject body = c.json();
        String mobile = mobile(str(body, "mobileNumber"));
        String refer = str(body, "referCode", "").trim();
        if (!refer.isEmpty() && userBy("myCode", refer) == null) throw error(400, "USR_ERR_0011", "This referral code is not valid");
        sendCode(mobile, refer.isEmpty() ? null : refer);
        return null;
    }

    /** Signs in by mobile and code; a new mobile number makes a new customer. */
    private Object loginValidate(Call c) {
        JsonObject body = c.json();
        String mobile = mobile(str(body, "mobileNumber"));
        String[] sent = useCode(mobile, str(body, "validationCode"));
        User user = userBy("telephone", mobile);
        if (user == null) {
            user = new User(s.nextId("u"));
            user.telephone = mobile;
            user.myCode = randomHex(4).toUpperCase();
            User referrer = sent[2] == null ? null : userBy("myCode", sent[2]);
            if (referrer != null) {
                user.promoCode = sent[2];
                user.referredBy = referrer.id;
                referrer.referCounter++;
            }
            s.users.put(user.id, user);
        }
        return signedIn(user);
    }

    private static String externalKey(JsonObject body) {
        String type = str(body, "accountType", "");
        String token = str(body, "accessToken", "").trim();
        if (token.isEmpty() || !(type.equals("GOOGLE") || type.equals("FACEBOOK"))) {
            throw error(400, "USR_ERR_0041", "This sign-in provider is not supported");
        }
        return type + ":" + token;
    }

    /**
     * A provider account linked to a customer signs in; an unknown one gets a user without a
     * token, and the app then has the mobile number confirmed and links the account.
     */
    private Object loginExternal(Call c) {
        String userId = s.externalAccounts.get(externalKey(c.json()));
        if (userId != null) return signedIn(s.users.get(userId));
        User blank = new User("");
        blank.paymentGatewayProfileId = "";
        blank.qrCodePic = "";
        return userJson(blank, "");
    }

    private Object linkExternal(Call c) {
        User user = c.requireUser();
        String key = externalKey(c.json());
        String linked = s.externalAccounts.get(key);
        if (linked != null && !linked.equals(user.id)) throw error(409, "USR_ERR_0040", "This account is linked to another customer");
        s.externalAccounts.put(key, user.id);
        return signedIn(user);
    }

    private Object loginHash(Call c) {
        String[] reset = s.resetHashes.remove(c.var(0));
        if (reset == null || Long.parseLong(reset[1]) < System.currentTimeMillis()) {
            throw error(404, "USR_ERR_0050", "This password reset link has expired");
        }
        return signedIn(s.users.get(reset[0]));
    }

    /** Mails a reset link (https://service-host.example/pw?hash=..) valid for a day. */
    private Object forgotPassword(Call c) {
        String email = String.valueOf(c.q("email")).trim();
        User user = userBy("email", email);
        if (user == null) throw error(404, "USR_ERR_0051", "No account uses this e-mail address");
        String hash = randomHex(16);
        s.resetHashes.put(hash, new String[]{user.id, String.valueOf(System.currentTimeMillis() + 86_400_000L)});
        String link = "https://service-host.example/pw?hash=" + hash;
        s.mails.add(new String[]{user.email, "Reset your password", "Open " + link + " to choose a new password."});
        System.out.println("[standin] e-mail to " + user.email + ": reset link " + link);
        return true;
    }

    /** ?email= the account's e-mail (or id); the new password is in the "password" header. */
    private Object changePassword(Call c) {
        User user = c.requireUser();
        String account = String.valueOf(c.q("email")).trim();
        if (!account.equals(user.id) && !account.equalsIgnoreCase(user.email)) {
            throw error(403, "USR_ERR_0003", "You can only change your own password");
        }
        String password = c.header("password");
        if (password == null || password.length() < 6) throw error(400, "USR_ERR_0052", "A password needs at least 6 characters");
        user.password = password;
        return signedIn(user);
    }

    /** Sends a code to a mobile number; for a signed-in customer it is the number to confirm. */
    private Object sms(Call c) {
        String mobile = mobile(c.var(0));
        User user = c.user();
        if (user != null && !mobile.equals(user.telephone)) user.pendingMobile = mobile;
        // A resend keeps the referral code of the pending sign-in.
        String[] pending = s.smsCodes.get(mobile);
        sendCode(mobile, pending == null ? null : pending[2]);
        return null;
    }

    /** Confirms the customer's new (or first) mobile number with the code sent to it. */
    private Object activate(Call c) {
        User user = s.users.get(c.var(0));
        if (user == null) throw error(404, "USR_ERR_0404", "Customer not found");
        String mobile = user.pendingMobile != null ? user.pendingMobile : user.telephone;
        useCode(mobile, c.var(1));
        User other = userBy("telephone", mobile);
        if (other != null && other != user) throw error(409, "USR_ERR_0012", "This mobile number belongs to another account");
        user.telephone = mobile;
        user.pendingMobile = null;
        return signedIn(user);
    }

    // ---------------------------------------------------------------------------------------
    // Profile

    private User owner(Call c) {
        User user = c.requireUser();
        if (!user.id.equals(c.var(0))) throw error(403, "USR_ERR_0003", "This is another customer's account");
        return user;
    }

    /**
     * Applies a UserREST to the account. A changed mobile number is not taken yet: a code is sent
     * to it and the reply carries TelephoneNotVerified: true.
     */
    private Reply applyProfile(User user, JsonObject body) {
        user.firstName = str(body, "firstName", "").trim();
        user.lastName = str(body, "lastName", "").trim();
        String email = str(body, "email", "").trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw error(400, "USR_ERR_0013", "Please enter a valid e-mail address");
        }
        User sameEmail = email.isEmpty() ? null : userBy("email", email);
        if (sameEmail != null && sameEmail != user) throw error(409, "USR_ERR_0014", "This e-mail address is used by another account");
        user.email = email;
        String password = str(body, "password", "");
        if (!password.isEmpty()) user.password = password;
        String telephone = digits(str(body, "telephone"));
        boolean unverified = false;
        if (!telephone.isEmpty() && !telephone.equals(user.telephone)) {
            mobile(telephone);
            User other = userBy("telephone", telephone);
            if (other != null && other != user) throw error(409, "USR_ERR_0012", "This mobile number belongs to another account");
            user.pendingMobile = telephone;
            sendCode(telephone, null);
            unverified = true;
        }
        Reply reply = signedIn(user);
        return unverified ? reply.header("TelephoneNotVerified", "true") : reply;
    }

    private Object createUser(Call c) {
        JsonObject body = c.json();
        if (str(body, "email", "").trim().isEmpty() && digits(str(body, "telephone")).isEmpty()) {
            throw error(400, "USR_ERR_0015", "Please enter a mobile number or an e-mail address");
        }
        User user = new User(s.nextId("u"));
        user.myCode = randomHex(4).toUpperCase();
        s.users.put(user.id, user);
        try {
            return applyProfile(user, body);
        } catch (BackendServer.ApiError e) {
            s.users.remove(user.id);
            throw e;
        }
    }

    private Object updateUser(Call c) {
        return applyProfile(owner(c), c.json());
    }

    /** {"image": base64 JPEG}: kept and served from the image host at the user's profilePic path. */
    private Object photo(Call c) {
        User user = owner(c);
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(str(c.json(), "image", ""));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        boolean jpeg = image.length > 2 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8;
        boolean png = image.length > 8 && (image[0] & 0xFF) == 0x89 && image[1] == 'P';
        if (!jpeg && !png) throw error(400, "USR_ERR_0060", "The picture could not be read");
        String path = "/images/profile/" + user.id + "-" + (++s.sequence) + ".jpg";
        s.uploadedImages.put(path, image);
        user.profilePic = path;
        return signedIn(user);
    }

    private Object addCard(Call c) {
        User user = owner(c);
        Card card = card(c.json(), s.nextId("pm_"));
        for (Card other : user.cards) {
            if (other.number.equals(card.number)) throw error(409, "PAY_ERR_0005", "This card is already saved");
        }
        user.cards.add(card);
        return null;
    }

    private Object deleteCard(Call c) {
        User user = owner(c);
        if (!user.cards.removeIf(card -> card.paymentMethodId.equals(c.var(1)))) {
            throw error(404, "PAY_ERR_0004", "This card is not saved");
        }
        return true;
    }

    /** A fresh QR token for the customer, valid for five minutes; earlier ones end. */
    private Object qrCode(Call c) {
        User user = c.requireUser();
        s.qrTokens.values().removeIf(t -> t[0].equals(user.id));
        String token = randomHex(12);
        s.qrTokens.put(token, new String[]{user.id, String.valueOf(System.currentTimeMillis() + QR_LIFETIME_S * 1000L)});
        JsonObject o = new JsonObject();
        o.addProperty("qrCodeToken", token);
        o.addProperty("expiredTimeInSeconds", QR_LIFETIME_S);
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Rewards

    /** CustomerStoreRewardsREST: points, membership, tier from spending, coupons and punch cards. */
    private JsonObject profile(User user, Store st, String lang) {
        double[] membership = user.members.get(st.id);
        List<JsonObject> paid = orders.paidOrders(user, st);
        double spent = 0;
        for (JsonObject o : paid) spent += orders.meta(o).orderAmount;
        String tier = "";
        double next = -1;
        for (JsonElement t : st.list("tiers")) {
            double min = num(t.getAsJsonObject(), "minSpending", 0);
            if (min <= spent) tier = str(t.getAsJsonObject(), "name");
            else if (next < 0) next = round2(min - spent);
        }
        // 0 at the top tier; -1 (no progress shown) only where the store has no tiers.
        if (next < 0 && !tier.isEmpty()) next = 0;
        JsonArray punchCards = new JsonArray();
        for (JsonElement p : st.list("punchCards")) {
            JsonObject card = p.getAsJsonObject().deepCopy();
            String tag = str(card, "countTag");
            int earned = 0;
            for (JsonObject o : paid) {
                for (JsonElement sub : arr(o, "subOrderList")) {
                    for (JsonElement i : arr(sub.getAsJsonObject(), "orderItemList")) {
                        JsonObject menuItem = st.menuItem(str(i.getAsJsonObject(), "code"));
                        boolean tagged = false;
                        for (JsonElement g : arr(menuItem, "groupingTags")) tagged |= g.getAsString().equals(tag);
                        if (tagged) earned += (int) num(i.getAsJsonObject(), "qty", 1);
                    }
                }
            }
            card.remove("countTag");
            card.addProperty("storeName", st.name());
            card.addProperty("earned", earned);
            punchCards.add(card);
        }
        JsonObject o = new JsonObject();
        o.addProperty("credit", membership == null ? 0 : membership[1]);
        o.addProperty("tierString", tier);
        o.addProperty("balance", membership == null ? 0 : membership[0]);
        o.addProperty("storeName", st.name());
        o.addProperty("storeId", st.id);
        o.addProperty("rewardsLogoUrl", st.image("LOGO"));
        o.addProperty("rewardsCardUrl", st.image("REWARD"));
        o.addProperty("points", user.points.getOrDefault(st.id, 0));
        o.add("coupons", orders.userCoupons(st, user, lang));
        o.add("punchCards", punchCards);
        o.addProperty("isMember", membership != null);
        o.addProperty("spendToNextLevel", next);
        o.addProperty("totalSpending", round2(spent));
        return o;
    }

    private Object profiles(Call c) {
        User user = c.requireUser();
        String group = c.q("whiteLabelGroupId");
        JsonArray out = new JsonArray();
        for (Store st : s.stores.values()) {
            if (group == null || group.isEmpty() || group.equals(st.groupId())) out.add(profile(user, st, c.lang()));
        }
        return out;
    }

    /** RewardTransaction[], newest first, a page of size from page 1; Response-Size is the total. */
    private Object transactions(Call c) {
        User user = c.requireUser();
        String store = c.storeId();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : user.transactions) if (store == null || store.isEmpty() || store.equals(str(t, "storeId"))) list.add(t);
        list.sort(Comparator.comparingLong((JsonObject t) -> t.get("transactionDate").getAsLong()).reversed());
        int size = Math.max(1, c.qInt("size", 15)), page = Math.max(1, c.qInt("page", 1));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) out.add(list.get(i));
        return Reply.json(out).header("Response-Size", list.size());
    }

    private Object crashReport(Call c) {
        JsonObject report = c.json();
        s.crashReports.add(report);
        System.out.println("[standin] crash report from " + str(report, "appName") + " " + str(report, "appVersion"));
        return true;
    }
}
