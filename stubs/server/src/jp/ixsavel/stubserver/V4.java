package jp.ixsavel.stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ixsavel.stubserver.Store.Conv;
import jp.ixsavel.stubserver.Store.Msg;
import jp.ixsavel.stubserver.Store.Post;
import jp.ixsavel.stubserver.Store.Talk;
import jp.ixsavel.stubserver.Store.User;

import static jp.ixsavel.stubserver.J.o;
import static jp.ixsavel.stubserver.StubServer.AUTH;
import static jp.ixsavel.stubserver.StubServer.err;

/**
 * The v4 API (JSON bodies, answers wrapped as {"resultType","message","fieldErrors","data"}, errors
 * as non-2xx statuses with the same envelope): direct messages, follow lists, hashtags, reports,
 * settings, users and the talk look settings.
 */
final class V4 {
    static final String[] REASONS = {"INJURIA", "ONLINE_DATING", "SLANDER", "SEXUAL", "COMMERCIAL", "CRIMINAL", "SPAM", "SPOOFING", "OTHERS"};
    static final String[] TARGETS = {"TALK", "COMMENT", "PROFILE", "MESSAGE"};

    private V4() {
    }

    private static Map<String, Object> offsetList(List<Object> all, long offset, long limit) {
        List<Object> l = Legacy.page(all, offset, limit);
        boolean more = offset + limit < all.size();
        return o("list", l, "totalCount", all.size(), "hasNext", more,
                "paging", o("directionType", null, "delimiterId", null, "offset", offset, "limit", limit),
                "nextPaging", more ? o("directionType", null, "delimiterId", null, "offset", offset + limit, "limit", limit) : null);
    }

    private static int index(String[] names, String name) {
        for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return i;
        throw err(1001, 400, "Unknown value: " + name);
    }

    static long[] status(Conv c, String u) {
        return c.status.computeIfAbsent(u, k -> new long[]{0, 1, c.created, c.created});
    }

    private static Msg last(Conv c) {
        for (int i = c.msgs.size() - 1; i >= 0; i--) if (!c.msgs.get(i).deleted) return c.msgs.get(i);
        return null;
    }

    private static boolean unread(Conv c, User v) {
        Msg m = last(c);
        return m != null && !m.sender.equals(v.id) && m.id > status(c, v.id)[0];
    }

    static Map<String, Object> status4(Conv c, User v) {
        long[] s = status(c, v.id);
        return o("conversationCode", c.code, "conversationType", type(c), "editDate", s[2], "lastActionDate", s[3],
                "lastWatchMessageId", s[0], "visible", s[1] == 1);
    }

    private static String type(Conv c) {
        return c.users.size() == 2 ? "DIRECT" : "GROUP";
    }

    static Map<String, Object> msg4(Store st, Msg m, User v) {
        return o("id", m.id, "conversationCode", m.c.code, "type", m.type, "isMine", v != null && m.sender.equals(v.id),
                "editDate", m.time, "totalCount", null, "user", st.user4(st.users.get(m.sender), v), "content", m.content);
    }

    private static Map<String, Object> conv4(Store st, Conv c, User v) {
        List<Object> users = new ArrayList<>();
        for (String u : c.users) if (!u.equals(v.id)) users.add(st.user4(st.users.get(u), v));
        Msg m = last(c);
        return o("code", c.code, "conversationType", type(c), "users", users, "status", status4(c, v),
                "lastMessageId", m == null ? null : m.id, "lastMessage", m == null ? null : msg4(st, m, v), "unread", unread(c, v),
                "editDate", m == null ? c.created : m.time);
    }

    private static Conv conv(Store st, StubServer.Req r) {
        Conv c = st.convs.get(r.vars.get("code"));
        if (c == null || !c.users.contains(r.me.id)) throw err(1002, 404, "The conversation was not found.");
        return c;
    }

    private static Talk ownTalk(Store st, String code, User me) {
        Talk t = st.talk(code);
        if (!t.owner.equals(me.id)) throw err(1003, 403, "Only the talk owner can change its look.");
        return t;
    }

