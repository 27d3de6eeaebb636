package jp.ixsavel.stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixsavel.stubserver.Store.Comment;
import jp.ixsavel.stubserver.Store.Post;
import jp.ixsavel.stubserver.Store.Talk;
import jp.ixsavel.stubserver.Store.User;

import static jp.ixsavel.stubserver.J.o;
import static jp.ixsavel.stubserver.StubServer.AUTH;
import static jp.ixsavel.stubserver.StubServer.NO;
import static jp.ixsavel.stubserver.StubServer.OPT;
import static jp.ixsavel.stubserver.StubServer.UNLOCKED;
import static jp.ixsavel.stubserver.StubServer.err;

/**
 * The older API (form, multipart and query requests; JSON answers with a "result" object whose
 * code is 0 on success). Paths are relative to the app's base, /app.
 */
final class Legacy {
    private Legacy() {
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            throw err(1001, 400, "Not a number: " + s);
        }
    }

    static User publicUser(Store st, String code) {
        for (User u : st.users.values()) if (code.equals(u.publicId) || code.equals(u.id)) return u;
        throw err(1002, 404, "The user was not found.");
    }

    static <T> List<T> page(List<T> l, long offset, long limit) {
        int from = (int) Math.min(Math.max(offset, 0), l.size());
        return new ArrayList<>(l.subList(from, (int) Math.min(l.size(), from + Math.max(limit, 0))));
    }

    static String cursor(List<?> l, long offset, long limit) {
        return offset + limit < l.size() ? String.valueOf(offset + limit) : null;
    }

    private static Map<String, Object> self(Store st, User u) {
        return o("user", st.oldUser(u, u), "userSetting", st.userSetting(u));
    }

    /** Issues a new auth id for the user on a device; moving the account drops the other devices. */
    private static String login(Store st, User u, String uuid, boolean move) {
        if (u.status != 0) throw err(700, 403, "This account has been withdrawn.");
        st.auths.values().removeIf(a -> a[0].equals(u.id) && (move || a[1].equals(uuid)));
        String id = "a-" + st.hex(24);
        st.auths.put(id, new String[]{u.id, uuid == null ? "" : uuid});
        return id;
    }

    private static Map<String, Object> loggedIn(Store st, User u, String uuid, boolean move) {
        Map<String, Object> m = self(st, u);
        m.put("authId", login(st, u, uuid, move));
        return m;
    }

    private static void issue(StubServer s, String key, String target) {
        String code = String.format("%04d", s.store.rnd.nextInt(10000));
        s.store.codes.put(key, code);
        s.code(target, code);
    }

    private static Store.Regist newRegist(Store st, String kind, String value) {
        Store.Regist g = new Store.Regist();
        g.kind = kind;
        g.value = value;
        st.regists.put("r" + st.hex(24), g);
        return g;
    }

    private static String tokenOf(Store st, Store.Regist g) {
        for (Map.Entry<String, Store.Regist> e : st.regists.entrySet()) if (e.getValue() == g) return e.getKey();
        return null;
    }

    private static Store.Regist regist(Store st, String token) {
        Store.Regist g = token == null ? null : st.regists.get(token);
        if (g == null) throw err(401, 401, "The registration has expired. Please start again.");
        return g;
    }

    /** The account that already uses a verified phone, mail or SNS account, or null. */
    private static User owner(Store st, Store.Regist g) {
        for (User u : st.users.values()) {
            String v = g.kind.equals("tel") ? u.tel : g.kind.equals("mail") ? u.mail : g.kind.equals("twitter") ? u.twId : u.fbId;
            if (u.status == 0 && g.value.equalsIgnoreCase(v == null ? "" : v)) return u;
        }
        return null;
    }

    private static void bind(User u, Store.Regist g, String password) {
        switch (g.kind) {
            case "tel":
                u.tel = g.value;
                break;
            case "mail":
                if (password != null) u.pwHash = Store.hash(checkPassword(password));
                if (u.pwHash == null) throw err(1001, 400, "A password is required for mail login.");
                u.mail = g.value;
                break;
            case "twitter":
                u.twId = g.value;
                u.twToken = g.token;
                u.twSecret = g.secret;
                break;
            default:
                u.fbId = g.value;
                u.fbToken = g.token;
        }
    }

    private static void unbind(User u, String kind) {
        if (kind.equals("twitter")) u.twId = u.twToken = u.twSecret = null;
        else if (kind.equals("facebook")) u.fbId = u.fbToken = null;
        else if (kind.equals("mail")) u.mail = u.pwHash = null;
        else u.tel = null;
    }

    /** The password reset page: a form for the mail address, and one for the code and the new password. */
    private static StubServer.Raw resetPage(String mail, String message) {
        String m = StubServer.esc(mail), html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Password reset</title></head><body>"
                + "<h1>Password reset</h1><p>" + StubServer.esc(message) + "</p>"
                + "<form method=\"post\"><input type=\"email\" name=\"mail\" value=\"" + m + "\"><button>Send a code</button></form>"
                + "<form method=\"post\"><input type=\"email\" name=\"mail\" value=\"" + m + "\"><input name=\"authCode\">"
                + "<input type=\"password\" name=\"password\"><button>Set the password</button></form></body></html>";
        return new StubServer.Raw(200, "text/html; charset=UTF-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static String checkPassword(String pw) {
        if (pw == null || pw.length() < 6 || pw.length() > 20) throw err(1106, 400, "Use 6 to 20 characters for the password.");
        if (!pw.matches("[\\x21-\\x7e]+")) throw err(1106, 400, "The password contains characters that cannot be used.");
        return pw;
    }

    private static String phone(String tel) {
        String t = tel.replaceAll("[^0-9+]", "");
        if (t.length() < 7) throw err(1001, 400, "The phone number is not valid.");
        return t;
    }

    private static Map<String, Object> prefill(StubServer s, Store st, Store.Regist g, String snsToken) {
        User u = owner(st, g);
        String[] p = s.snsProfile(snsToken);
        return o("user", u != null ? st.oldUser(u, null) : o("userId", null, "name", p[0], "detail", p[1], "image", p[2], "thumbnail", p[2], "update", Store.now()));
    }

    private static void image(Store st, StubServer.Req r, String part, boolean delete, java.util.function.Consumer<String> set) {
        if (r.files.containsKey(part)) set.accept(st.put(r.files.get(part)));
        else if (delete) set.accept("");
    }

    /** talks plus their owners and members, with the other TalkAllInfo lists empty. */
    private static Map<String, Object> talkAll(Store st, User v, Talk talk, Collection<Talk> talks) {
        Store.Refs refs = st.new Refs(v);
        if (talk != null) refs.talk(talk);
        for (Talk t : talks) refs.talk(t);
        return o("talk", talk == null ? null : st.talkDto(talk, v), "talks", st.talkDtos(talks, v), "sourceTalks", new ArrayList<>(),
                "posts", new ArrayList<>(), "comments", new ArrayList<>(), "users", refs.userList(), "packs", new ArrayList<>());
    }

    private static List<Talk> talksOf(Store st, Predicate<Talk> f) {
        List<Talk> l = new ArrayList<>();
        for (Talk t : st.talks.values()) if (!t.delete && f.test(t)) l.add(t);
        l.sort(Comparator.comparingLong((Talk t) -> t.update).reversed());
        return l;
    }

    private static void checkOwner(Talk t, User u) {
        if (!t.owner.equals(u.id)) throw err(1003, 403, "Only the talk owner can do this.");
    }

    private static void checkNotBlocked(Store st, Talk t, User u) {
        if (st.blocks(st.users.get(t.owner), u)) throw err(1304, 403, "You cannot view this talk.");
    }

    /** Gap answers: the changes after a version, at most 100, oldest first. */
    private static <T> List<T> gap(Store st, List<T> items, java.util.function.ToLongFunction<T> ver, long version, Map<String, Object> out) {
        List<T> l = new ArrayList<>();
        for (T x : items) if (ver.applyAsLong(x) > version) l.add(x);
        l.sort(Comparator.comparingLong(ver));
        boolean more = l.size() > 100;
        if (more) l = new ArrayList<>(l.subList(0, 100));
        out.put("paging", o("limit", 100, "next", more ? ver.applyAsLong(l.get(99)) : null, "version", st.ver));
        return l;
    }

    static List<Map<String, Object>> bodyItems(Object body) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object x : J.list(body)) {
            Map<String, Object> b = new LinkedHashMap<>(J.map(x));
            long t = J.n(b, "bodyType", 0);
            if (t < 1 || t > 16) throw err(1001, 400, "Unknown body type: " + b.get("bodyType"));
            b.put("bodyType", (int) t);
            l.add(b);
        }
        return l;
    }

    /** Creates a post from the app's {"post":{talkId, localId, postType, body}} with an optional photo file. */
    static Post createPost(Store st, User me, Map<String, Object> post, StubServer.Part photo, Map<String, Object> movie) {
        Talk t = st.talk(J.s(post, "talkId"));
        checkNotBlocked(st, t, me);
        if (!t.member(me.id)) throw err(1003, 403, "Only the talk's members can post to it.");
        if (t.status >= 3) throw err(1003, 403, "This talk is closed.");
        List<Map<String, Object>> body = bodyItems(post.get("body"));
        // An "image" part without a photo item (a shared picture) is the post's photo.
        if (photo != null && body.stream().noneMatch(b -> J.n(b, "bodyType", 0) == 3)) body.add(o("bodyType", 3));
        for (Map<String, Object> b : body) {
            if (J.n(b, "bodyType", 0) != 3) continue;
            String url = photo != null ? st.put(photo) : J.s(b, "image");
            if (st.mediaOf(url) == null) throw err(1001, 400, "The photo is missing.");
            b.put("image", url);
            b.put("thumbnail", url);
        }
        if (movie != null) body.add(movie);
        if (body.isEmpty()) throw err(1001, 400, "The post is empty.");
        return st.addPost(t, me, J.s(post, "localId"), (int) J.n(post, "postType", 1), body);
    }

    private static Map<String, Object> postAnswer(Store st, User me, Post p) {
        Store.Refs r = st.new Refs(me).refs(p);
        return o("post", st.oldPost(p), "comments", st.oldComments(r.comments.values()), "packs", new ArrayList<>(), "users", r.userList(),
                "sourcePosts", st.oldPosts(r.sources.values()), "sourceTalk", p.src == null ? null : st.talkDto(p.src.t, me));
    }

    private static boolean isMedia(Post p) {
        Post s = p.type == 5 && p.src != null ? p.src : p;
        return !p.delete && (s.type == 3 || s.type == 6 || s.type == 7 || s.type == 8 || s.type == 9);
    }

    private static Map<String, Object> mediaItem(Store st, Post p) {
        Post s = p.type == 5 && p.src != null ? p.src : p;
        Map<String, Object> m = o("talkId", p.t.id, "postId", p.id, "postType", p.type, "sourcePostType", s == p ? 0 : s.type,
                "image", null, "thumbnail", null, "width", 0, "height", 0, "movieUrlHls", null, "movieUrlNormal", null, "movieUrlHq", null,
                "thumbnailUrl", null, "cansave", true);
        for (Map<String, Object> b : s.body) {
            long bt = J.n(b, "bodyType", 0);
            if (bt == 3 || bt == 9) {
                Store.Media md = st.mediaOf(J.s(b, "image"));
                m.put("image", b.get("image"));
                m.put("thumbnail", bt == 3 ? b.get("thumbnail") : b.get("image"));
                m.put("width", md != null ? md.w : J.n(b, "imageWidth", 0));
                m.put("height", md != null ? md.h : J.n(b, "imageHeight", 0));
            } else if (bt == 8) {
                for (String k : new String[]{"movieUrlHls", "movieUrlNormal", "movieUrlHq", "thumbnailUrl", "width", "height"}) m.put(k, b.get(k));
                m.put("image", b.get("thumbnailUrl"));
                m.put("thumbnail", b.get("thumbnailUrl"));
            }
        }
        return m;
    }

    /** Talk comments and post comments, newest first, in a window around a cursor. */
    private static List<Comment> window(List<Comment> all, StubServer.Req r) {
        Long cursor = r.s("cursorId") == null ? null : r.l("cursorId", 0);
        int limit = r.i("limit", 20);
        boolean next = "next".equals(r.s("direction"));
        List<Comment> l = new ArrayList<>();
        for (Comment c : all) if (cursor == null || (next ? c.id > cursor : c.id < cursor)) l.add(c);
        l = cursor != null && next ? page(l, 0, limit) : page(l, l.size() - limit, limit);
        java.util.Collections.reverse(l);
        return l;
    }

    private static String highlight(String text, String q) {
        String h = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        if (q.isEmpty()) return h;
        return Pattern.compile(Pattern.quote(q.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")), Pattern.CASE_INSENSITIVE)
                .matcher(h).replaceAll(mr -> "<span class=\"hlword1\">" + Matcher.quoteReplacement(mr.group()) + "</span>");
    }

    private static Map<String, Object> postSearch(Store st, StubServer.Req r, Predicate<Post> kind) {
        String q = r.s("query", "").trim().toLowerCase();
        String tag = q.startsWith("#") ? q.substring(1) : null;
        List<Post> hits = new ArrayList<>();
        for (Talk t : st.talks.values()) {
            if (t.delete) continue;
            for (Post p : t.posts) {
                if (p.delete || p.type >= 100 || !kind.test(p)) continue;
                String text = Store.text(p.body).toLowerCase();
                boolean tagHit = false;
                for (String x : p.tags) tagHit |= x.equalsIgnoreCase(tag != null ? tag : q);
                if (tagHit || (!q.isEmpty() && text.contains(q))) hits.add(p);
            }
        }
        hits.sort(Comparator.comparingLong((Post p) -> p.time).reversed());
        long offset = r.l("offset", 0), limit = r.l("limit", 20);
        List<Object> out = new ArrayList<>();
        for (Post p : page(hits, offset, limit)) {
            Store.Refs refs = st.new Refs(r.me).refs(p);
            out.add(o("post", st.oldPost(p), "talk", st.talkDto(p.t, r.me), "comments", st.oldComments(refs.comments.values()),
                    "users", refs.userList(), "text", highlight(Store.text(p.body), r.s("query", "").trim())));
        }
        return o("hitCount", hits.size(), "next", offset + limit < hits.size(), "talkPosts", out);
    }

    private static Map<String, Object> scrollTalks(String id, String title, List<Talk> l, int offset, int limit, boolean withNext) {
        List<Object> ids = new ArrayList<>();
        for (Talk t : page(l, offset, limit)) ids.add(t.id);
        return o("type", "scrollTalks", "sectionId", id, "sectionTitle", title, "sectionPath", id,
                "next", withNext && offset + limit < l.size() ? offset + limit : null, "talkIds", ids);
    }

    /** Trend pages computed from the data: ranking, new talks and much retalked or clapped posts. */
    private static Map<String, Object> published(Store st, User me, String path, String offset) {
        Map<String, List<Talk>> sections = new LinkedHashMap<>();
        sections.put("ranking", st.rankedTalks());
        List<Talk> fresh = talksOf(st, t -> t.status <= 2);
        fresh.sort(Comparator.comparingLong((Talk t) -> t.start).reversed());
        sections.put("new", fresh);
        String[] titles = {"Ranking", "New talks"};
        Set<Talk> used = new LinkedHashSet<>();
        if (sections.containsKey(path)) {
            String title = path.equals("ranking") ? titles[0] : titles[1];
            List<Talk> l = sections.get(path);
            int off = offset == null ? 0 : (int) num(offset);
            Map<String, Object> layout = scrollTalks(path, title, l, off, 20, offset == null);
            used.addAll(page(l, off, 20));
            if (offset == null) return o("layouts", List.of(layout), "talks", st.talkDtos(used, me));
            return o("talks", st.talkDtos(used, me), "next", off + 20 < l.size() ? off + 20 : null, "layout", layout);
        }
        List<Object> layouts = new ArrayList<>();
        List<Talk> ranked = sections.get("ranking");
        if (!ranked.isEmpty()) {
            List<Object> rankings = new ArrayList<>();
            for (Talk t : page(ranked, 0, 4)) rankings.add(o("rankingNumber", String.valueOf(rankings.size() + 1), "talkId", t.id));
            used.addAll(page(ranked, 0, 4));
            layouts.add(o("type", "moreRealRankingTalks", "sectionId", "ranking", "sectionTitle", titles[0], "sectionPath", "ranking",
                    "pagePath", null, "nextTitle", "See more", "officialFlg", false, "layoutType", ranked.size() >= 4 ? 1 : 0, "rankings", rankings));
        }
        if (!fresh.isEmpty()) {
            layouts.add(scrollTalks("new", titles[1], fresh, 0, 10, true));
            used.addAll(page(fresh, 0, 10));
        }
        List<Post> hot = new ArrayList<>();
        for (Talk t : st.talks.values()) for (Post p : t.posts) if (!t.delete && !p.delete && p.type < 100 && p.type != 5 && p.rt + p.good > 0) hot.add(p);
        hot.sort(Comparator.comparingInt((Post p) -> p.rt * 10 + p.good).reversed());
        hot = page(hot, 0, Math.min(10, hot.size() / 2 * 2));
        if (!hot.isEmpty()) {
            Store.Refs refs = st.new Refs(me);
            for (Post p : hot) refs.post(p);
            for (Post p : hot) used.add(p.t);
            layouts.add(o("type", "scrollPosts", "sectionId", "posts", "sectionTitle", "Popular posts", "sectionPath", null, "pagePath", null,
                    "nextTitle", "", "users", refs.userList(), "posts", st.oldPosts(hot)));
        }
        return o("layouts", layouts, "talks", st.talkDtos(used, me));
    }

    private static byte[] qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        return Store.png(img);
    }

    private static void follow(Store st, User me, User u, boolean on) {
        if (u == me) throw err(1001, 400, "You cannot follow yourself.");
        if (on && (st.blocks(u, me) || st.blocks(me, u))) throw err(1003, 403, "You cannot follow this user.");
        if (on ? me.following.add(u.id) : me.following.remove(u.id)) {
            if (on) st.notice(u.id, me, 5, "followed you", "", null, null, null);
            st.touch(u);
            st.touch(me);
        }
    }

    private static void followTalk(Store st, User me, Talk t, boolean on) {
        if (on) checkNotBlocked(st, t, me);
        if (on ? t.followers.add(me.id) : t.followers.remove(me.id)) {
            t.related.add(me.id);
            if (on) st.notice(t.owner, me, 4, "followed your talk", t.name, t, null, null);
            st.touch(t);
        }
    }

    private static void addMembers(Store st, User me, Talk t, List<String> ids) {
        List<String> added = new ArrayList<>();
        for (String id : ids) {
            User u = st.user(id);
            if (t.member(u.id) || u.status != 0 || st.blocks(u, me)) continue;
            t.members.add(u.id);
            t.former.remove(u.id);
            t.related.add(u.id);
            t.joined.put(u.id, Store.now());
            added.add(u.id);
        }
        if (added.isEmpty()) return;
        st.systemPost(t, me, 101, added);
        st.talkNotice(added, 0x00020013, t);
        Set<String> others = st.audience(t);
        others.removeAll(added);
        st.talkNotice(others, 0x00020012, t);
    }

    private static Map<String, Object> userList(Store st, User v, List<User> l, StubServer.Req r) {
        long off = r.s("cursorId") == null ? r.l("offset", 0) : r.l("cursorId", 0), limit = r.l("limit", 20);
        List<Object> out = new ArrayList<>();
        for (User u : page(l, off, limit)) out.add(st.oldUser(u, v));
        return o("cursorId", cursor(l, off, limit), "users", out);
    }

    private static List<User> newestFirst(Collection<User> c) {
        List<User> l = new ArrayList<>(c);
        java.util.Collections.reverse(l);
        return l;
    }

    static void routes(StubServer s) {
        Store st = s.store;

        // ------------------------------------------------------------ bootstrap and common
        s.legacy("GET /appinfo", NO, r -> o("appinfo", o("storeUrl", "market://details?id=jp.ixsavel", "reviewUrl", "", "reviewAppealTrigger", 0,
                "ogDomain", s.host + ":" + s.port(), "ogSsl", false, "force", s.forceUpdate, "hashtagRegex", "#[^\\s#]+",
                "twitterUrlRegex", "https?://(mobile\\.)?twitter\\.com/\\w+/status/\\d+", "commentPollingInterval", 3000,
                "postNumInfoRequestInterval", 10000, "postNumInfoPollingInterval", 30000, "webSocketDomain", s.host,
                "showedJasrac", false, "maxPostCommentCount", 500, "webSocketPort", s.wsPort(), "loginDisplayType", 0)));
        s.legacy("POST /token/publish", NO, r -> {
            String[] a = st.auths.get(r.s("authId", ""));
            User u = a == null || !a[1].equals(r.s("uuid", "")) ? null : st.users.get(a[0]);
            if (u == null || u.status != 0) throw err(700, 403, "This account cannot be used on this device.");
            String token = st.hex(32);
            st.tokens.put(token, u.id);
            return o("token", token);
        });
        s.legacy("POST /token/onetime/publish", AUTH, r -> {
            Talk t = st.talk(r.s("authId"));
            if (!t.member(r.me.id)) throw err(1003, 403, "Only the talk's members can post to it.");
            String token = st.hex(32);
            st.onetime.put(token, r.me.id);
            return o("token", token);
        });
        s.legacy("POST /user/device/register", AUTH, r -> {
            r.me.devices.add(r.req("deviceToken"));
            return o();
        });
        s.legacy("GET /scheme", OPT, r -> {
            Matcher ua = Pattern.compile("(?:^|\\s)([A-Za-z][\\w+.-]*)/\\S+ \\(Android;").matcher(r.headers.getOrDefault("user-agent", ""));
            String app = (ua.find() ? ua.group(1) : "app") + "://" + s.host + "/", scheme = null;
            try {
                java.net.URL u = new java.net.URL(r.req("url"));
                String[] seg = StubServer.split(u.getPath());
                if (seg.length == 2 && seg[0].equals("u")) scheme = app + "showUserProfile?userId=" + publicUser(st, seg[1]).id;
                else if ((seg.length == 2 || seg.length == 3) && (seg[0].equals("t") || seg[0].equals("lp")) && !st.talk(seg[1]).delete)
                    scheme = app + "showTalk/" + seg[1] + (seg.length == 3 ? "/" + num(seg[2]) : "");
            } catch (java.net.MalformedURLException | StubServer.ApiEx ignored) {
            }
            return o("scheme", scheme);
        });
        s.legacy("GET /pickupword", OPT, r -> {
            List<Object> out = new ArrayList<>();
            for (String id : r.ids("ids")) {
                List<String> words = new ArrayList<>();
                if (id.equals("1")) for (String t : page(st.trendTags(), 0, 10)) words.add("#" + t);
                if (words.isEmpty()) for (Talk t : page(st.rankedTalks(), 0, 10)) words.add(t.name);
                out.add(o("id", num(id), "title", id.equals("1") ? "Trending" : "Popular talks", "words", words));
            }
            return o("pickupWords", out);
        });
        s.legacy("GET /message/post", AUTH, r -> o("messages", List.of("What's happening?", "Share something with your talk", "Say hello to your followers")));
        s.legacy("GET /talk/post/guides", NO, r -> o("guideImages", new ArrayList<>()));
        s.legacy("POST /addressbook/upload", AUTH, r -> {
            for (String t : r.ids("telephones")) r.me.book.add(t.replaceAll("[^0-9+]", ""));
            return o();
        });
        s.legacy("GET /deleted/gap", AUTH, r -> {
            List<Post> ps = new ArrayList<>();
            List<Comment> cs = new ArrayList<>();
            for (Talk t : st.talks.values()) {
                if (!t.related.contains(r.me.id)) continue;
                for (Post p : t.posts) if (p.delete) ps.add(p);
                for (Comment c : t.comments) if (c.delete) cs.add(c);
            }
            Map<String, Object> out = o();
            long v = r.l("version", 0);
            out.put("posts", st.oldPosts(gap(st, ps, p -> p.ver, v, out)));
            out.put("comments", st.oldComments(gap(st, cs, c -> c.ver, v, o())));
            return out;
        });
        s.legacy("* /log/*", OPT, r -> {
            Map<String, Object> e = o("log", r.vars.get("*"), "user", r.me == null ? null : r.me.id, "time", Store.now());
            r.p.forEach((k, v) -> e.put(k, v.get(0)));
            st.events.add(e);
            return o();
        });
        s.legacy("GET /api/og", UNLOCKED, r -> {
            String url = StubServer.dec(r.req("url"));
            try {
                return o("data", StubServer.openGraph(url), "error", null);
            } catch (Exception e) {
                return o("data", null, "error", o("message", e.getMessage()));
            }
        });

        // ------------------------------------------------------------ registration and login
        s.legacy("POST /account/publish", NO, r -> {
            String tel = phone(r.req("telephone"));
            issue(s, "tel:" + tel, tel);
            // The number the app calls to verify by voice (checked by /account/callcheck).
            return o("ivrAddress", "0120000000", "mail", null);
        });
        s.legacy("POST /account/preregister", NO, r -> {
            String tel = phone(r.req("telephone"));
            if (!r.req("authCode").equals(st.codes.get("tel:" + tel))) throw err(1010, 400, "The code is not correct.");
            st.codes.remove("tel:" + tel);
            return o("regist", o("registToken", tokenOf(st, newRegist(st, "tel", tel)), "mail", null), "snsUser", null);
        });
        s.legacy("POST /account/callcheck", NO, r -> {
            // No phone line here: a number that asked for a code counts as verified.
            String tel = phone(r.req("telephone"));
            if (st.codes.remove("tel:" + tel) == null) throw err(1010, 400, "No call from this number has been verified.");
            return o("regist", o("registToken", tokenOf(st, newRegist(st, "tel", tel))));
        });
        s.legacy("POST /account/mail/publish", NO, r -> {
            String mail = r.req("mail").trim().toLowerCase();
            if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(1001, 400, "The mail address is not valid.");
            issue(s, "mail:" + mail, mail);
            return o("mail", mail, "ivrAddress", null);
        });
        s.legacy("POST /account/mail/preregister", NO, r -> {
            String mail = r.req("mail").trim().toLowerCase();
            if (!r.req("authCode").equals(st.codes.get("mail:" + mail))) throw err(1010, 400, "The code is not correct.");
            st.codes.remove("mail:" + mail);
            return o("regist", o("registToken", tokenOf(st, newRegist(st, "mail", mail)), "mail", mail), "snsUser", null);
        });
        for (String sns : new String[]{"twitter", "facebook"}) {
            s.legacy("POST /account/" + sns + "/preregister", NO, r -> {
                Store.Regist g = new Store.Regist();
                g.kind = sns;
                g.value = r.req(sns + "UserId");
                g.token = r.req("accessToken");
                g.secret = r.s("accessSecretToken");
                if (owner(st, g) != null) throw err(1008, 409, "This account is already registered.");
                st.regists.put("r" + st.hex(24), g);
                String[] p = s.snsProfile(g.token);
                return o("regist", o("registToken", tokenOf(st, g), "mail", null), "snsUser", o("nickname", p[0], "description", p[1], "image", p[2]));
            });
        }
        s.legacy("GET /account/inherit/info", NO, r -> {
            User u = owner(st, regist(st, r.s("registToken")));
            if (u == null) throw err(1005, 404, "No account uses this yet.");
            return o("user", st.oldUser(u, null));
        });
        s.legacy("POST /account/inherit", NO, r -> {
            Store.Regist g = regist(st, r.s("registToken"));
            User u = owner(st, g);
            if (u == null) throw err(1005, 404, "No account uses this yet.");
            st.regists.remove(r.s("registToken"));
            return loggedIn(st, u, r.req("uuid"), true);
        });
        s.legacy("POST /account/register", NO, r -> {
            Store.Regist g = regist(st, r.s("registToken"));
            // A login an old account holds moves to the new one (the take-over screen's "new account"),
            // a mail login with its password, since that path asks for none.
            User old = owner(st, g);
            String name = r.req("name").trim(), uuid = r.req("uuid");
            User u = new User();
            do u.id = "u" + st.alnum(9); while (st.users.containsKey(u.id));
            u.publicId = u.id;
            u.name = name;
            u.detail = r.s("detail", "");
            if (old != null && g.kind.equals("mail")) u.pwHash = old.pwHash;
            bind(u, g, r.s("password"));
            if (old != null) {
                unbind(old, g.kind);
                st.touch(old);
            }
            image(st, r, "image", false, url -> u.image = u.thumb = url);
            st.users.put(u.id, u);
            st.touch(u);
            st.regists.remove(r.s("registToken"));
            Talk t = st.newTalk(u, 1, u.name, u.detail);
            t.image = u.image;
            t.thumb = u.thumb;
            u.mainTalk = t.id;
            st.systemPost(t, u, 100, List.of());
            Map<String, Object> m = loggedIn(st, u, uuid, false);
            m.put("talk", st.talkDto(t, u));
            return m;
        });
        s.legacy("POST /account/mail/login", NO, r -> {
            String mail = r.req("mail").trim().toLowerCase(), pw = Store.hash(r.s("password", ""));
            for (User u : st.users.values()) if (u.status == 0 && mail.equalsIgnoreCase(u.mail) && pw.equals(u.pwHash)) return loggedIn(st, u, r.req("uuid"), false);
            throw err(1009, 400, "The mail address or password is not correct.");
        });
        s.legacy("POST /account/twitter/login", NO, r -> {
            for (User u : st.users.values())
                if (u.status == 0 && r.req("twitterUserId").equals(u.twId)) {
                    u.twToken = r.s("twitterToken");
                    u.twSecret = r.s("twitterSecret");
                    return loggedIn(st, u, r.req("uuid"), false);
                }
            throw err(1007, 404, "This Twitter account is not registered.");
        });
        s.legacy("POST /account/facebook/login", NO, r -> {
            for (User u : st.users.values())
                if (u.status == 0 && r.req("facebookUserId").equals(u.fbId)) {
                    u.fbToken = r.s("accessToken");
                    return loggedIn(st, u, r.req("uuid"), false);
                }
            throw err(1007, 404, "This Facebook account is not registered.");
        });
        s.legacy("GET /account/twitter/accessToken", NO, r -> {
            for (String[] a : st.auths.values()) {
                User u = st.users.get(a[0]);
                if (a[1].equals(r.s("uuid")) && u.twId != null) {
                    Store.Regist g = newRegist(st, "twitter", u.twId);
                    return o("twitterToken", u.twToken, "twitterSecret", u.twSecret, "twitterUserId", u.twId, "registToken", tokenOf(st, g), "user", null);
                }
            }
            throw err(1007, 404, "No Twitter account is linked on this device.");
        });
        s.legacy("GET /account/twitter/info", OPT, r -> {
            Store.Regist g = regist(st, r.s("registToken"));
            return prefill(s, st, g, g.kind.equals("twitter") ? g.token : null);
        });
        s.legacy("POST /account/twitter/register", OPT, r -> {
            Store.Regist g = regist(st, r.s("registToken"));
            if (g.kind.equals("twitter")) {
                g.token = r.s("oauthToken", g.token);
                g.secret = r.s("oauthTokenSecret", g.secret);
            }
            return prefill(s, st, g, r.s("oauthToken"));
        });
        s.legacy("POST /account/facebook/register", OPT, r -> {
            Store.Regist g = regist(st, r.s("registToken"));
            if (g.kind.equals("facebook")) g.token = r.s("accessToken", g.token);
            return prefill(s, st, g, r.s("accessToken"));
        });
        s.legacy("POST /account/password/check", OPT, r -> {
            checkPassword(r.s("password"));
            return o();
        });
        s.legacy("POST /account/addRegisterType", AUTH, r -> {
            Store.Regist g = regist(st, r.s("registToken"));
            User other = owner(st, g);
            if (other != null && other != r.me) throw err(1008, 409, "This is already used by another account.");
            bind(r.me, g, r.s("password"));
            st.regists.remove(r.s("registToken"));
            st.touch(r.me);
            return self(st, r.me);
        });
        for (String kind : new String[]{"twitter", "facebook", "mail", "sms"}) {
            s.legacy("POST /account/remove/" + kind, AUTH, r -> {
                User u = r.me;
                int methods = (u.tel != null ? 1 : 0) + (u.mail != null ? 1 : 0) + (u.twId != null ? 1 : 0) + (u.fbId != null ? 1 : 0);
                boolean has = kind.equals("twitter") ? u.twId != null : kind.equals("facebook") ? u.fbId != null : kind.equals("mail") ? u.mail != null : u.tel != null;
                if (has && methods < 2) throw err(1020, 400, "At least one way to log in must remain.");
                unbind(u, kind);
                st.touch(u);
                return self(st, u);
            });
        }
        s.legacy("POST /account/password/change", AUTH, r -> {
            String cur = r.s("currentPassword", r.s("oldPassword", "")), pw = r.s("password", r.s("newPassword")),
                    confirm = r.s("passwordConfirmation", r.s("confirmNewPassword"));
            if (r.me.pwHash == null || !r.me.pwHash.equals(Store.hash(cur))) throw err(1017, 400, "The current password is not correct.");
            if (pw == null || !pw.equals(confirm)) throw err(1016, 400, "The new passwords do not match.");
            r.me.pwHash = Store.hash(checkPassword(pw));
            return o();
        });
        // The page "forgot password" opens (ApplicationConst.WEBVIEW.URL_PASSWORD_RESET): the code goes to the log.
        s.raw("GET /password/reset", r -> resetPage("", "Enter the mail address of your account."));
        s.raw("POST /password/reset", r -> {
            String mail = r.req("mail").trim().toLowerCase();
            User u = null;
            for (User x : st.users.values()) if (x.status == 0 && mail.equalsIgnoreCase(x.mail)) u = x;
            if (u == null) throw err(1005, 404, "No account uses this mail address.");
            if (r.s("password") == null) {
                issue(s, "reset:" + mail, mail);
                return resetPage(mail, "A code was sent to " + mail + ".");
            }
            if (!r.s("authCode", "").equals(st.codes.get("reset:" + mail))) throw err(1010, 400, "The code is not correct.");
            u.pwHash = Store.hash(checkPassword(r.s("password")));
            st.codes.remove("reset:" + mail);
            return resetPage(mail, "The password was changed.");
        });
        s.legacy("POST /account/web/login", AUTH, r -> {
            StubServer.Raw x = StubServer.json(200, o("result", o("code", 0, "type", 0, "message", null)));
            x.headers.put("Set-Cookie", "session=" + r.token + "; Path=/; HttpOnly");
            return x;
        });
        s.legacy("POST /account/resign", AUTH, r -> {
            st.events.add(o("log", "resign", "user", r.me.id, "reasonType", r.s("reasonType"), "time", Store.now()));
            r.me.status = 1;
            r.me.tel = r.me.mail = r.me.twId = r.me.fbId = null;
            st.auths.values().removeIf(a -> a[0].equals(r.me.id));
            st.tokens.values().removeIf(r.me.id::equals);
            st.userEdited(r.me);
            return o();
        });

        // ------------------------------------------------------------ users
        s.legacy("GET /user/setting/info", AUTH, r -> self(st, r.me));
        s.legacy("POST /user/setting/edit", AUTH, r -> {
            User u = r.me;
            if (r.b("autoFriend") != null) u.autoFriend = r.b("autoFriend");
            if (r.b("admitFriend") != null) u.admitFriend = r.b("admitFriend");
            if (r.b("idSearch") != null) u.idSearch = r.b("idSearch");
            if (r.b("enableNotificationSound") != null) u.sound = r.b("enableNotificationSound");
            u.sex = r.i("sex", u.sex);
            u.notification = r.i("notification", u.notification);
            u.birthday = r.s("birthday", u.birthday);
            return o("userSetting", st.userSetting(u));
        });
        s.legacy("POST /user/edit", AUTH, r -> {
            User u = r.me;
            if (r.s("name") != null && !r.s("name").trim().isEmpty()) u.name = r.s("name").trim();
            u.detail = r.s("detail", u.detail);
            u.first = r.s("firstName", u.first);
            u.last = r.s("lastName", u.last);
            image(st, r, "image", Boolean.TRUE.equals(r.b("imageDelete")), url -> u.image = u.thumb = url);
            image(st, r, "coverImage", Boolean.TRUE.equals(r.b("coverImageDelete")), url -> u.cover = url);
            st.userEdited(u);
            return o("user", st.oldUser(u, u));
        });
        s.legacy("POST /user/setting/coverImage", AUTH, r -> {
            image(st, r, "image", Boolean.TRUE.equals(r.b("coverImageDelete")), url -> r.me.cover = url);
            st.userEdited(r.me);
            return o("user", st.oldUser(r.me, r.me));
        });
        s.legacy("GET /user/list", AUTH, r -> o("users", st.oldUsers(r.ids("userIds"), r.me)));
        s.legacy("GET /user/gap", AUTH, r -> {
            Map<String, Object> out = o();
            List<User> l = gap(st, new ArrayList<>(st.users.values()), u -> u.ver, r.l("version", 0), out);
            out.put("users", views(l, u -> st.oldUser((User) u, r.me)));
            return out;
        });
        s.legacy("GET /user/follow/count", AUTH, r -> {
            User u = r.s("userId") == null ? r.me : st.user(r.s("userId"));
            return o("followCount", u.following.size(), "followerCount", st.followers(u).size());
        });
        s.legacy("GET /user/follow/list", AUTH, r -> {
            List<User> l = new ArrayList<>();
            for (String id : st.user(r.req("userId")).following) l.add(st.users.get(id));
            return userList(st, r.me, newestFirst(l), r);
        });
        s.legacy("GET /user/follower/list", AUTH, r -> userList(st, r.me, newestFirst(st.followers(st.user(r.req("userId")))), r));
        s.legacy("POST /user/follow", AUTH, r -> {
            User u = st.user(r.req("userId"));
            follow(st, r.me, u, true);
            return o("user", st.oldUser(u, r.me), "talks", new ArrayList<>());
        });
        s.legacy("POST /user/follow/remove", AUTH, r -> {
            User u = st.user(r.req("userId"));
            follow(st, r.me, u, false);
            return o("user", st.oldUser(u, r.me), "talks", new ArrayList<>());
        });
        s.legacy("POST /user/follows", AUTH, r -> {
            List<Object> out = new ArrayList<>();
            for (String id : r.ids("userIds")) {
                User u = st.user(id);
                if (u != r.me && !st.blocks(u, r.me) && !st.blocks(r.me, u)) follow(st, r.me, u, true);
                out.add(st.oldUser(u, r.me));
            }
            return o("users", out, "cursorId", null);
        });
        s.legacy("POST /relation/block", AUTH, r -> {
            User u = st.user(r.req("userId"));
            if (u == r.me) throw err(1001, 400, "You cannot block yourself.");
            st.blocks.add(r.me.id + ">" + u.id);
            r.me.following.remove(u.id);
            u.following.remove(r.me.id);
            st.touch(u);
            st.touch(r.me);
            return o("user", st.oldUser(u, r.me));
        });
        s.legacy("POST /relation/block/remove", AUTH, r -> {
            User u = st.user(r.req("userId"));
            st.blocks.remove(r.me.id + ">" + u.id);
            st.touch(u);
            return o("user", st.oldUser(u, r.me));
        });
        s.legacy("GET /relation/block/list", AUTH, r -> {
            List<User> l = new ArrayList<>();
            for (User u : st.users.values()) if (st.blocks(r.me, u)) l.add(u);
            return userList(st, r.me, l, r);
        });
        s.legacy("GET /recommend/users", AUTH, r -> {
            List<User> l = new ArrayList<>();
            for (User u : st.users.values())
                if (u != r.me && u.status == 0 && !st.follows(r.me, u) && !st.blocks(u, r.me) && !st.blocks(r.me, u)) l.add(u);
            l.sort(Comparator.comparingInt((User u) -> st.followers(u).size()).reversed());
            return userList(st, r.me, l, r);
        });
        s.legacy("GET /recommend/friends", AUTH, r -> {
            List<User> l = new ArrayList<>();
            for (User u : st.users.values())
                if (u != r.me && u.status == 0 && !st.follows(r.me, u) && !st.blocks(u, r.me) && !st.blocks(r.me, u)
                        && ((u.tel != null && r.me.book.contains(u.tel)) || (r.me.tel != null && u.book.contains(r.me.tel)))) l.add(u);
            Map<String, Object> out = userList(st, r.me, l, r);
            for (Object x : J.list(out.get("users"))) {
                Map<String, Object> m = J.map(x);
                User u = st.users.get(J.s(m, "userId"));
                m.putAll(o("facebookUserName", u.fbId == null ? null : u.name, "facebookUserId", u.fbId, "twitterUserName", u.twId == null ? null : u.name, "twitterUserId", u.twId));
            }
            return out;
        });
        s.legacy("GET /user/search", AUTH, r -> {
            String q = r.s("query", "").trim().toLowerCase();
            List<User> l = new ArrayList<>();
            for (User u : st.users.values())
                if (u.status == 0 && !q.isEmpty() && !st.blocks(u, r.me) && (u.name.toLowerCase().contains(q) || (u.idSearch && q.equalsIgnoreCase(u.publicId)))) l.add(u);
            long off = r.l("offset", 0), limit = r.l("limit", 20);
            return o("hitCount", l.size(), "next", off + limit < l.size(), "users", views(page(l, off, limit), u -> st.oldUser((User) u, r.me)));
        });
        s.legacy("GET /publicurl/qr/register", AUTH, r -> new StubServer.Raw(200, "image/png", qr(s.base() + "/u/" + r.me.publicId)));
        s.legacy("GET /publicurl/info", AUTH, r -> o("user", st.oldUser(publicUser(st, r.req("code")), r.me)));
        s.legacy("GET /user/talk/main", AUTH, r -> {
            User u = r.s("userId") == null ? r.me : st.user(r.s("userId"));
            return talkAll(st, r.me, st.talk(u.mainTalk), List.of());
        });
        s.legacy("GET /user/talk/owner", AUTH, r -> {
            String u = st.user(r.req("userId")).id;
            return talkAll(st, r.me, null, page(talksOf(st, t -> t.owner.equals(u) && t.type != 1), r.l("offset", 0), r.l("limit", 20)));
        });
        s.legacy("GET /user/talk/group", AUTH, r -> {
            String u = st.user(r.req("userId")).id;
            return talkAll(st, r.me, null, page(talksOf(st, t -> t.member(u) && !t.owner.equals(u)), r.l("offset", 0), r.l("limit", 20)));
        });
        s.legacy("GET /user/talk/count", AUTH, r -> {
            String u = st.user(r.req("userId")).id;
            return o("followCount", talksOf(st, t -> t.followers.contains(u)).size(), "memberCount", talksOf(st, t -> t.member(u)).size(),
                    "mainTalkCount", talksOf(st, t -> t.owner.equals(u) && t.type == 1).size(),
                    "ownerTalkCount", talksOf(st, t -> t.owner.equals(u) && t.type != 1).size(),
                    "groupTalkCount", talksOf(st, t -> t.member(u) && !t.owner.equals(u)).size());
        });
        for (String kind : new String[]{"member", "follow"}) {
            s.legacy("GET /user/talk/" + kind, AUTH, r -> {
                String u = st.user(r.req("userId")).id;
                List<Talk> l = talksOf(st, t -> kind.equals("member") ? t.member(u) : t.followers.contains(u));
                int off = r.i("offset", 0);
                return o("next", off + 20 < l.size() ? off + 20 : 0, "talks", st.talkDtos(page(l, off, 20), r.me));
            });
        }
        s.legacy("GET /user/talk/history", AUTH, r -> {
            List<Talk> l = talksOf(st, t -> t.watched.containsKey(r.me.id));
            l.sort(Comparator.comparingLong((Talk t) -> t.watched.get(r.me.id)).reversed());
            return o("talks", st.talkDtos(page(l, 0, 50), r.me));
        });

        // ------------------------------------------------------------ talks
        s.legacy("POST /talk/register", AUTH, r -> {
            Talk t = st.newTalk(r.me, 2, r.req("name").trim(), r.s("detail", ""));
            image(st, r, "image", false, url -> t.image = t.thumb = url);
            st.systemPost(t, r.me, 100, List.of());
            st.talkNotice(List.of(r.me.id), 0x00020011, t);
            addMembers(st, r.me, t, r.ids("userIds"));
            return o("talk", st.talkDto(t, r.me));
        });
        s.legacy("POST /talk/edit", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            checkOwner(t, r.me);
            if (r.s("name") != null && !r.s("name").trim().isEmpty()) t.name = r.s("name").trim();
            t.detail = r.s("detail", t.detail);
            image(st, r, "image", Boolean.TRUE.equals(r.b("imageDelete")), url -> t.image = t.thumb = url);
            st.touch(t);
            st.talkNotice(st.audience(t), 0x00020012, t);
            return o("talk", st.talkDto(t, r.me), "users", st.new Refs(r.me).talk(t).userList());
        });
        s.legacy("GET /talk/info", AUTH, r -> {
            List<Talk> l = new ArrayList<>();
            Store.Refs refs = st.new Refs(r.me);
            for (String id : r.ids("talkIds")) if (st.talks.containsKey(id)) l.add(st.talks.get(id));
            for (Talk t : l) refs.talk(t);
            return o("talks", st.talkDtos(l, r.me), "users", refs.userList());
        });
        s.legacy("GET /talk/gap", AUTH, r -> {
            Map<String, Object> out = o();
            List<Talk> l = new ArrayList<>();
            for (Talk t : st.talks.values()) if (t.related.contains(r.me.id)) l.add(t);
            l = gap(st, l, t -> t.ver, r.l("version", 0), out);
            Store.Refs refs = st.new Refs(r.me);
            for (Talk t : l) refs.talk(t);
            out.putAll(o("talks", st.talkDtos(l, r.me), "posts", new ArrayList<>(), "comments", new ArrayList<>(), "users", refs.userList(),
                    "packs", new ArrayList<>(), "sourceTalks", new ArrayList<>()));
            return out;
        });
        for (String action : new String[]{"open", "close"}) {
            s.legacy("POST /talk/" + action, AUTH, r -> {
                Talk t = st.talk(r.req("talkId"));
                checkOwner(t, r.me);
                int status = action.equals("open") ? 2 : 3;
                if (t.status != status) {
                    t.status = status;
                    st.systemPost(t, r.me, status == 2 ? 104 : 103, List.of());
                    if (status == 2) for (String f : t.followers) st.notice(f, r.me, 8, "started the talk", t.name, t, null, null);
                    st.talkNotice(st.audience(t), 0x00020012, t);
                }
                return o("talk", st.talkDto(t, r.me));
            });
        }
        s.legacy("POST /talk/setting/edit", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            t.notify.put(r.me.id, r.i("notification", 1));
            st.touch(t);
            return o("talk", st.talkDto(t, r.me));
        });
        s.legacy("GET /talk/shareid/info", AUTH, r -> {
            Talk t = st.talk(r.req("shareId"));
            checkNotBlocked(st, t, r.me);
            Store.Refs refs = st.new Refs(r.me).talk(t);
            for (String id : r.ids("postIds")) refs.post(st.post(t, num(id)));
            return refs.all(o("talk", st.talkDto(t, r.me)));
        });
        s.legacy("POST /talk/member/add", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            if (!t.member(r.me.id)) throw err(1003, 403, "Only the talk's members can add members.");
            addMembers(st, r.me, t, r.ids("memberIds"));
            return o("talk", st.talkDto(t, r.me));
        });
        s.legacy("POST /talk/member/exit", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            if (t.owner.equals(r.me.id)) throw err(1003, 403, "The owner cannot leave the talk.");
            if (t.members.remove(r.me.id)) {
                t.former.add(r.me.id);
                st.systemPost(t, r.me, 102, List.of(r.me.id));
                st.talkNotice(List.of(r.me.id), 0x00020014, t);
                st.talkNotice(st.audience(t), 0x00020012, t);
            }
            return o("talk", st.talkDto(t, r.me));
        });
        s.legacy("POST /talk/follow", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            followTalk(st, r.me, t, true);
            return o("talk", st.talkDto(t, r.me), "user", st.oldUser(st.users.get(t.owner), r.me));
        });
        s.legacy("POST /talk/follow/remove", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            followTalk(st, r.me, t, false);
            return o("talk", st.talkDto(t, r.me), "user", st.oldUser(st.users.get(t.owner), r.me));
        });
        for (String path : new String[]{"/talk/follows", "/talk/follows/remove"}) {
            s.legacy("POST " + path, AUTH, r -> {
                List<Talk> l = new ArrayList<>();
                for (String id : r.ids("talkIds")) {
                    Talk t = st.talk(id);
                    followTalk(st, r.me, t, !path.endsWith("remove"));
                    l.add(t);
                }
                return o("talks", st.talkDtos(l, r.me));
            });
        }
        s.legacy("POST /talk/main", AUTH, r -> o("talk", st.talkDto(st.talk(r.req("talkId")), r.me)));
        s.legacy("GET /talk/watcher", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            List<Object> out = new ArrayList<>();
            List<String> ids = new ArrayList<>(t.watched.keySet());
            java.util.Collections.reverse(ids);
            for (String id : ids) out.add(o("date", t.watched.get(id), "user", st.oldUser(st.users.get(id), r.me)));
            return o("watchHistoryUsers", out);
        });
        s.legacy("GET /talk/actionCount", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            List<Post> ps = new ArrayList<>(), src = new ArrayList<>();
            for (String id : r.ids("postIds")) {
                long n = num(id);
                if (n < 1 || n > t.posts.size()) continue;
                Post p = st.post(t, n);
                ps.add(p);
                if (p.src != null) src.add(p.src);
            }
            return o("talkId", t.id, "watchCount", t.watching.size(), "totalWatchCount", t.totalWatch, "posts", st.oldPosts(ps), "rtSourcePosts", st.oldPosts(src));
        });
        for (String action : new String[]{"start", "stop"}) {
            s.legacy("POST /watch/" + action, AUTH, r -> {
                st.watch(r.me, st.talk(r.req("talkId")), action.equals("start"));
                return o();
            });
        }

        // ------------------------------------------------------------ posts
        s.legacy("POST /talk/post", AUTH, r -> postAnswer(st, r.me,
                createPost(st, r.me, J.map(J.map(J.parse(r.req("body"))).get("post")), r.files.get("image"), null)));
        for (String path : new String[]{"/movie/upload", "/movie/multi/upload"}) {
            s.legacy("POST " + path, AUTH, r -> {
                StubServer.Part movie = r.files.get("movie"), thumb = r.files.get("thumbnail");
                if (movie == null) throw err(1001, 400, "The movie is missing.");
                String url = st.put(movie), thumbUrl = thumb == null ? null : st.put(thumb);
                Map<String, Object> item = o("bodyType", 8, "movieUrlNormal", url, "movieUrlHls", url, "movieUrlHq", url,
                        "thumbnailUrl", thumbUrl, "width", r.i("width", 0), "height", r.i("height", 0));
                Map<String, Object> post = path.contains("multi") ? J.map(J.map(J.parse(r.req("textBody"))).get("post"))
                        : o("talkId", r.req("talkId"), "localId", r.s("localId"), "postType", 6, "body", new ArrayList<>());
                if (path.contains("multi")) post.put("postType", 8);
                return o("localId", createPost(st, r.me, post, null, item).localId);
            });
        }
        s.legacy("GET /talk/post/list", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            checkNotBlocked(st, t, r.me);
            Store.Refs refs = st.new Refs(r.me).talk(t);
            for (String id : r.ids("postIds")) {
                long n = num(id);
                if (n >= 1 && n <= t.posts.size()) refs.post(st.post(t, n));
            }
            return refs.all(o("talk", st.talkDto(t, r.me)));
        });
        s.legacy("POST /talk/post/delete", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            Post p = st.post(t, r.l("postId", 0));
            if (p.type >= 100 || (!p.sender.equals(r.me.id) && !t.owner.equals(r.me.id))) throw err(1003, 403, "You cannot delete this post.");
            if (!p.delete) {
                p.delete = true;
                p.ver = st.bump();
                if (p.src != null && p.src.rt > 0) p.src.rt--;
                st.touch(t);
            }
            return o();
        });
        s.legacy("POST /talk/post/read", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            t.read.merge(r.me.id, (int) Math.min(r.l("postId", 0), t.posts.size()), Math::max);
            return o();
        });
        for (String kind : new String[]{"/talk/post/report", "/talk/post/twitter", "/talk/comment/report"}) {
            s.legacy("POST " + kind, AUTH, r -> {
                Talk t = st.talk(r.req("talkId"));
                if (kind.contains("comment")) st.comment(t, r.l("commentId", 0));
                else st.post(t, r.l("postId", 0));
                Map<String, Object> e = o("log", kind, "user", r.me.id, "time", Store.now());
                r.p.forEach((k, v) -> e.put(k, v.get(0)));
                st.events.add(e);
                return o();
            });
        }
        s.legacy("GET /talk/post/retalk/list", AUTH, r -> {
            Post src = st.post(st.talk(r.req("talkId")), r.l("postId", 0));
            List<Post> l = new ArrayList<>();
            for (Talk t : st.talks.values()) for (Post p : t.posts) if (p.src == src && !p.delete && !t.delete) l.add(p);
            l.sort(Comparator.comparingLong((Post p) -> p.time).reversed());
            long off = r.l("offset", 0), limit = r.l("limit", 20);
            List<Post> pg = page(l, off, limit);
            Store.Refs refs = st.new Refs(r.me);
            Set<Talk> talks = new LinkedHashSet<>();
            for (Post p : pg) {
                refs.refs(p);
                talks.add(p.t);
            }
            return o("posts", st.oldPosts(pg), "talks", st.talkDtos(talks, r.me), "users", refs.userList(), "next", off + limit < l.size() ? off + limit : null);
        });
        s.legacy("POST /talk/image/upload", AUTH, r -> {
            if (!r.files.containsKey("image")) throw err(1001, 400, "The image is missing.");
            String url = st.put(r.files.get("image"));
            return o("image", url, "thumbnail", url);
        });
        s.legacy("GET /talk/image/list", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            boolean next = "next".equals(r.s("direction"));
            long cursor = r.l("cursorId", next ? 0 : Long.MAX_VALUE);
            List<Object> out = new ArrayList<>();
            int limit = r.i("limit", 20);
            for (int i = 0; i < t.posts.size() && out.size() < limit; i++) {
                Post p = t.posts.get(next ? i : t.posts.size() - 1 - i);
                if ((next ? p.id > cursor : p.id < cursor) && isMedia(p)) out.add(mediaItem(st, p));
            }
            return o("imagePosts", out);
        });

        // ------------------------------------------------------------ comments and claps
        s.legacy("GET /v2/talk/comment/list", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            List<Comment> talkComments = new ArrayList<>(), postComments = new ArrayList<>();
            for (Comment c : window(t.comments, r)) (c.src == 1 ? talkComments : postComments).add(c);
            Store.Refs commentRefs = st.new Refs(r.me), postRefs = st.new Refs(r.me), quoteRefs = st.new Refs(r.me), replyRefs = st.new Refs(r.me);
            for (Comment c : talkComments) commentRefs.comment(c);
            for (Comment c : postComments) {
                replyRefs.bodyUsers(c.body);
                postRefs.post(c.post);
                if (c.post.quote != null) quoteRefs.comment(c.post.quote);
            }
            List<Object> posts = st.oldPosts(postRefs.posts.values());
            posts.addAll(st.oldPosts(postRefs.sources.values()));
            Set<String> postUsers = new LinkedHashSet<>(postRefs.users);
            for (Comment c : postComments) postUsers.add(c.sender);
            return o("comments", st.oldComments(talkComments), "commentUsers", commentRefs.userList(), "postComments", st.oldComments(postComments),
                    "postCommentUsers", st.oldUsers(postUsers, r.me), "replayToUsers", replyRefs.userList(), "posts", posts,
                    "postUsers", postRefs.userList(), "quoteComments", st.oldComments(quoteRefs.comments.values()), "quoteCommentUsers", quoteRefs.userList());
        });
        s.legacy("POST /talk/post/comment", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            checkNotBlocked(st, t, r.me);
            Post p = st.post(t, r.l("postId", 0));
            if (p.delete) throw err(1002, 404, "The post was deleted.");
            List<Map<String, Object>> body = bodyItems(J.parse(r.req("body")));
            if (body.isEmpty()) throw err(1001, 400, "The comment is empty.");
            return o("comment", st.oldComment(st.addComment(t, r.me, p, body)));
        });
        s.legacy("GET /talk/post/comment/list", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            Post p = st.post(t, r.l("postId", 0));
            List<Comment> all = new ArrayList<>();
            for (Comment c : t.comments) if (c.post == p) all.add(c);
            List<Comment> l = window(all, r);
            Store.Refs refs = st.new Refs(r.me).refs(p), replies = st.new Refs(r.me);
            for (Comment c : l) {
                refs.comment(c);
                replies.bodyUsers(c.body);
            }
            int min = l.isEmpty() ? 0 : l.get(l.size() - 1).id, max = l.isEmpty() ? 0 : l.get(0).id;
            boolean older = false, newer = false;
            for (Comment c : all) {
                older |= !l.isEmpty() && c.id < min;
                newer |= !l.isEmpty() && c.id > max;
            }
            return o("post", st.oldPost(p), "comments", st.oldComments(l), "users", refs.userList(), "postComments", new ArrayList<>(),
                    "postCommentUsers", new ArrayList<>(), "replayToUsers", replies.userList(), "next", newer, "prev", older);
        });
        s.legacy("POST /talk/comment", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            checkNotBlocked(st, t, r.me);
            Comment c = st.addComment(t, r.me, null, new ArrayList<>(List.of(o("bodyType", 1, "text", r.req("text")))));
            if (Boolean.TRUE.equals(r.b("shareTwitter"))) st.events.add(o("log", "comment/twitter", "user", r.me.id, "talkId", t.id, "commentId", c.id));
            return o("comment", st.oldComment(c));
        });
        s.legacy("POST /talk/comment/delete", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            Comment c = st.comment(t, r.l("commentId", 0));
            if (!c.sender.equals(r.me.id) && !t.owner.equals(r.me.id)) throw err(1003, 403, "You cannot delete this comment.");
            if (!c.delete) {
                c.delete = true;
                c.ver = st.bump();
                if (c.post != null && c.post.cc > 0) c.post.cc--;
            }
            return o("comment", st.oldComment(c));
        });
        s.legacy("POST /good", AUTH, r -> {
            Talk t = st.talk(r.req("talkId"));
            checkNotBlocked(st, t, r.me);
            return o("totalCount", st.clap(r.me, st.post(t, r.l("postId", 0)), r.i("count", 1)));
        });
        s.legacy("GET /good/users", AUTH, r -> {
            Post p = st.post(st.talk(r.req("talkId")), r.l("postId", 0));
            List<Map.Entry<String, Integer>> l = new ArrayList<>(p.goods.entrySet());
            l.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            long off = r.l("offset", 0), limit = r.l("limit", 20);
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Integer> e : page(l, off, limit)) out.add(o("user", st.oldUser(st.users.get(e.getKey()), r.me), "count", e.getValue()));
            return o("goodUsers", out, "cursorId", cursor(l, off, limit));
        });

        // ------------------------------------------------------------ search, trend pages, notices
        s.legacy("GET /talk/search", AUTH, r -> {
            String q = r.s("query", "").trim().toLowerCase();
            List<Talk> l = new ArrayList<>();
            for (Talk t : r.i("sort", 0) == 0 ? st.rankedTalks() : talksOf(st, t -> t.status <= 2))
                if (!q.isEmpty() && (t.name.toLowerCase().contains(q) || t.detail.toLowerCase().contains(q))) l.add(t);
            long off = r.l("offset", 0), limit = r.l("limit", 20);
            return o("hitCount", l.size(), "next", off + limit < l.size(), "talks", st.talkDtos(page(l, off, limit), r.me));
        });
        s.legacy("GET /talk/post/search", AUTH, r -> postSearch(st, r, p -> true));
        s.legacy("GET /talk/post/search/image", AUTH, r -> postSearch(st, r, p -> p.type == 3 || p.type == 7));
        s.legacy("GET /talk/post/search/movie", AUTH, r -> postSearch(st, r, p -> p.type == 6 || p.type == 8));
        s.legacy("GET /talk/post/search/news", AUTH, r -> postSearch(st, r, p -> p.type == 9));
        s.legacy("GET /published/tabs", AUTH, r -> o("tabs", List.of(o("category", "trend", "title", "Trend", "url", "/published/trend"))));
        s.legacy("GET /published/*", AUTH, r -> published(st, r.me, r.vars.get("*"), r.s("offset")));
        s.legacy("GET /notice/badge", AUTH, r -> o("badge", o("count", st.notices.stream().filter(n -> n.to.equals(r.me.id) && !n.read).count())));
        s.legacy("GET /notice", AUTH, r -> {
            List<Object> out = new ArrayList<>();
            for (int i = st.notices.size() - 1; i >= 0 && out.size() < 100; i--)
                if (st.notices.get(i).to.equals(r.me.id)) out.add(st.noticeDto(st.notices.get(i), r.me));
            return o("notices", out);
        });
        s.legacy("POST /notice/read", AUTH, r -> {
            long id = r.l("noticeId", 0);
            st.notices.stream().filter(n -> n.id == id && n.to.equals(r.me.id)).forEach(n -> n.read = true);
            return o();
        });
    }

    static List<Object> views(Collection<?> items, java.util.function.Function<Object, Object> f) {
        return Store.views(items, f);
    }
}
