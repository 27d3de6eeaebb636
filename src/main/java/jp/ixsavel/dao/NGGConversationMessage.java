package jp.ixsavel.dao;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.dao.DaoException;

import java.util.Date;

import jp.ixsavel.data.gson.ConversationMessageContentDeserializer;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.response.BaseContent;

/**
 * Entity mapped to table "NGGCONVERSATION_MESSAGE": a direct message cached by its server id. The
 * content is kept as the JSON the server sent, and type is the content's type name.
 */
public class NGGConversationMessage {

    private Long id;
    private String conversationCode;
    private String type;
    private String content;
    private Date editDate;
    private String userId;
    private boolean isMine;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private NGGv4User user;
    private String user__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    private BaseContent mDeserializedContent;
    // KEEP FIELDS END

    public NGGConversationMessage() {
    }

    public NGGConversationMessage(Long id) {
        this.id = id;
    }

    public NGGConversationMessage(Long id, String conversationCode, String type, String content, Date editDate, String userId, boolean isMine) {
        this.id = id;
        this.conversationCode = conversationCode;
        this.type = type;
        this.content = content;
        this.editDate = editDate;
        this.userId = userId;
        this.isMine = isMine;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConversationCode() {
        return conversationCode;
    }

    public void setConversationCode(String conversationCode) {
        this.conversationCode = conversationCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        mDeserializedContent = null;
    }

    public Date getEditDate() {
        return editDate;
    }

    public void setEditDate(Date editDate) {
        this.editDate = editDate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setIsMine(boolean isMine) {
        this.isMine = isMine;
    }

    /** To-one relationship, resolved on first access. */
    public NGGv4User getUser() {
        String __key = this.userId;
        if (user__resolvedKey == null || user__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGv4UserDao targetDao = daoSession.getNGGv4UserDao();
            NGGv4User userNew = targetDao.load(__key);
            synchronized (this) {
                user = userNew;
            	user__resolvedKey = __key;
            }
        }
        return user;
    }

    public void setUser(NGGv4User user) {
        synchronized (this) {
            this.user = user;
            userId = user == null ? null : user.getUserId();
            user__resolvedKey = userId;
        }
    }

    // KEEP METHODS - put your custom methods here

    /**
     * The stored content JSON read back into TextContent, PhotoContent or StampContent, chosen by
     * its "type" field as for messages from the server.
     */
    @Nullable
    public BaseContent getDeserializedContent() {
        if (mDeserializedContent == null && content != null) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(BaseContent.class, new ConversationMessageContentDeserializer())
                    .create();
            mDeserializedContent = gson.fromJson(content, BaseContent.class);
        }
        return mDeserializedContent;
    }

    /**
     * メッセージ情報を更新
     */
    public NGGConversationMessage updateStatus(@NonNull ConversationMessage message) {
        setConversationCode(message.conversationCode);
        setType(message.type);
        setContent(message.content == null ? null : new Gson().toJson(message.content));
        setEditDate(message.editDate);
        if (message.user != null) {
            setUserId(message.user.userId);
        }
        setIsMine(message.isMine);
        return this;
    }

    /**
     * メッセージ情報からこのクラスに変換する
     */
    public static NGGConversationMessage convert(@NonNull ConversationMessage message) {
        NGGConversationMessage entity = new NGGConversationMessage(message.id);
        return entity.updateStatus(message);
    }

    // KEEP METHODS END
}
