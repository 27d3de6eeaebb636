package jp.ixsavel.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static jp.ixsavel.stubserver.J.o;
import static jp.ixsavel.stubserver.StubServer.err;

/**
 * The stand-in backend's in-memory state: entities, their JSON views for a given viewer, and the
 * actions shared by the routes (posting, notices, websocket pushes). Callers hold the store's lock.
 */
final class Store {
    static final Pattern HASHTAG = Pattern.compile("#([^\\s#]+)");
    static final String[] POST_TYPES = {"", "TEXT", "STAMP", "PHOTO", "QUOTE", "RETALK", "MOVIE", "TEXT_PHOTO", "TEXT_MOVIE", "NEWS", "RETALK"};

    static final class User {
        String id, name = "", detail = "", first = "", last = "", image = "", thumb = "", cover = "", publicId;
        int official, status, sex, notification = 1;
        long update, ver;
        String tel, mail, pwHash, twId, twToken, twSecret, fbId, fbToken, birthday = "";
        boolean idSearch = true, autoFriend, admitFriend = true, sound = true, conversation = true;
        String mainTalk;
        final Set<String> following = new LinkedHashSet<>(), devices = new LinkedHashSet<>(), book = new LinkedHashSet<>();
    }

    static final class Talk {
        String id, owner, name = "", detail = "", image = "", thumb = "";
        int type = 2, status = 2, totalWatch;
        boolean delete;
        long start, update, ver;
        final List<String> members = new ArrayList<>();
        final Set<String> former = new LinkedHashSet<>(), followers = new LinkedHashSet<>(), related = new HashSet<>(), watching = new HashSet<>();
        final LinkedHashMap<String, Long> watched = new LinkedHashMap<>(), joined = new LinkedHashMap<>();
        final Map<String, Integer> read = new HashMap<>(), notify = new HashMap<>();
        final List<Post> posts = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
        Map<String, Object> ui; // backgroundType, colorId, backgroundId, customBackgroundId, editDate

        boolean member(String u) {
            return members.contains(u);
        }
    }

    static final class Post {
        Talk t;
        int id, type, good, rt, cc;
        String localId, sender;
        long time, ver;
        boolean delete;
        List<Map<String, Object>> body = new ArrayList<>();
        Post src;
        Comment quote;
        final List<String> tags = new ArrayList<>();
        final Map<String, Integer> goods = new LinkedHashMap<>();
    }

    static final class Comment {
        Talk t;
        int id, src, type;
        Post post;
        String sender;
        long time, ver;
        boolean delete;
        List<Map<String, Object>> body = new ArrayList<>();
    }

    static final class Notice {
        int id, type;
        String to, from, title, detail;
        Talk t;
        Post p;
        Comment c;
        long time;
        boolean read;
    }

    static final class Conv {
        String code;
        final List<String> users = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();
        final Map<String, long[]> status = new HashMap<>(); // user -> {lastWatchMessageId, visible, editDate, lastActionDate}
        long created;
    }

    static final class Msg {
        long id, time;
        Conv c;
        String sender, type;
        Map<String, Object> content;
        boolean deleted;
    }

    static final class Media {
        final byte[] data;
        final String type;
        final int w, h;

        Media(byte[] data, String type) {
            this.data = data;
            this.type = type;
            int[] d = type.startsWith("image") ? J.dims(data) : new int[2];
            w = d[0];
            h = d[1];
        }
    }

    /** A registration in progress, named by a regist token: a verified phone, mail or SNS account. */
    static final class Regist {
        String kind, value, token, secret;
    }

    final StubServer srv;
    final SecureRandom rnd = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Talk> talks = new LinkedHashMap<>();
    final Map<String, String[]> auths = new HashMap<>(); // authId -> userId, uuid
    final Map<String, String> tokens = new HashMap<>(), onetime = new HashMap<>(); // token -> userId
    final Map<String, String> codes = new LinkedHashMap<>(); // "tel:..." / "mail:..." -> code
    final Map<String, Regist> regists = new HashMap<>();
    final Set<String> blocks = new HashSet<>(); // "blocker>blocked"
    final List<Notice> notices = new ArrayList<>();
    final Map<String, Conv> convs = new LinkedHashMap<>();
    final List<Object[]> feed = new ArrayList<>(); // {feedId, tag, post}
    final Map<String, Media> media = new HashMap<>();
    final List<Map<String, Object>> customBgs = new ArrayList<>();
    final List<Map<String, Object>> events = new ArrayList<>(); // tracking logs, reports, shares
    final List<Map<String, Object>> colors = new ArrayList<>(), backgrounds = new ArrayList<>();
    /** The plain picture of a user or talk without one of its own. */
    final String defaultPicture;
    long ver, msgSeq, feedSeq;
    int noticeSeq, mediaSeq;

