/*
 * Builds a view model for one comment in one of two ways: from a server comment and its sender
 * through convertDtoToCommentInfo, or from a locally cached comment record through
 * convertCacheToCommentInfo. Both copy identity, type, time and sender profile fields and flatten
 * the body list into two plain-text strings. Display methods then turn these fields into styled
 * Spannable text for talk and post screens, choose a stamp image Uri, and answer type questions
 * from sourceType and commentType. Instances order themselves by commentId, with failed sends
 * treated specially, and sortType reverses the direction.
 */
package jp.ixsavel.reset.model.entities.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.utils.UserUtil;

public class CommentInfo implements Serializable, Comparable<CommentInfo> {
    /**
     * compareTo negates its result only when sortType equals SORT_TYPE_DESC, so any other value
     * behaves like SORT_TYPE_ASC.
     */
    public static int SORT_TYPE_ASC = 0;
    public static int SORT_TYPE_DESC = 1;

    /**
     * compareTo reads only the receiver's sortType, so all elements in one sort should share the
     * same value.
     */
    public int sortType = SORT_TYPE_ASC;

    public Integer commentId;
    public String talkId;
    public String sender;
    /**
     * Holds epoch milliseconds. The values -1000 and -2000 mark a failed send and a send in
     * progress, as checked by isError and isSending.
     */
    public Date time;
    public OldComment commentDto;
    public Integer sourceType;
    public Integer commentType;
    public Integer postId;
    /**
     * Because the field is transient, it is null after Java deserialization, and getPostInfo then
     * returns empty text.
     */
    @Nullable
    public transient NGGPost post;
    public List<BodyDto.BaseBodyType> bodyDtoList;
    public Boolean delete;

    public String userName;
    public String userDetail;
    public String userFirstName;
    public String userLastName;
    public String userImage;
    public String userThumbnail;
    public Integer userOfficialStatus;
    public OldUser userDto;

    /**
     * commentText has its line breaks turned into spaces for single-line display, while
     * postCommentText keeps them.
     */
    public String commentText;
    public String postCommentText;

    @Nullable
    public List<OldUser> repliedUsers;

    // ONLY cache will cache comment key
    public String commentKey;

    public static CommentInfo convertDtoToCommentInfo(@NonNull OldComment commentDto, @NonNull OldUser userDto) {
        return convertDtoToCommentInfo(commentDto, userDto, null, null);
    }

    /**
     * Returns null when either ID is missing or when the comment's sender differs from the given
     * user's ID. For example, a comment sent by "a" paired with user "b" gives null, so callers
     * must handle a null result.
     */
    public static CommentInfo convertDtoToCommentInfo(@NonNull OldComment commentDto, @NonNull OldUser userDto, @Nullable NGGPost post, @Nullable List<OldUser> repliedUsers) {
        if (commentDto.commentId == null || userDto.userId == null) {
            return null;
        }

        // check user id.
        if (commentDto.sender == null || !commentDto.sender.equals(userDto.userId)) {
            return null;
        }

        CommentInfo commentInfo = new CommentInfo();

        commentInfo.talkId = commentDto.talkId;
        commentInfo.commentId = commentDto.commentId;
        commentInfo.postId = commentDto.postId;
        commentInfo.sourceType = commentDto.sourceType;
        commentInfo.commentType = commentDto.commentType;
        commentInfo.bodyDtoList = commentDto.body;
        commentInfo.sender = commentDto.sender;
        // The server time is in seconds. The 1000L literal makes the product a long, so a value
        // such as 1,700,000,000 becomes 1,700,000,000,000 ms without int overflow.
        commentInfo.time = new Date(commentDto.time * 1000L);
        commentInfo.delete = commentDto.delete;

        commentInfo.userName = userDto.name;
        commentInfo.userDetail = userDto.detail;
        commentInfo.userFirstName = userDto.firstName;
        commentInfo.userLastName = userDto.lastName;
        commentInfo.userImage = userDto.image;
        commentInfo.userThumbnail = userDto.thumbnail;
        commentInfo.userOfficialStatus = userDto.userOfficialStatus;

        commentInfo.commentText = convertBodyListToString(commentInfo.bodyDtoList);
        commentInfo.postCommentText = convertBodyListToString(commentInfo.bodyDtoList, false);

        commentInfo.commentDto = commentDto;
        commentInfo.userDto = userDto;
        commentInfo.post = post;

        commentInfo.repliedUsers = repliedUsers;
        return commentInfo;
    }

