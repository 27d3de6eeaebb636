package jp.ixsavel.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ixsavel.TestServer;
import jp.ixsavel.data.gson.DateDeserializer;
import jp.ixsavel.data.model.CacheListResponse;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.response.BaseContent;
import jp.ixsavel.data.gson.ConversationMessageContentDeserializer;
import jp.ixsavel.data.modelhandler.ConversationModelHandler;
import jp.ixsavel.utils.UserUtil;

/** The DM cache (greenDAO) reads back what the inbox and the thread stored, in their order. */
@RunWith(RobolectricTestRunner.class)
public class DirectMessageCacheTest {

    /** The app's v4 JSON reading: dates are epoch seconds. */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(BaseContent.class, new ConversationMessageContentDeserializer())
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .create();

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static ConversationMessage message(long id, String code, String user, long seconds) {
        return GSON.fromJson("{\"id\":" + id + ",\"conversationCode\":\"" + code + "\",\"type\":\"TEXT\","
                + "\"content\":{\"type\":\"TEXT\",\"text\":\"m" + id + "\"},\"editDate\":" + seconds
                + ",\"user\":{\"userId\":\"" + user + "\"}}", ConversationMessage.class);
    }

    private static Conversation conversation(String code, long seconds, boolean visible) {
        return GSON.fromJson("{\"code\":\"" + code + "\",\"users\":[{\"userId\":\"u2\"}],\"status\":{\"editDate\":"
                + seconds + ",\"visible\":" + visible + "}}", Conversation.class);
    }

    @Test
    public void threadReadsBackOldestFirstAndMarksOwnMessages() {
        UserUtil.saveLoginUserId(RuntimeEnvironment.getApplication(), "u1");
        ConversationModelHandler handler = new ConversationModelHandler(RuntimeEnvironment.getApplication());
        handler.cacheMessages(Arrays.asList(message(3, "c1", "u2", 300), message(1, "c1", "u1", 100),
                message(2, "c1", "u2", 200), message(9, "other", "u1", 900)));
        // the same id again updates the row instead of adding one
        handler.cacheMessage(message(2, "c1", "u2", 250));

        List<Object> all = TestServer.await(handler.loadMessagesFromCache("c1", 0L)).list;
        List<NGGConversationMessage> rows = messages(all);
        assertEquals(3, rows.size());
        assertEquals(Long.valueOf(1), rows.get(0).getId());
        assertEquals(Long.valueOf(3), rows.get(2).getId());
        assertTrue(rows.get(0).isMine());
        assertFalse(rows.get(1).isMine());

        // paging returns only the messages before the cursor
        List<NGGConversationMessage> older = messages(TestServer.await(handler.loadMessagesFromCache("c1", 3L)).list);
        assertEquals(2, older.size());
        assertEquals(Long.valueOf(2), older.get(1).getId());
    }

    @Test
    public void inboxShowsVisibleConversationsNewestFirst() {
        ConversationModelHandler handler = new ConversationModelHandler(RuntimeEnvironment.getApplication());
        handler.cacheConversations(Arrays.asList(conversation("old", 100, true),
                conversation("new", 300, true), conversation("hidden", 200, false)));

        CacheListResponse<NGGConversation> inbox = TestServer.await(handler.loadConversationsFromCache(0));
        assertEquals(2, inbox.list.size());
        assertEquals("new", inbox.list.get(0).getCode());
        assertEquals("old", inbox.list.get(1).getCode());
        assertFalse(inbox.hasNext);

        // hiding one later takes it off the inbox
        handler.cacheConversations(Arrays.asList(conversation("new", 400, false)));
        inbox = TestServer.await(handler.loadConversationsFromCache(0));
        assertEquals(1, inbox.list.size());
        assertEquals("old", inbox.list.get(0).getCode());
    }

    /** Offline, the inbox reads the whole cache back, at exactly one page (20) and past it. */
    @Test
    public void inboxReadsBackEveryCachedConversation() {
        ConversationModelHandler handler = new ConversationModelHandler(RuntimeEnvironment.getApplication());
        List<Conversation> cached = new java.util.ArrayList<>();
        for (int i = 1; i <= 20; i++) cached.add(conversation("c" + i, i, true));
        handler.cacheConversations(cached);
        assertEquals(20, TestServer.await(handler.loadConversationsFromCache(0)).list.size());

        handler.cacheConversations(Arrays.asList(conversation("c21", 21, true)));
        CacheListResponse<NGGConversation> inbox = TestServer.await(handler.loadConversationsFromCache(0));
        assertEquals(21, inbox.list.size());
        assertEquals("c1", inbox.list.get(20).getCode());
    }

    private static List<NGGConversationMessage> messages(List<Object> items) {
        List<NGGConversationMessage> rows = new java.util.ArrayList<>();
        for (Object item : items) {
            if (item instanceof NGGConversationMessage) rows.add((NGGConversationMessage) item);
        }
        return rows;
    }
}