    Store(StubServer srv) {
        this.srv = srv;
        defaultPicture = put(solid(200, 200, 200), "image/png", "png");
        // The look palette offered to talk owners: colors, and backgrounds drawn from them.
        String[][] palette = {{"pink", "255,102,153"}, {"sky", "64,160,255"}, {"mint", "46,204,138"}, {"sun", "255,180,0"}, {"night", "48,52,70"}};
        for (int i = 0; i < palette.length; i++) {
            String[] c = palette[i][1].split(",");
            int r = Integer.parseInt(c[0]), g = Integer.parseInt(c[1]), b = Integer.parseInt(c[2]);
            colors.add(o("id", i + 1, "name", palette[i][0], "rgba", rgba(r, g, b, 1), "sortOrder", i + 1, "enable", true, "editDate", 1L));
            String url = put(solid(r, g, b), "image/png", "png");
            Map<String, Object> img = image(url);
            int dark = r * 299 + g * 587 + b * 114 < 128000 ? 255 : 34;
            Map<String, Object> theme = o("id", i + 1, "name", palette[i][0], "editDate", 1L);
            for (int k = 1; k <= 5; k++) {
                theme.put("rgbaApp" + k, rgba(dark, dark, dark, k == 1 ? 1 : 0.6));
                theme.put("rgbaWeb" + k, rgba(dark, dark, dark, k == 1 ? 1 : 0.6));
            }
            backgrounds.add(o("id", i + 1, "name", palette[i][0], "image", img, "thumbnail", img, "theme", theme,
                    "sortOrder", i + 1, "editDate", 1L, "enable", true));
        }
    }

    // ---------------------------------------------------------------- ids, time, media

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The global change version: increasing, in microseconds. */
    long bump() {
        ver = Math.max(ver + 1, System.currentTimeMillis() * 1000);
        return ver;
    }