    /**
     * This comment are from local cache
     */
    public static CommentInfo convertCacheToCommentInfo(@NonNull NGGComment nggComment) {
        // Rejects cached comments with a non-positive ID or no linked sender record, returning
        // null just as the DTO path does.
        if (nggComment.getCommentId() <= 0 || nggComment.getCommentSender() == null) {
            return null;
        }

        CommentInfo commentInfo = new CommentInfo();

        commentInfo.talkId = nggComment.getTalkId();
        commentInfo.commentId = (int) nggComment.getCommentId();
        commentInfo.postId = nggComment.getPostId() != null ? nggComment.getPostId().intValue() : null;
        commentInfo.sourceType = nggComment.getSourceType();
        commentInfo.commentType = nggComment.getCommentType();
        commentInfo.bodyDtoList = nggComment.getCommentBodyList();
        commentInfo.sender = nggComment.getSender();
        commentInfo.time = nggComment.getTime();
        // A missing cached delete flag becomes false. The DTO path copies null instead, which
        // isDelete also reads as false.
        commentInfo.delete = nggComment.getDelete() != null ? nggComment.getDelete().booleanValue() : false;

        NGGUser nggUser = nggComment.getCommentSender();
        if (nggUser != null) {
            commentInfo.userName = nggUser.getName();
            commentInfo.userDetail = nggUser.getDetail();
            commentInfo.userFirstName = nggUser.getFirstName();
            commentInfo.userLastName = nggUser.getLastName();
            commentInfo.userImage = nggUser.getImage();
            commentInfo.userThumbnail = nggUser.getThumbnail();
            commentInfo.userOfficialStatus = nggUser.getUserOfficialStatus();
        }

        commentInfo.commentText = convertBodyListToString(commentInfo.bodyDtoList);
        commentInfo.postCommentText = convertBodyListToString(commentInfo.bodyDtoList, false);

        commentInfo.repliedUsers = nggComment.getRepliedUserDtos();
        commentInfo.post = nggComment.getCommentPostSafeWay();
        commentInfo.commentKey = nggComment.getCommentKey();
        return commentInfo;
    }

    private static String convertBodyListToString(List<BodyDto.BaseBodyType> bodyList) {
        return convertBodyListToString(bodyList, true);
    }

    /**
     * Only BodyType1 contributes its text, and BodyType2 contributes the localized posted-stamp
     * label; other body types add nothing, and a null list gives "". For example, [text
     * "hi\r\nyou", stamp] becomes "hi you" followed by the stamp label when doReplaceLR is true.
     */
    private static String convertBodyListToString(List<BodyDto.BaseBodyType> bodyList, boolean doReplaceLR) {
        if (bodyList != null) {
            StringBuilder builder = new StringBuilder();
            for (BodyDto.BaseBodyType baseBodyType : bodyList) {
                if (baseBodyType instanceof BodyDto.BodyType1) {
                    BodyDto.BodyType1 bodyType1 = (BodyDto.BodyType1) baseBodyType;
                    builder.append(bodyType1.text);
                } else if (baseBodyType instanceof BodyDto.BodyType2) {
                    builder.append(IxsavelApplication.gAppContext.getString(R.string.posted_stamp));
                }
            }
            String text = builder.toString();
            if (!TextUtils.isEmpty(text) && doReplaceLR) {
                // "\r\n" is replaced first so that a CRLF pair becomes one space rather than two.
                text = text.replaceAll("\\r\\n", " ")
                        .replaceAll("\\r", " ")
                        .replaceAll("\\n", " ");
            }
            return text;
        } else {
            return "";
        }
    }

