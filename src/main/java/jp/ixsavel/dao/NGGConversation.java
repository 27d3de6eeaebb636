package jp.ixsavel.dao;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.greenrobot.dao.DaoException;

import java.util.Date;

import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ConversationStatus;

/**
 * Entity mapped to table "NGGCONVERSATION": a direct-message conversation cached by its code.
 * userId is the partner (the first of the conversation's other users), editDate and visible come
 * from the conversation status.
 */
public class NGGConversation {

    private String code;
    private String userId;
    private Long lastMessageId;
    private Boolean unread;
    private Date editDate;
    private Boolean visible;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private NGGv4User partner;
    private String partner__resolvedKey;

    private NGGConversationMessage lastMessage;
    private Long lastMessage__resolvedKey;

    public NGGConversation() {
    }

    public NGGConversation(String code) {
        this.code = code;
    }

    public NGGConversation(String code, String userId, Long lastMessageId, Boolean unread, Date editDate, Boolean visible) {
        this.code = code;
        this.userId = userId;
        this.lastMessageId = lastMessageId;
        this.unread = unread;
        this.editDate = editDate;
        this.visible = visible;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(Long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public Boolean getUnread() {
        return unread;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }

    public Date getEditDate() {
        return editDate;
    }

    public void setEditDate(Date editDate) {
        this.editDate = editDate;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /** To-one relationship, resolved on first access. */
    public NGGv4User getPartner() {
        String __key = this.userId;
        if (partner__resolvedKey == null || partner__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGv4UserDao targetDao = daoSession.getNGGv4UserDao();
            NGGv4User partnerNew = targetDao.load(__key);
            synchronized (this) {
                partner = partnerNew;
            	partner__resolvedKey = __key;
            }
        }
        return partner;
    }

    public void setPartner(NGGv4User partner) {
        synchronized (this) {
            this.partner = partner;
            userId = partner == null ? null : partner.getUserId();
            partner__resolvedKey = userId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public NGGConversationMessage getLastMessage() {
        Long __key = this.lastMessageId;
        if (lastMessage__resolvedKey == null || !lastMessage__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NGGConversationMessageDao targetDao = daoSession.getNGGConversationMessageDao();
            NGGConversationMessage lastMessageNew = targetDao.load(__key);
            synchronized (this) {
                lastMessage = lastMessageNew;
            	lastMessage__resolvedKey = __key;
            }
        }
        return lastMessage;
    }

    public void setLastMessage(NGGConversationMessage lastMessage) {
        synchronized (this) {
            this.lastMessage = lastMessage;
            lastMessageId = lastMessage == null ? null : lastMessage.getId();
            lastMessage__resolvedKey = lastMessageId;
        }
    }

    // KEEP METHODS - put your custom methods here

    /**
     * 会話情報を更新。conversation が null なら status だけを反映する。status が null なら
     * conversation が持つ status を使う。
     */
    public NGGConversation updateStatus(@Nullable Conversation conversation, @Nullable ConversationStatus conversationStatus) {
        ConversationStatus status = conversationStatus;
        if (conversation != null) {
            setCode(conversation.code);
            if (conversation.users != null && conversation.users.size() > 0) {
                setUserId(conversation.users.get(0).userId);
            }
            setLastMessageId(conversation.lastMessageId);
            setUnread(conversation.unread != null && conversation.unread);
            if (status == null) {
                status = conversation.status;
            }
        }
        if (status != null) {
            setEditDate(status.editDate);
            setVisible(status.visible);
        }
        return this;
    }

    /**
     * 会話情報からこのクラスに変換する
     */
    public static NGGConversation convert(@NonNull Conversation conversation, @Nullable ConversationStatus conversationStatus) {
        return new NGGConversation().updateStatus(conversation, conversationStatus);
    }

    // KEEP METHODS END
}