    String rid(int n, String chars) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(rnd.nextInt(chars.length())));
        return b.toString();
    }

    String hex(int n) {
        return rid(n, "0123456789abcdef");
    }

    String alnum(int n) {
        return rid(n, "abcdefghijklmnopqrstuvwxyz0123456789");
    }

    static String hash(String pw) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(pw.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores bytes and returns the URL this server serves them at. */
    String put(byte[] data, String type, String ext) {
        String id = (++mediaSeq) + hex(6) + "." + ext;
        media.put(id, new Media(data, type));
        return srv.base() + "/files/" + id;
    }

    String put(StubServer.Part p) {
        String n = p.filename == null ? "" : p.filename.toLowerCase();
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "bin";
        String type = p.type != null && !p.type.contains("*") ? p.type
                : ext.matches("jpe?g") ? "image/jpeg" : ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif"
                : ext.equals("mp4") ? "video/mp4" : ext.equals("mov") ? "video/quicktime" : ext.equals("m4v") ? "video/x-m4v"
                : J.dims(p.data)[0] > 0 ? "image/jpeg" : "application/octet-stream";
        return put(p.data, type, ext);
    }

    Media mediaOf(String url) {
        return url == null || !url.startsWith(srv.base() + "/files/") ? null : media.get(url.substring(url.lastIndexOf('/') + 1));
    }

    Map<String, Object> image(String url) {
        Media m = mediaOf(url);
        return o("url", url, "size", o("height", m == null ? 0 : m.h, "width", m == null ? 0 : m.w));
    }

    String picture(String url) {
        return url == null || url.isEmpty() ? defaultPicture : url;
    }

    static Map<String, Object> rgba(int r, int g, int b, double a) {
        return o("red", r, "green", g, "blue", b, "alpha", a);
    }

    static byte[] solid(int r, int g, int b) {
        BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++) for (int x = 0; x < 90; x++) img.setRGB(x, y, (r << 16) | (g << 8) | b);
        return png(img);
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- lookups and relations

    User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) throw err(1002, 404, "The user was not found.");
        return u;
    }

    /** A talk by its id (ids and codes are the same string). */
    Talk talk(String id) {
        Talk t = id == null ? null : talks.get(id);
        if (t == null || t.delete) throw err(1002, 404, "The talk was not found.");
        return t;
    }

    Post post(Talk t, long id) {
        if (id < 1 || id > t.posts.size()) throw err(1002, 404, "The post was not found.");
        return t.posts.get((int) id - 1);
    }

    Comment comment(Talk t, long id) {
        if (id < 1 || id > t.comments.size()) throw err(1002, 404, "The comment was not found.");
        return t.comments.get((int) id - 1);
    }

    boolean follows(User a, User b) {
        return a != null && b != null && a.following.contains(b.id);
    }

    boolean blocks(User a, User b) {
        return a != null && b != null && blocks.contains(a.id + ">" + b.id);
    }

    List<User> followers(User u) {
        List<User> l = new ArrayList<>();
        for (User x : users.values()) if (x.following.contains(u.id)) l.add(x);
        return l;
    }

    boolean canDm(User v, User u) {
        return v != u && u.status == 0 && u.conversation && v.conversation && follows(v, u) && follows(u, v) && !blocks(u, v) && !blocks(v, u);
    }

    /** A change always moves the update time (in seconds) on: the app's cache keeps what is not newer. */
    void touch(User u) {
        u.update = Math.max(now(), u.update + 1);
        u.ver = bump();
    }

    void touch(Talk t) {
        t.update = Math.max(now(), t.update + 1);
        t.ver = bump();
    }

    /** Users who get a talk's changes: members, followers and current viewers. */
    Set<String> audience(Talk t) {
        Set<String> s = new LinkedHashSet<>(t.members);
        s.addAll(t.followers);
        s.addAll(t.watching);
        return s;
    }

    // ---------------------------------------------------------------- JSON views

    Map<String, Object> oldUser(User u, User v) {
        return o("userId", u.id, "name", u.name, "lastName", u.last, "firstName", u.first, "detail", u.detail,
                "image", picture(u.image), "thumbnail", picture(u.thumb), "coverImage", u.cover, "relation", 0, "userOfficialStatus", u.official,
                "accountStatus", u.status, "blockStatus", blocks(v, u) ? 1 : 0, "blockedStatus", blocks(u, v) ? 1 : 0,
                "follow", follows(v, u), "follower", follows(u, v), "update", u.update);
    }

    List<Object> oldUsers(Collection<String> ids, User v) {
        List<Object> l = new ArrayList<>();
        for (String id : new LinkedHashSet<>(ids)) if (users.containsKey(id)) l.add(oldUser(users.get(id), v));
        return l;
    }

    Map<String, Object> userSetting(User u) {
        int type = (u.tel != null ? 1 : 0) | (u.mail != null ? 2 : 0) | (u.fbId != null ? 4 : 0) | (u.twId != null ? 8 : 0);
        return o("mail", u.mail, "publicId", u.publicId, "tel", u.tel == null ? "" : u.tel, "sex", u.sex, "birthday", u.birthday,
                "notification", u.notification, "idSearch", u.idSearch, "autoFriend", u.autoFriend, "admitFriend", u.admitFriend,
                "enableNotificationSound", u.sound,
                "facebook", u.fbId == null ? null : o("accessToken", u.fbToken, "name", u.name, "id", u.fbId),
                "twitter", u.twId == null ? null : o("accessToken", u.twToken, "secret", u.twSecret, "name", u.name, "id", u.twId,
                        "screenName", u.name, "friendGraphUsable", false),
                "registerType", type, "mainTalkType", 1);
    }

    Map<String, Object> talkDto(Talk t, User v) {
        String vid = v == null ? "" : v.id;
        int ms = t.member(vid) ? 1 : t.former.contains(vid) ? 2 : 0;
        int notify = t.notify.getOrDefault(vid, t.member(vid) ? 1 : 0); // a follower turns notifications on itself
        User owner = users.get(t.owner);
        return o("talkId", t.id, "talkCode", t.id, "type", t.type, "ownerId", t.owner, "members", J.l(t.members),
                "name", t.name, "image", picture(t.image), "titleImage", picture(t.image), "thumbnail", picture(t.thumb), "detail", t.detail,
                "readPostId", t.read.getOrDefault(vid, 0), "lastPostId", t.posts.size(), "lastCommentId", t.comments.size(),
                "update", t.update, "start", t.start, "lockTime", null, "displayTime", t.update, "publishStatus", t.status,
                "watchCount", t.watching.size(), "totalWatchCount", t.totalWatch, "memberStatus", ms,
                "talkSetting", o("notification", notify, "joinTime", t.joined.getOrDefault(vid, t.start), "optionStatus", 0),
                "notificationFlg", notify > 0, "delete", t.delete, "follow", t.followers.contains(vid), "followCount", t.followers.size(),
                "publish", true, "shareUrl", srv.base() + "/t/" + t.id, "talkOfficialStatus", owner == null ? 0 : owner.official,
                "talkUiSetting", t.ui == null ? null : uiSetting(t, false));
    }

    List<Object> talkDtos(Collection<Talk> ts, User v) {
        List<Object> l = new ArrayList<>();
        for (Talk t : ts) l.add(talkDto(t, v));
        return l;
    }

    Map<String, Object> oldPost(Post p) {
        return o("talkId", p.t.id, "postId", p.id, "localId", p.localId, "time", p.time, "postType", p.type,
                "body", p.delete ? new ArrayList<>() : p.body, "good", p.good, "sender", p.sender, "delete", p.delete,
                "rtCount", p.rt, "commentCount", p.cc);
    }

    Map<String, Object> oldComment(Comment c) {
        return o("commentId", c.id, "commentType", c.type, "sender", c.sender, "postId", c.post == null ? null : c.post.id,
                "talkId", c.t.id, "sourceType", c.src, "time", c.time, "body", c.delete ? new ArrayList<>() : c.body, "delete", c.delete);
    }

    static List<Object> views(Collection<?> items, java.util.function.Function<Object, Object> f) {
        List<Object> l = new ArrayList<>();
        for (Object x : items) l.add(f.apply(x));
        return l;
    }

    List<Object> oldPosts(Collection<Post> ps) {
        return views(ps, p -> oldPost((Post) p));
    }

    List<Object> oldComments(Collection<Comment> cs) {
        return views(cs, c -> oldComment((Comment) c));
    }

    Conv dmWith(User v, User u) {
        for (Conv c : convs.values()) if (c.users.size() == 2 && c.users.contains(v.id) && c.users.contains(u.id)) return c;
        return null;
    }

    /** The v4 user, as seen by the viewer. */
    Map<String, Object> user4(User u, User v) {
        Conv c = v == null || v == u ? null : dmWith(v, u);
        return o("userId", u.id, "name", u.name, "description", u.detail, "officialized", u.official == 1,
                "thumbnailUrl", picture(u.thumb), "coverImageUrl", u.cover, "coverImageThumbnailUrl", u.cover,
                "following", follows(v, u), "followed", follows(u, v), "enableDmConversation", v != null && canDm(v, u),
                "dmConversation", c == null ? null : o("code", c.code, "conversationType", "DIRECT", "status", V4.status4(c, v)));
    }

    /** The v4 talk post (hashtag feed). */
    Map<String, Object> talkPost4(Post p, User v) {
        Comment q = p.quote;
        User s = users.get(p.sender);
        return o("talkCode", p.t.id, "postId", p.id, "postType", p.type < POST_TYPES.length ? POST_TYPES[p.type] : "TEXT",
                "user", s == null ? null : user4(s, v),
                "talk", o("talkCode", p.t.id, "name", p.t.name, "detail", p.t.detail, "editDate", p.t.update, "imagePath", picture(p.t.image), "thumbnailPath", picture(p.t.thumb)),
                "hashtagTexts", p.tags, "contents", p.body, "body", p.body,
                "quoteComment", q == null ? null : o("commentId", q.id, "talkCode", q.t.id, "user", user4(users.get(q.sender), v),
                        "contents", q.body, "registerDate", q.time, "commentType", q.type >= 3 ? "STAMP" : "TEXT", "sourceType", q.src == 1 ? "TALK" : "POST"),
                "registerDate", p.time, "totalLikeCount", p.good, "totalCommentCount", p.cc, "totalRtCount", p.rt);
    }

    Map<String, Object> uiSetting(Talk t, boolean withCustoms) {
        Map<String, Object> ui = t.ui == null ? o() : t.ui;
        String type = ui.containsKey("backgroundType") ? (String) ui.get("backgroundType") : "SERVICE_PUBLICATION_IMAGE";
        Map<String, Object> color = byId(colors, ui.get("colorId"), colors.get(0));
        Map<String, Object> bg = byId(backgrounds, ui.get("backgroundId"), backgrounds.get(0));
        Map<String, Object> custom = "USER_CUSTOM_IMAGE".equals(type) ? byId(customBgs, ui.get("customBackgroundId"), null) : null;
        List<Object> mine = new ArrayList<>();
        if (withCustoms) for (Map<String, Object> c : customBgs) if (t.owner.equals(c.get("owner"))) mine.add(customBg(c));
        return o("talkCode", t.id, "backgroundType", type, "color", color, "background", "USER_CUSTOM_IMAGE".equals(type) ? null : bg,
                "customBackground", custom == null ? null : customBg(custom), "customBackgrounds", mine,
                "editDate", J.n(ui, "editDate", t.start * 1000));
    }

    static Map<String, Object> byId(List<Map<String, Object>> l, Object id, Map<String, Object> def) {
        for (Map<String, Object> m : l) if (id != null && m.get("id").toString().equals(id.toString())) return m;
        return def;
    }

    Map<String, Object> customBg(Map<String, Object> c) {
        return o("id", c.get("id"), "image", image((String) c.get("url")), "thumbnail", image((String) c.get("url")),
                "protective", c.get("protective"), "editDate", c.get("editDate"));
    }

    // ---------------------------------------------------------------- references of a response

    /** Collects what a set of posts and comments refers to, so that the client can join by id. */
    final class Refs {
        final User v;
        final LinkedHashMap<String, Post> posts = new LinkedHashMap<>(), sources = new LinkedHashMap<>();
        final LinkedHashMap<String, Comment> comments = new LinkedHashMap<>();
        final LinkedHashMap<String, Talk> talks = new LinkedHashMap<>();
        final LinkedHashSet<String> users = new LinkedHashSet<>();

        Refs(User v) {
            this.v = v;
        }

        Refs post(Post p) {
            posts.put(p.t.id + "/" + p.id, p);
            return refs(p);
        }

        Refs refs(Post p) {
            users.add(p.sender);
            bodyUsers(p.body);
            if (p.src != null) {
                sources.put(p.src.t.id + "/" + p.src.id, p.src);
                talks.put(p.src.t.id, p.src.t);
                users.add(p.src.sender);
                if (p.src.quote != null) comment(p.src.quote);
            }
            if (p.quote != null) comment(p.quote);
            return this;
        }

        Refs comment(Comment c) {
            comments.put(c.t.id + "/" + c.id, c);
            users.add(c.sender);
            bodyUsers(c.body);
            return this;
        }

        Refs talk(Talk t) {
            users.add(t.owner);
            users.addAll(t.members);
            return this;
        }

        void bodyUsers(List<Map<String, Object>> body) {
            for (Map<String, Object> b : body) if (J.n(b, "bodyType", 0) == 6 && b.get("userId") != null) users.add(b.get("userId").toString());
        }

        List<Object> userList() {
            return oldUsers(users, v);
        }

        /** posts, comments, users, packs and sourceTalks, with retalk sources listed among the posts. */
        Map<String, Object> all(Map<String, Object> m) {
            LinkedHashMap<String, Post> ps = new LinkedHashMap<>(posts);
            ps.putAll(sources);
            m.put("posts", oldPosts(ps.values()));
            m.put("comments", oldComments(comments.values()));
            m.put("users", userList());
            m.put("packs", new ArrayList<>());
            m.put("sourceTalks", talkDtos(talks.values(), v));
            return m;
        }
    }

    // ---------------------------------------------------------------- actions

    Talk newTalk(User owner, int type, String name, String detail) {
        Talk t = new Talk();
        do t.id = alnum(10); while (talks.containsKey(t.id));
        t.owner = owner.id;
        t.type = type;
        t.name = name == null ? "" : name;
        t.detail = detail == null ? "" : detail;
        t.start = now();
        t.members.add(owner.id);
        t.related.add(owner.id);
        t.joined.put(owner.id, t.start);
        talks.put(t.id, t);
        touch(t);
        return t;
    }

    /** Adds a post to a talk: the next post id, hashtags indexed, the audience notified over the websocket. */
    Post addPost(Talk t, User sender, String localId, int type, List<Map<String, Object>> body) {
        Post p = new Post();
        p.t = t;
        p.id = t.posts.size() + 1;
        p.localId = localId;
        p.sender = sender.id;
        p.type = type;
        p.body = body;
        p.time = now();
        p.ver = bump();
        for (Map<String, Object> b : body) {
            long bt = J.n(b, "bodyType", 0);
            if (bt == 7) {
                Post src = post(talk(J.s(b, "talkId")), J.n(b, "postId", 0));
                while (src.src != null && src.type == 5) src = src.src;
                if (src.delete) throw err(1002, 404, "The post was deleted.");
                b.put("talkId", src.t.id);
                b.put("postId", src.id);
                b.put("localId", src.localId);
                p.src = src;
            } else if (bt == 4) {
                p.quote = comment(t, J.n(b, "commentId", 0));
            } else if (bt == 1 && b.get("text") != null) {
                Matcher m = HASHTAG.matcher(b.get("text").toString());
                while (m.find()) if (!p.tags.contains(m.group(1))) p.tags.add(m.group(1));
            }
        }
        t.posts.add(p);
        touch(t);
        for (String tag : p.tags) feed.add(new Object[]{++feedSeq, tag, p});
        if (p.src != null) {
            p.src.rt++;
            p.src.ver = bump();
            notice(p.src.sender, sender, 3, "retalked your post", text(p.src.body), p.src.t, p.src, null);
        }
        if (p.quote != null) notice(p.quote.sender, sender, 2, "quoted your comment", text(p.quote.body), t, p, p.quote);
        srv.ws.send(audience(t), 0x00020001, v -> {
            Refs r = new Refs(v).post(p);
            r.talks.put(t.id, t);
            return o("post", oldPost(p), "sourcePosts", oldPosts(r.sources.values()), "talks", talkDtos(r.talks.values(), v),
                    "users", r.userList(), "comments", oldComments(r.comments.values()), "packs", new ArrayList<>());
        });
        return p;
    }

    /** A system post (talk created, member added or left, talk closed or started). */
    void systemPost(Talk t, User by, int type, Collection<String> userIds) {
        List<Map<String, Object>> body = new ArrayList<>();
        for (String u : userIds) body.add(o("bodyType", 6, "userId", u));
        addPost(t, by, UUID.randomUUID().toString(), type, body);
    }

    Comment addComment(Talk t, User sender, Post post, List<Map<String, Object>> body) {
        Comment c = new Comment();
        c.t = t;
        c.id = t.comments.size() + 1;
        c.src = post == null ? 1 : 2;
        c.post = post;
        c.sender = sender.id;
        c.body = body;
        boolean reply = !body.isEmpty() && J.n(body.get(0), "bodyType", 0) == 6;
        boolean stamp = false;
        for (Map<String, Object> b : body) stamp |= J.n(b, "bodyType", 0) == 2;
        c.type = (stamp ? 3 : 1) + (reply ? 1 : 0);
        c.time = now();
        c.ver = bump();
        t.comments.add(c);
        touch(t);
        String text = text(body);
        if (post == null) {
            notice(t.owner, sender, 1, "commented on your talk", text, t, null, c);
        } else {
            post.cc++;
            post.ver = bump();
            notice(post.sender, sender, 12, "commented on your post", text, t, post, c);
            String target = reply ? J.s(body.get(0), "userId") : null;
            if (target != null && !target.equals(post.sender)) notice(target, sender, 12, "replied to you", text, t, post, c);
        }
        return c;
    }

    static String text(List<Map<String, Object>> body) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> x : body) if (x.get("text") != null) b.append(b.length() > 0 ? " " : "").append(x.get("text"));
        return b.toString();
    }

    /** Records a notice for a user about what another user did, unless it is the user's own doing. */
    void notice(String to, User from, int type, String what, String detail, Talk t, Post p, Comment c) {
        User u = to == null ? null : users.get(to);
        if (u == null || (from != null && from.id.equals(to)) || (from != null && blocks(u, from))) return;
        Notice n = new Notice();
        n.id = ++noticeSeq;
        n.to = to;
        n.from = from == null ? null : from.id;
        n.type = type;
        n.title = (from == null ? "" : from.name + " ") + what;
        n.detail = detail == null ? "" : detail;
        n.t = t;
        n.p = p;
        n.c = c;
        n.time = now();
        notices.add(n);
    }

    Map<String, Object> noticeDto(Notice n, User v) {
        User from = n.from == null ? null : users.get(n.from);
        String thumb = picture(from != null ? from.thumb : n.t != null ? n.t.thumb : "");
        return o("noticeId", n.id, "title", n.title, "type", n.type, "update", n.time, "detail", n.detail, "categoryTitle", "",
                "sectionId", null, "talkId", n.t == null ? null : n.t.id, "postId", n.p == null ? null : n.p.id,
                "userId", n.from, "shareId", n.t == null ? null : n.t.id, "follow", follows(v, from), "read", n.read,
                "thumbnail", thumb, "commentId", n.c == null ? null : n.c.id, "path", null);
    }

    /** Bumps a user's version and tells followers and talk co-members. */
    void userEdited(User u) {
        touch(u);
        Set<String> to = new LinkedHashSet<>();
        to.add(u.id);
        for (User f : followers(u)) to.add(f.id);
        for (Talk t : talks.values()) if (t.member(u.id)) to.addAll(t.members);
        srv.ws.send(to, 0x00020030, v -> o("users", List.of(oldUser(u, v))));
    }

    void talkNotice(Collection<String> to, int cmd, Talk t) {
        srv.ws.send(to, cmd, v -> o("talks", talkDtos(List.of(t), v), "users", new Refs(v).talk(t).userList()));
    }

    /** Adds claps to a post; returns the post's total. */
    int clap(User u, Post p, int count) {
        if (p.delete) throw err(1002, 404, "The post was deleted.");
        count = Math.max(1, count);
        p.good += count;
        p.goods.merge(u.id, count, Integer::sum);
        p.ver = bump();
        boolean first = notices.stream().noneMatch(n -> n.type == 16 && n.p == p && u.id.equals(n.from));
        if (first) notice(p.sender, u, 16, "clapped for your post", text(p.body), p.t, p, null);
        return p.good;
    }

    void watch(User u, Talk t, boolean start) {
        if (start) {
            if (t.watching.add(u.id)) t.totalWatch++;
            t.watched.remove(u.id);
            t.watched.put(u.id, now());
        } else {
            t.watching.remove(u.id);
        }
    }

    /** Trend order of hashtags: uses in the last week, then the most recent use. */
    List<String> trendTags() {
        long since = now() - 7 * 86400;
        Map<String, long[]> score = new HashMap<>();
        for (Object[] f : feed) {
            Post p = (Post) f[2];
            if (p.delete || p.time < since) continue;
            long[] s = score.computeIfAbsent((String) f[1], k -> new long[2]);
            s[0]++;
            s[1] = (Long) f[0];
        }
        List<String> tags = new ArrayList<>(score.keySet());
        tags.sort((a, b) -> score.get(a)[0] != score.get(b)[0] ? Long.compare(score.get(b)[0], score.get(a)[0]) : Long.compare(score.get(b)[1], score.get(a)[1]));
        return tags;
    }

    /** Talks by popularity: followers, viewers and posts. */
    List<Talk> rankedTalks() {
        List<Talk> l = new ArrayList<>();
        for (Talk t : talks.values()) if (!t.delete && t.status <= 2) l.add(t);
        l.sort((a, b) -> {
            long sa = a.followers.size() * 10L + a.totalWatch + a.posts.size(), sb = b.followers.size() * 10L + b.totalWatch + b.posts.size();
            return sa != sb ? Long.compare(sb, sa) : Long.compare(b.update, a.update);
        });
        return l;
    }
}