    private static Map<String, Object> customBg(Store st, String id, User me) {
        Map<String, Object> c = Store.byId(st.customBgs, id, null);
        if (c == null) throw err(1002, 404, "The background was not found.");
        if (!me.id.equals(c.get("owner"))) throw err(1003, 403, "This background belongs to another user.");
        return c;
    }

    private static String putBase64(Store st, String b64) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(b64 == null ? "" : b64);
            if (J.dims(data)[0] == 0) throw err(1001, 400, "The image could not be read.");
            return st.put(data, data.length > 1 && data[0] == (byte) 0x89 ? "image/png" : "image/jpeg", data.length > 1 && data[0] == (byte) 0x89 ? "png" : "jpg");
        } catch (IllegalArgumentException e) {
            throw err(1001, 400, "The image is not base64.");
        }
    }

    private static List<String> matchTags(Store st, java.util.function.Predicate<String> f, int limit) {
        List<String> l = new ArrayList<>();
        for (String t : st.trendTags()) if (f.test(t.toLowerCase()) && l.size() < limit) l.add(t);
        return l;
    }

    static void routes(StubServer s) {
        Store st = s.store;

        // ------------------------------------------------------------ direct messages
        s.v4("POST /v4/conversation", AUTH, r -> {
            List<Object> targets = J.list(r.body().get("targetUserIds"));
            if (targets.size() != 1) throw err(1001, 400, "A direct conversation needs one other user.");
            User u = st.user(targets.get(0).toString());
            Conv c = st.dmWith(r.me, u);
            if (c == null) {
                if (!st.canDm(r.me, u)) throw err(1003, 403, "You cannot send messages to this user.");
                c = new Conv();
                do c.code = "c" + st.alnum(11); while (st.convs.containsKey(c.code));
                c.created = Store.now();
                c.users.add(r.me.id);
                c.users.add(u.id);
                st.convs.put(c.code, c);
            }
            status(c, r.me.id)[1] = 1;
            return conv4(st, c, r.me);
        });
        s.v4("GET /v4/conversation/list", AUTH, r -> {
            boolean all = Boolean.TRUE.equals(r.b("includeInvisible"));
            List<Conv> l = new ArrayList<>();
            for (Conv c : st.convs.values()) if (c.users.contains(r.me.id) && (all || status(c, r.me.id)[1] == 1)) l.add(c);
            l.sort(Comparator.comparingLong((Conv c) -> last(c) == null ? c.created : last(c).time)
                    .thenComparingLong(c -> last(c) == null ? 0 : last(c).id).reversed());
            List<Object> views = new ArrayList<>();
            for (Conv c : l) views.add(conv4(st, c, r.me));
            return offsetList(views, r.l("offset", 0), r.l("limit", 20));
        });
        s.v4("GET /v4/conversation/unread/count", AUTH, r -> {
            int n = 0;
            for (Conv c : st.convs.values()) if (c.users.contains(r.me.id) && unread(c, r.me)) n++;
            return o("count", n);
        });
        s.v4("GET /v4/conversation/{code}", AUTH, r -> conv4(st, conv(st, r), r.me));
        s.v4("GET /v4/conversation/{code}/message/list", AUTH, r -> {
            Conv c = conv(st, r);
            List<Msg> msgs = new ArrayList<>();
            for (Msg m : c.msgs) if (!m.deleted) msgs.add(m);
            String dir = "NEXT".equals(r.s("directionType")) ? "NEXT" : "PREV";
            Long delim = r.s("delimiterId") == null ? null : r.l("delimiterId", 0);
            boolean incl = !Boolean.FALSE.equals(r.b("includeDelimiterId"));
            int limit = r.i("limit", 20);
            List<Msg> cand = new ArrayList<>();
            for (Msg m : msgs)
                if (delim == null || (dir.equals("PREV") ? m.id < delim || (incl && m.id == delim) : m.id > delim || (incl && m.id == delim))) cand.add(m);
            List<Msg> l = dir.equals("PREV") ? Legacy.page(cand, cand.size() - limit, limit) : Legacy.page(cand, 0, limit);
            boolean more = l.size() < cand.size();
            Long next = null;
            if (more) next = dir.equals("PREV") ? cand.get(cand.size() - l.size() - 1).id : cand.get(l.size()).id;
            List<Object> out = new ArrayList<>();
            for (Msg m : l) out.add(msg4(st, m, r.me));
            return o("list", out, "totalCount", msgs.size(), "hasNext", more,
                    "paging", o("directionType", dir, "delimiterId", delim, "offset", null, "limit", limit),
                    "nextPaging", more ? o("directionType", dir, "delimiterId", next, "offset", null, "limit", limit) : null);
        });
        s.v4("POST /v4/conversation/{code}/message/{type}", AUTH, r -> {
            Conv c = conv(st, r);
            for (String u : c.users) if (!u.equals(r.me.id) && (st.blocks(st.users.get(u), r.me) || st.users.get(u).status != 0))
                throw err(1003, 403, "You cannot send messages to this user.");
            Map<String, Object> b = r.body();
            String type = r.vars.get("type");
            Map<String, Object> content;
            if (type.equals("TEXT")) {
                String text = J.s(b, "text");
                if (text == null || text.trim().isEmpty()) throw err(1001, 400, "The message is empty.");
                content = o("type", type, "text", text);
            } else if (type.equals("STAMP")) {
                content = o("type", type, "packId", J.n(b, "packId", 0), "stampId", J.n(b, "stampId", 0), "image", null, "width", 0, "height", 0);
            } else if (type.equals("PHOTO")) {
                Map<String, Object> img = st.image(putBase64(st, J.s(b, "base64")));
                content = o("type", type, "image", img, "thumbnail", img);
            } else {
                throw err(1001, 400, "Unknown message type: " + type);
            }
            Msg m = new Msg();
            m.id = ++st.msgSeq;
            m.c = c;
            m.sender = r.me.id;
            m.type = type;
            m.content = content;
            m.time = Store.now();
            c.msgs.add(m);
            for (String u : c.users) {
                long[] stt = status(c, u);
                stt[1] = 1;
                stt[3] = m.time;
            }
            status(c, r.me.id)[0] = m.id;
            s.ws.send(c.users, 0x00020041, v -> o("commandIdType", "CONVERSATION_MESSAGE_POST", "data", msg4(st, m, v)));
            return msg4(st, m, r.me);
        });
        s.v4("DELETE /v4/conversation/{code}/message/{id}", AUTH, r -> {
            Conv c = conv(st, r);
            long id = Legacy.num(r.vars.get("id"));
            Msg m = c.msgs.stream().filter(x -> x.id == id && !x.deleted).findFirst().orElseThrow(() -> err(1002, 404, "The message was not found."));
            if (!m.sender.equals(r.me.id)) throw err(1003, 403, "You can only delete your own messages.");
            m.deleted = true;
            s.ws.send(c.users, 0x00020042, v -> o("commandIdType", "CONVERSATION_MESSAGE_DELETE", "data", o("id", m.id, "conversationCode", c.code)));
            return true;
        });
        s.v4("PUT /v4/conversation/{code}/status", AUTH, r -> {
            Conv c = conv(st, r);
            long[] stt = status(c, r.me.id);
            Map<String, Object> b = r.body();
            if (b.get("lastWatchMessageId") != null) stt[0] = Math.max(stt[0], J.n(b, "lastWatchMessageId", 0));
            if (b.get("visible") != null) stt[1] = Boolean.TRUE.equals(b.get("visible")) ? 1 : 0;
            stt[2] = Store.now();
            return status4(c, r.me);
        });

        // ------------------------------------------------------------ follow lists, users, settings, reports
        for (String kind : new String[]{"followee", "follower", "friend"}) {
            s.v4("GET /v4/" + kind + "/list", AUTH, r -> {
                String q = r.s("query", "").toLowerCase();
                List<Object> l = new ArrayList<>();
                List<User> us = new ArrayList<>(st.users.values());
                java.util.Collections.reverse(us);
                for (User u : us) {
                    boolean in = kind.equals("followee") ? st.follows(r.me, u) : kind.equals("follower") ? st.follows(u, r.me) : st.follows(r.me, u) && st.follows(u, r.me);
                    if (in && u.status == 0 && u.name.toLowerCase().contains(q)) l.add(st.user4(u, r.me));
                }
                return offsetList(l, r.l("offset", 0), r.l("limit", 20));
            });
        }
        s.v4("GET /v4/user/{userId}", AUTH, r -> st.user4(st.user(r.vars.get("userId")), r.me));
        s.v4("GET /v4/setting", AUTH, r -> o("enableConversation", r.me.conversation));
        s.v4("PUT /v4/setting", AUTH, r -> {
            if (r.body().get("enableConversation") != null) r.me.conversation = Boolean.TRUE.equals(r.body().get("enableConversation"));
            return o("enableConversation", r.me.conversation);
        });
        s.v4("POST /v4/report/user", AUTH, r -> {
            Map<String, Object> b = r.body();
            User u = st.user(J.s(b, "toUserId"));
            int reason = index(REASONS, J.s(b, "reasonType")), target = index(TARGETS, J.s(b, "targetType"));
            st.events.add(o("log", "report/user", "user", r.me.id, "toUserId", u.id, "reasonType", reason, "targetType", target, "time", Store.now()));
            return o("reasonType", reason, "fromUserId", r.me.id, "toUserId", u.id, "targetType", target);
        });

        // ------------------------------------------------------------ hashtags
        s.v4("GET /v4/hashtag/list/trend", AUTH, r -> Legacy.page(st.trendTags(), 0, 10));
        s.v4("GET /v4/hashtag/suggest", AUTH, r -> {
            String q = r.s("hashtagName", "").replaceFirst("^#", "").toLowerCase();
            return matchTags(st, t -> t.startsWith(q), r.i("limit", 10));
        });
        s.v4("GET /v4/hashtag/search", AUTH, r -> {
            String q = r.s("query", "").replaceFirst("^#", "").toLowerCase();
            return matchTags(st, t -> !q.isEmpty() && t.contains(q), r.i("limit", 10));
        });
        s.v4("GET /v4/hashtag/{name}/relation/list", AUTH, r -> {
            String tag = r.vars.get("name");
            Map<String, Integer> count = new HashMap<>();
            for (Object[] f : st.feed) {
                Post p = (Post) f[2];
                if (((String) f[1]).equalsIgnoreCase(tag) && !p.delete)
                    for (String t : p.tags) if (!t.equalsIgnoreCase(tag)) count.merge(t, 1, Integer::sum);
            }
            List<String> l = new ArrayList<>(count.keySet());
            l.sort(Comparator.comparingInt((String t) -> count.get(t)).reversed());
            return Legacy.page(l, 0, r.i("limit", 10));
        });
        s.v4("GET /v4/hashtag/{name}/talk_post/list", AUTH, r -> {
            String tag = r.vars.get("name");
            Long delim = r.s("delimiterId") == null ? null : r.l("delimiterId", 0);
            boolean incl = Boolean.TRUE.equals(r.b("includeDelimiterId")), next = "NEXT".equals(r.s("directionType"));
            int limit = r.i("limit", 20);
            List<Object[]> cand = new ArrayList<>();
            for (Object[] f : st.feed) {
                long id = (Long) f[0];
                Post p = (Post) f[2];
                if (!((String) f[1]).equalsIgnoreCase(tag) || p.delete || p.t.delete || st.blocks(st.users.get(p.sender), r.me)) continue;
                if (delim == null || (next ? id > delim : id < delim) || (incl && id == delim)) cand.add(f);
            }
            List<Object[]> l = next ? Legacy.page(cand, 0, limit) : Legacy.page(cand, cand.size() - limit, limit);
            boolean more = l.size() < cand.size();
            List<Object> out = new ArrayList<>();
            for (Object[] f : l) out.add(o("id", f[0], "hashtagName", f[1], "talkPost", st.talkPost4((Post) f[2], r.me)));
            Object edge = l.isEmpty() ? delim : next ? l.get(l.size() - 1)[0] : l.get(0)[0];
            String dir = next ? "NEXT" : "PREV";
            return o("list", out, "totalCount", cand.size(), "hasNext", more,
                    "paging", o("directionType", dir, "delimiterId", delim, "offset", null, "limit", limit),
                    "nextPaging", more ? o("directionType", dir, "delimiterId", edge, "offset", null, "limit", limit) : null);
        });

        // ------------------------------------------------------------ talk look settings
        s.v4("GET /v4/talk/custom/global_setting", AUTH, r -> {
            Map<String, Object> theme = o("id", 0, "name", "custom", "editDate", 1L);
            for (int k = 1; k <= 5; k++) {
                theme.put("rgbaApp" + k, Store.rgba(255, 255, 255, k == 1 ? 1 : 0.8));
                theme.put("rgbaWeb" + k, Store.rgba(255, 255, 255, k == 1 ? 1 : 0.8));
            }
            return o("enableTalkColors", st.colors, "enableTalkBackgrounds", st.backgrounds, "defaultTalkColor", st.colors.get(0),
                    "defaultTalkBackground", st.backgrounds.get(0), "userCustomBackgroundTheme", theme,
                    "userCustomBackgroundMaskColor", Store.rgba(0, 0, 0, 0.3));
        });
        s.v4("GET /v4/talk/{talkCode}/ui_setting", AUTH, r -> st.uiSetting(st.talk(r.vars.get("talkCode")), r.all("includes").contains("CUSTOM_BACKGROUNDS")));
        s.v4("PUT /v4/talk/{talkCode}/ui_setting", AUTH, r -> {
            Talk t = ownTalk(st, r.vars.get("talkCode"), r.me);
            Map<String, Object> b = r.body(), ui = t.ui == null ? o() : t.ui;
            String type = J.s(b, "backgroundType");
            if (type != null) {
                if (!List.of("NOT_APPLICABLE", "SERVICE_PUBLICATION_IMAGE", "USER_CUSTOM_IMAGE").contains(type)) throw err(1001, 400, "Unknown backgroundType.");
                ui.put("backgroundType", type);
            }
            if (b.get("colorId") != null) ui.put("colorId", Store.byId(st.colors, b.get("colorId"), st.colors.get(0)).get("id"));
            if (b.get("backgroundId") != null) ui.put("backgroundId", Store.byId(st.backgrounds, b.get("backgroundId"), st.backgrounds.get(0)).get("id"));
            if (b.get("customBackgroundId") != null) ui.put("customBackgroundId", customBg(st, J.s(b, "customBackgroundId"), r.me).get("id"));
            ui.put("editDate", System.currentTimeMillis());
            t.ui = ui;
            st.touch(t);
            st.talkNotice(st.audience(t), 0x00020012, t);
            return st.uiSetting(t, true);
        });
        s.v4("POST /v4/talk/custom_background", AUTH, r -> {
            ownTalk(st, J.s(r.body(), "talkCode"), r.me);
            int id = st.customBgs.stream().mapToInt(c -> (Integer) c.get("id")).max().orElse(0) + 1;
            Map<String, Object> c = o("id", id, "owner", r.me.id, "url", putBase64(st, J.s(r.body(), "imageBase64")), "protective", false, "editDate", System.currentTimeMillis());
            st.customBgs.add(c);
            return st.customBg(c);
        });
        s.v4("PUT /v4/talk/custom_background/{id}", AUTH, r -> {
            Map<String, Object> c = customBg(st, r.vars.get("id"), r.me);
            if (r.body().get("protective") != null) c.put("protective", Boolean.TRUE.equals(r.body().get("protective")));
            c.put("editDate", System.currentTimeMillis());
            return st.customBg(c);
        });
        s.v4("DELETE /v4/talk/custom_background/{id}", AUTH, r -> {
            Map<String, Object> c = customBg(st, r.vars.get("id"), r.me);
            if (Boolean.TRUE.equals(c.get("protective"))) throw err(1003, 403, "This background is protected.");
            st.customBgs.remove(c);
            return true;
        });
    }
}