    /**
     * Only for a post comment that has its post attached: it returns the post's body summary
     * followed by "(n)" when the comment count is positive. For example, a count of 3 appends
     * "(3)", and a count of 0 appends nothing.
     */
    public Spannable getPostInfo() {
        if (this.isPostComment() && post != null) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            Spannable postInfo = post.getBodyInfoForPostComment();
            if (postInfo != null) {
                sb.append(postInfo);
            }
            if (post.getCommentCount() != null && post.getCommentCount() > 0) {
                sb.append("(" + post.getCommentCount() + ")");
            }
            return sb;
        } else {
            return new SpannableString("");
        }
    }

    public Spannable getPostCommentTextForTalkComment() {
        // A deleted post comment shows only a fixed message in 50% white, in place of the name,
        // replied user and text.
        if (isDeletedPostComment()) {
            // 投稿コメントの場合
            SpannableString spannableString = new SpannableString(IxsavelApplication.gAppContext.getString(R.string.label_post_comment_deleted_message));
            spannableString.setSpan(new CommenterNameSpan(ContextCompat.getColor(IxsavelApplication.gAppContext, R.color.white_alpha_50)), 0, spannableString.length(), 0);
            return spannableString;
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(userName)) {
                // A name longer than 10 characters keeps its first 10 and gains "...", so a
                // 12-character name renders as 10 characters plus "...". Two spaces then separate
                // it from what follows.
                String name = userName.length() > 10 ? userName.substring(0, 10) + "..." : userName;
                name += "  ";
                SpannableString spannableString = new SpannableString(name);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
                spannableString.setSpan(new CommenterNameSpan(Color.WHITE), 0, spannableString.length(), 0);
                sb.append(spannableString);
            }
            // Only the first replied user is shown, cut to 5 characters plus "..." when longer.
            if (isRepliedComment() && repliedUsers != null && repliedUsers.size() > 0) {
                OldUser repliedUser = repliedUsers.get(0);
                String name = repliedUser.name;

                if (!TextUtils.isEmpty(name)) {
                    if (name.length() > 5) {
                        name = name.substring(0, 5) + "...";
                    }
                    name += "  ";
                    SpannableString spannableString = new SpannableString(name);

                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);

                    spannableString.setSpan(new RepliedUserNameSpan(ContextCompat.getColor(IxsavelApplication.gAppContext, R.color.white_alpha_50)), 0, spannableString.length(), 0);
                    sb.append(spannableString);
                }
            }

            if (!TextUtils.isEmpty(commentText)) {
                sb.append(commentText);
            }
            return sb;
        }
    }

    /**
     * For text replies, the replied user's name is cut to 10 characters and followed by a space.
     * For stamp replies, the full name is shown with no trailing space. Body text, with its line
     * breaks kept, is appended only for text comments and text replies, so stamp comments render
     * just the name.
     */
    public Spannable getPostCommentText() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if ((isTextRepliedComment() || isStampRepliedComment()) && repliedUsers != null && repliedUsers.size() > 0) {
            OldUser repliedUser = repliedUsers.get(0);
            String name = repliedUser.name;

            if (!TextUtils.isEmpty(name)) {
                if (this.isTextRepliedComment()) {
                    if (name.length() > 10) {
                        name = name.substring(0, 10) + "...";
                    }
                    name += " ";
                }

                SpannableString repliedUserName = new SpannableString(name);
                repliedUserName.setSpan(new StyleSpan(Typeface.BOLD), 0, repliedUserName.length(), 0);
                repliedUserName.setSpan(new RepliedUserNameSpan(ContextCompat.getColor(IxsavelApplication.gAppContext, R.color.text_black)), 0, repliedUserName.length(), 0);

                spannableStringBuilder.append(repliedUserName);
            }
        }

        if (!TextUtils.isEmpty(postCommentText)) {
            if (this.isTextRepliedComment() || this.isTextComment()) {
                spannableStringBuilder.append(postCommentText);
            }
        }
        return spannableStringBuilder;
    }

    /**
     * Returns an empty string rather than null when the comment is not a reply or has no replied
     * users.
     */
    public String getFirstRepliedUserId() {
        if (isRepliedComment() && repliedUsers != null && repliedUsers.size() > 0) {
            return repliedUsers.get(0).userId;
        }
        return "";
    }

    public Uri getStamp() {
        if ((isStampComment() || isStampRepliedComment()) && bodyDtoList != null && bodyDtoList.size() > 0) {
            for (BodyDto.BaseBodyType bodyDto :
                    bodyDtoList) {
                if (bodyDto instanceof BodyDto.BodyType2) {
                    BodyDto.BodyType2 bodyType2 = (BodyDto.BodyType2) bodyDto;
                    long packID = bodyType2.packId;
                    long stampID = bodyType2.stampId;
                    if (!TextUtils.isEmpty(bodyType2.image) && bodyType2.image.startsWith("http")) {
                        return Uri.parse(bodyType2.image);
                    }
                    return Uri.parse("asset:///" + String.format("pack/%04d/stamp/%04d_%03d_01.png", packID, packID, stampID));
                }
            }
        }
        return Uri.EMPTY;
    }

    // user is official or not
    public boolean isOfficial() {
        return userOfficialStatus != null && userOfficialStatus == 1;
    }

    public boolean isTalkComment() {
        // A null sourceType counts as a talk comment, so a comment of unknown source is never
        // treated as a post comment.
        return sourceType == null || sourceType == OldComment.SOURCE_TYPE_TALK;
    }

    public boolean isPostComment() {
        return sourceType != null && sourceType == OldComment.SOURCE_TYPE_POST;
    }

    public boolean isTextComment() {
        return commentType != null && commentType == OldComment.COMMENT_TYPE_TEXT;
    }

    public boolean isStampComment() {
        return commentType != null && commentType == OldComment.COMMENT_TYPE_STAMP;
    }

    /**
     * Reply comment types count only on post comments; a talk comment carrying a reply type is not
     * a replied comment.
     */
    public boolean isRepliedComment() {
        return isPostComment()
                && commentType != null
                && (commentType == OldComment.COMMENT_TYPE_TEXT_REPLY
                || commentType == OldComment.COMMENT_TYPE_STAMP_REPLY);
    }

    public boolean isTextRepliedComment() {
        return isPostComment()
                && commentType != null
                && commentType == OldComment.COMMENT_TYPE_TEXT_REPLY;
    }

    public boolean isStampRepliedComment() {
        return isPostComment()
                && commentType != null
                && commentType == OldComment.COMMENT_TYPE_STAMP_REPLY;
    }

    // a send failure is marked by this time value
    public boolean isError() {
        return time != null && time.getTime() == -1000L;
    }

    // a comment still being sent is marked by this time value
    public boolean isSending() {
        return time != null && time.getTime() == -2000L;
    }

    /**
     * Compares the stored login user ID with sender. A null context or either ID being empty gives
     * false.
     */
    public boolean isMine(Context context) {
        if (context == null) {
            return false;
        }

        String loginUserId = UserUtil.loadLoginUserId(context);
        return !TextUtils.isEmpty(loginUserId) && !TextUtils.isEmpty(sender) && loginUserId.equals(sender);
    }

    public boolean isDelete() {
        return delete != null && delete;
    }

    public boolean isDeletedPostComment() {
        return isPostComment() && isDelete();
    }

    public boolean isDeletedTalkComment() {
        return isTalkComment() && isDelete();
    }

    /**
     * Comparator
     * ID順。 低い順または高い順
     *
     * @param commentInfo CommentInfo
     */
    @Override
    public int compareTo(@NonNull CommentInfo commentInfo) {
        // The result is the other ID minus this one, so with SORT_TYPE_ASC this=5 and other=7
        // gives 2 and places this after the other: higher IDs come first.
        int diff = commentInfo.commentId - this.commentId;
        // Two failed sends that both have keys are ordered by commentKey string order, and
        // sortType does not apply to them.
        if (this.isError() && commentInfo.isError() && !TextUtils.isEmpty(commentKey) && !TextUtils.isEmpty(commentInfo.commentKey)) {
            return this.commentKey.compareTo(commentInfo.commentKey);
        }

        // A failed send gives -1 and so comes first under SORT_TYPE_ASC and last under
        // SORT_TYPE_DESC. When both are failed but lack keys, the receiver always ranks first.
        if (this.isError()) {
            diff = -1;
        } else if (commentInfo.isError()) {
            diff = 1;
        }

        if (sortType == SORT_TYPE_DESC) {
            return -diff;
        }
        return diff;
    }

    /**
     * Gives the commenter-name range its own span class, separate from a plain
     * ForegroundColorSpan, while still only setting the text color.
     */
    public static class CommenterNameSpan extends ForegroundColorSpan {
        public CommenterNameSpan(@ColorInt int color) {
            super(color);
        }
    }

    /**
     * Marks the replied-user name range with a class of its own, separate from the commenter-name
     * span.
     */
    public static class RepliedUserNameSpan extends ForegroundColorSpan {
        public RepliedUserNameSpan(@ColorInt int color) {
            super(color);
        }
    }
}
