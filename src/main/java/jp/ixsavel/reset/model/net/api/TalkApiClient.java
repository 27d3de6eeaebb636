/*
 * Wraps the talk, post, comment, follow, good, watch and token endpoints of a remote API as RxJava
 * Observables, one public method per endpoint. Nearly every method follows the same path: it
 * builds an HttpRequestBuilder with a request type and path, attaches a request object built from
 * the arguments, sets the isSsl flag and the inherited mToken, calls execute, maps the emitted
 * value to a typed response class and filters it through ResponseStatusCheckFunc1. The methods
 * share no state of their own beyond what BaseApiClient holds, so they can be called in any order.
 * A few vary the chain: some pass true to isSsl, talkWatchEnd has no status filter, and
 * getTalkPostGuides sends no auth token.
 */
package jp.ixsavel.reset.model.net.api;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;

import javax.annotation.Nonnull;

import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.HttpRequestBuilder;
import jp.ixsavel.manager.RequestType;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.request.GoodRequest;
import jp.ixsavel.model.request.GoodUsersRequest;
import jp.ixsavel.model.request.PostTwitterShare;
import jp.ixsavel.model.request.TalkCloseRequest;
import jp.ixsavel.model.request.TalkCommentDeleteRequest;
import jp.ixsavel.model.request.TalkCommentListRequest;
import jp.ixsavel.model.request.TalkCommentReportRequest;
import jp.ixsavel.model.request.TalkCommentRequest;
import jp.ixsavel.model.request.TalkEditRequest;
import jp.ixsavel.model.request.TalkFollowRemoveRequest;
import jp.ixsavel.model.request.TalkFollowRequest;
import jp.ixsavel.model.request.TalkFollowsRemoveRequest;
import jp.ixsavel.model.request.TalkFollowsRequest;
import jp.ixsavel.model.request.TalkGapRequest;
import jp.ixsavel.model.request.TalkImageListRequest;
import jp.ixsavel.model.request.TalkImageUploadRequest;
import jp.ixsavel.model.request.TalkInfoRequest;
import jp.ixsavel.model.request.TalkMainRequest;
import jp.ixsavel.model.request.TalkMemberAddRequest;
import jp.ixsavel.model.request.TalkMemberExitRequest;
import jp.ixsavel.model.request.TalkMultiPostRequest;
import jp.ixsavel.model.request.TalkOpenRequest;
import jp.ixsavel.model.request.TalkPostCommentListRequest;
import jp.ixsavel.model.request.TalkPostCommentRequest;
import jp.ixsavel.model.request.TalkPostDeleteRequest;
import jp.ixsavel.model.request.TalkPostListRequest;
import jp.ixsavel.model.request.TalkPostReadRequest;
import jp.ixsavel.model.request.TalkPostReportRequest;
import jp.ixsavel.model.request.TalkPostRetalkListRequest;
import jp.ixsavel.model.request.TalkPostSearchRequest;
import jp.ixsavel.model.request.TalkRegisterRequest;
import jp.ixsavel.model.request.TalkSettingEditRequest;
import jp.ixsavel.model.request.TalkShareIdInfoRequest;
import jp.ixsavel.model.request.TalkWatchEndRequest;
import jp.ixsavel.model.request.TalkWatchRequest;
import jp.ixsavel.model.request.TalkWatchStartRequest;
import jp.ixsavel.model.request.TokenPublishRequest;
import jp.ixsavel.model.request.WatcherRequest;
import jp.ixsavel.model.request.search.TalkSearchRequest;
import jp.ixsavel.model.response.CommentListResponse;
import jp.ixsavel.model.response.GoodResponse;
import jp.ixsavel.model.response.GoodUsersResponse;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.MessageResponse;
import jp.ixsavel.model.response.TalkCloseResponse;
import jp.ixsavel.model.response.TalkCommentDeleteResponse;
import jp.ixsavel.model.response.TalkCommentResponse;
import jp.ixsavel.model.response.TalkEditResponse;
import jp.ixsavel.model.response.TalkFollowRemoveResponse;
import jp.ixsavel.model.response.TalkFollowResponse;
import jp.ixsavel.model.response.TalkFollowsRemoveResponse;
import jp.ixsavel.model.response.TalkFollowsResponse;
import jp.ixsavel.model.response.TalkGapResponse;
import jp.ixsavel.model.response.TalkImageListResponse;
import jp.ixsavel.model.response.TalkImageUploadResponse;
import jp.ixsavel.model.response.TalkInfoResponse;
import jp.ixsavel.model.response.TalkMainResponse;
import jp.ixsavel.model.response.TalkMemberAddResponse;
import jp.ixsavel.model.response.TalkMemberExitResponse;
import jp.ixsavel.model.response.TalkOpenResponse;
import jp.ixsavel.model.response.TalkPostCommentListResponse;
import jp.ixsavel.model.response.TalkPostGuidesResponse;
import jp.ixsavel.model.response.TalkPostListResponse;
import jp.ixsavel.model.response.TalkPostResponse;
import jp.ixsavel.model.response.TalkPostRetalkListResponse;
import jp.ixsavel.model.response.TalkRegisterResponse;
import jp.ixsavel.model.response.TalkSettingEditResponse;
import jp.ixsavel.model.response.TalkShareIdInfoResponse;
import jp.ixsavel.model.response.TalkWatchResponse;
import jp.ixsavel.model.response.TokenPublishResponse;
import jp.ixsavel.model.response.WatcherResponse;
import jp.ixsavel.model.response.search.TalkPostSearchResponse;
import jp.ixsavel.model.response.search.TalkSearchResponse;
import jp.ixsavel.rx.functions.ConvertStringFunc1;
import jp.ixsavel.rx.functions.ResponseStatusCheckFunc1;

import rx.Observable;

/**
 * Holds no fields of its own; every method reads mToken from BaseApiClient at call time, so a
 * token change in the base class affects requests built after it.
 */
public class TalkApiClient extends BaseApiClient{

    /**
     * The context goes only to the BaseApiClient constructor; nothing here keeps or reads it
     * directly.
     */
    public TalkApiClient(@Nonnull Context context) {
        super(context);
    }

    /**
     * Registers a new talk as a multipart POST; name, desc and categoryId go into
     * TalkRegisterRequest, and an image part is added only when imageUri passes the scheme test
     * below.
     */
    public Observable<TalkRegisterResponse> talkRegister(String name, String desc, String categoryId, @Nullable Uri imageUri) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST_MULTIPART, "/talk/register");

        TalkRegisterRequest talkRegisterRequest = new TalkRegisterRequest(name, desc, categoryId);
        // only local images are uploaded; remote (http) URIs are skipped
        if (null != imageUri
                && !TextUtils.isEmpty(imageUri.getScheme()) && !imageUri.getScheme().startsWith("http")) {
            talkRegisterRequest.addMultipart("image", imageUri);
        }
        // The request object has to be set before execute is called further down; otherwise
        // nothing from talkRegisterRequest, including the image part, would be part of the call.
        request.setRequestObject(talkRegisterRequest);

        // The chain shared by most methods: isSsl and authToken configure the builder, execute
        // yields an Observable, map turns each emitted value into the named response class, and
        // filter drops any response the status check, keyed by the request path, rejects. In that
        // case subscribers get no item for the call.
        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkRegisterResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Edits an existing talk as a multipart POST. talkId and clearImage are fixed in the
     * constructor, while name, detail and the optional image are set on the request afterward,
     * each by its own rule.
     */
    public Observable<TalkEditResponse> talkEdit(@NonNull String talkId, @Nullable String name, @Nullable String desc, @Nullable Uri imageUri, boolean clearImage) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST_MULTIPART, "/talk/edit");

        TalkEditRequest talkEditRequest = new TalkEditRequest(talkId, clearImage);
        // An empty name is sent as null, not as "". For example, name "" becomes null, while name
        // "A" is sent unchanged.
        talkEditRequest.name = TextUtils.isEmpty(name) ? null : name;
        // desc gets no emptiness check, so unlike name, an empty description stays "" and a null
        // one stays null.
        talkEditRequest.detail = desc;
        // Same scheme test as talkRegister: only a non-null URI whose non-empty scheme does not
        // start with "http" is added as the image part.
        if (null != imageUri && !TextUtils.isEmpty(imageUri.getScheme())
                && !imageUri.getScheme().startsWith("http")) {
            talkEditRequest.addMultipart("image", imageUri);
        }
        if (clearImage) {
            // multipart is checked for null before clear is called, because the code allows for a
            // request where no part was ever added.
            if (null != talkEditRequest.multipart) {
                talkEditRequest.multipart.clear();
            }
        }
        request.setRequestObject(talkEditRequest);

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkEditResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Fetches one talk's details with a GET keyed by talkId.
     */
    public Observable<TalkInfoResponse> talkInfo(String talkId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/info");
        request.setRequestObject(new TalkInfoRequest(talkId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkInfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Sends sinceId as a long in a GET to /talk/gap and maps the reply to TalkGapResponse.
     */
    public Observable<TalkGapResponse> talkGap(long sinceId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/gap");
        request.setRequestObject(new TalkGapRequest(sinceId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkGapResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Closes a talk by POSTing its talkId; talkOpen below uses the same shape on /talk/open.
     */
    public Observable<TalkCloseResponse> talkClose(String talkId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/close");
        request.setRequestObject(new TalkCloseRequest(talkId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkCloseResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Reports a comment with a numeric postId and reasonId. The reply is mapped only to the base
     * HttpResponseDto, so callers get just the common response fields.
     */
    public Observable<HttpResponseDto> talkCommentReport(String talkId, int postId, int reasonId) {

        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/comment/report");
        request.setRequestObject(new TalkCommentReportRequest(talkId, postId, reasonId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Same as talkCommentReport but on /talk/post/report, with the same three arguments in the
     * same order.
     */
    public Observable<HttpResponseDto> talkPostReport(String talkId, int postId, int reasonId) {

        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/post/report");
        request.setRequestObject(new TalkPostReportRequest(talkId, postId, reasonId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * POSTs the talkId to /talk/open and maps the reply to TalkOpenResponse.
     */
    public Observable<TalkOpenResponse> talkOpen(String talkId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/open");
        request.setRequestObject(new TalkOpenRequest(talkId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkOpenResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Sends an int setting for a talk; the values it may take are decided by the caller and the
     * server, not checked here.
     */
    public Observable<TalkSettingEditResponse> talkSettingEdit(String talkId, int setting) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/setting/edit");
        request.setRequestObject(new TalkSettingEditRequest(talkId, setting));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkSettingEditResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Looks up talk info by a shareId together with a talkId in a single GET.
     */
    public Observable<TalkShareIdInfoResponse> talkShareIdInfo(String shareId, String talkId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/shareid/info");
        request.setRequestObject(new TalkShareIdInfoRequest(shareId, talkId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkShareIdInfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Searches talks by query; each nullable paging or sort argument replaces the request default
     * only when it is non-null.
     */
    public Observable<TalkSearchResponse> talkSearch(String query, @Nullable Integer offset, @Nullable Integer limit, @Nullable Integer sortOrderType) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/search");
        TalkSearchRequest requestObject = new TalkSearchRequest(query);
        // A null argument keeps whatever value TalkSearchRequest set at construction. For example,
        // offset null and limit 20 send the default offset and a limit of 20.
        requestObject.offset = offset == null ? requestObject.offset : offset;
        requestObject.limit = limit == null ? requestObject.limit : limit;
        // intValue is only reached in the non-null branch, so a null sortOrderType never gets
        // unboxed here.
        requestObject.sort = sortOrderType == null ? requestObject.sort : sortOrderType.intValue();
        request.setRequestObject(requestObject);

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkSearchResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Adds a member, identified by openId, to the talk given by talkId.
     */
    public Observable<TalkMemberAddResponse> talkMemberAdd(String talkId, String openId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/member/add");
        request.setRequestObject(new TalkMemberAddRequest(talkId, openId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkMemberAddResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * The user leaves the talk; only talkId is sent, so whose membership ends rests on the auth
     * token.
     */
    public Observable<TalkMemberExitResponse> talkMemberExit(String talkId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/member/exit");
        request.setRequestObject(new TalkMemberExitRequest(talkId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkMemberExitResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Follows a talk; mode, targetTalkId and shareId go into TalkFollowRequest unchanged and
     * unvalidated.
     */
    public Observable<TalkFollowResponse> talkFollow(String talkId, String mode, String targetTalkId, String shareId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/follow");
        request.setRequestObject(new TalkFollowRequest(talkId, mode, targetTalkId, shareId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkFollowResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Batch form of follow: the whole talkIds list goes in one POST, so a single status check
     * covers all of them.
     */
    public Observable<TalkFollowsResponse> talkFollows(List<String> talkIds) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/follows");
        request.setRequestObject(new TalkFollowsRequest(talkIds));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkFollowsResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Removes one follow by talkId; talkFollowsRemove below does the same for a list in one
     * request.
     */
    public Observable<TalkFollowRemoveResponse> talkFollowRemove(String talkId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/follow/remove");
        request.setRequestObject(new TalkFollowRemoveRequest(talkId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkFollowRemoveResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * POSTs the whole talkIds list to /talk/follows/remove and maps the reply to
     * TalkFollowsRemoveResponse.
     */
    public Observable<TalkFollowsRemoveResponse> talkFollowsRemove(List<String> talkIds) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/follows/remove");
        request.setRequestObject(new TalkFollowsRemoveRequest(talkIds));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkFollowsRemoveResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Uploads a standalone image as a multipart POST, outside the talk register and edit flows.
     */
    public Observable<TalkImageUploadResponse> talkImageUpload(Uri imageUri) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST_MULTIPART, "/talk/image/upload");
        TalkImageUploadRequest talkImageUploadRequest = new TalkImageUploadRequest();
        // Unlike talkRegister and talkEdit, the image part is added without a null or scheme test,
        // so any URI passed in, http ones included, is handed to addMultipart.
        talkImageUploadRequest.addMultipart("image", imageUri);
        request.setRequestObject(talkImageUploadRequest);

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkImageUploadResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Lists a talk's posts with a GET keyed by talkId and shareId.
     */
    public Observable<TalkPostListResponse> talkPostList(String talkId, String shareId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/post/list");
        request.setRequestObject(new TalkPostListRequest(talkId, shareId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkPostListResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Comments on a post; the boolean retalk is sent as part of TalkCommentRequest.
     */
    public Observable<TalkCommentResponse> talkComment(String talkId, String postId, boolean retalk) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/comment");
        request.setRequestObject(new TalkCommentRequest(talkId, postId, retalk));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkCommentResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Deletes a comment, with postId passed as an int here, while talkComment takes it as a
     * String.
     */
    public Observable<TalkCommentDeleteResponse> talkCommentDelete(String talkId, int postId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/comment/delete");
        request.setRequestObject(new TalkCommentDeleteRequest(talkId, postId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkCommentDeleteResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Deletes a post; the reply is mapped only to the base HttpResponseDto.
     */
    public Observable<HttpResponseDto> talkPostDelete(String talkId, int postId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/post/delete");
        request.setRequestObject(new TalkPostDeleteRequest(talkId, postId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Creates a post as a multipart POST whose body is a list of BodyDto.BaseBodyType items, plus
     * an optional image part.
     */
    public Observable<TalkPostResponse> talkPost(String talkId, String typeId, int type, List<BodyDto.BaseBodyType> body, Uri image) {

        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST_MULTIPART, "/talk/post");
        TalkMultiPostRequest requestObject = new TalkMultiPostRequest(talkId, typeId, type, body);
        // Here the only test is non-null; there is no scheme check, so an http URI would also be
        // passed to addMultipart.
        if (image != null) {
            requestObject.addMultipart("image", image);
        }
        request.setRequestObject(requestObject);

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkPostResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Pages through the retalks of a post with offset, limit and a sort value.
     */
    public Observable<TalkPostRetalkListResponse> talkPostRetalkList(String postId, int offset, int limit, int sort) {
        HttpRequestBuilder request
                = new HttpRequestBuilder(RequestType.GET, "/talk/post/retalk/list");
        // The arguments reach the request in the order offset, sort, limit, which differs from
        // this method's own parameter order.
        request.setRequestObject(new TalkPostRetalkListRequest(postId, offset, sort, limit));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkPostRetalkListResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Searches posts with caller-chosen paging; the call below passes limit ahead of offset.
     */
    public Observable<TalkPostSearchResponse> talkPostSearch(String query, int offset, int limit) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/post/search");
        request.setRequestObject(new TalkPostSearchRequest(query,
                limit, offset));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkPostSearchResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    public Observable<TalkPostSearchResponse> talkPostSearchImage(String query, int offset) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/post/search/image");
        // The image, movie and news searches all use ApplicationConst.SEARCH_REQUEST_LIMIT as the
        // page size, so callers pick only the offset.
        request.setRequestObject(new TalkPostSearchRequest(query,
                ApplicationConst.SEARCH_REQUEST_LIMIT, offset));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkPostSearchResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    public Observable<TalkPostSearchResponse> talkPostSearchMovie(String query, int offset) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/post/search/movie");
        request.setRequestObject(new TalkPostSearchRequest(query,
                ApplicationConst.SEARCH_REQUEST_LIMIT, offset));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkPostSearchResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Differs from the image and movie searches only in its path and in the news results it maps
     * to.
     */
    public Observable<TalkPostSearchResponse> talkPostSearchNews(String query, int offset) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/post/search/news");
        request.setRequestObject(new TalkPostSearchRequest(query,
                ApplicationConst.SEARCH_REQUEST_LIMIT, offset));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkPostSearchResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    public Observable<TalkImageListResponse> talkImageList(String talkId, @NonNull Integer offset,
            boolean reverse,
            Integer perPage) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/image/list");
        // The request gets reverse ahead of offset and perPage, which differs from this method's
        // own parameter order.
        request.setRequestObject(new TalkImageListRequest(talkId, reverse, offset, perPage));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkImageListResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    public Observable<HttpResponseDto> talkPostRead(String talkId, @NonNull Integer readId) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/post/read");
        request.setRequestObject(new TalkPostReadRequest(talkId, readId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Comments on a post with free text; postId is a Long here and the reply uses
     * TalkCommentResponse, the same type as talkComment.
     */
    public Observable<TalkCommentResponse> talkPostComment(String talkId, Long postId, String comment) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/post/comment");
        request.setRequestObject(new TalkPostCommentRequest(talkId, postId, comment));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkCommentResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Pages through comments from a cursor, with a direction string and a limit, all passed
     * straight into the request constructor.
     */
    public Observable<TalkPostCommentListResponse> talkPostCommentList(String talkId, Long postId, Integer cursorId, String direction, Integer limit) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/post/comment/list");
        request.setRequestObject(new TalkPostCommentListRequest(talkId, postId, cursorId, direction, limit));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkPostCommentListResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Uses the /v2 comment list path. Only postId goes through the constructor, and the paging
     * fields are then set one by one.
     */
    public Observable<CommentListResponse> talkCommentList(String postId, Integer cursorId, String direction, Integer limit) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/v2/talk/comment/list");
        TalkCommentListRequest listRequest = new TalkCommentListRequest(postId);
        // cursorId, limit and direction are assigned even when null, so unlike talkSearch, a null
        // here overwrites any default the request class may hold.
        listRequest.cursorId = cursorId;
        listRequest.limit = limit;
        listRequest.direction = direction;
        request.setRequestObject(listRequest);

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(CommentListResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Issues a one-time token for a talk and its creator.
     */
    public Observable<TokenPublishResponse> tokenOnetimePublish(@NonNull String talkId, @NonNull String createdBy) {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/token/onetime/publish");
        // TokenPublishRequest receives createdBy before talkId, the reverse of this method's
        // parameters.
        request.setRequestObject(new TokenPublishRequest(createdBy, talkId));

        // One of the methods that pass true to isSsl; the others pass false, apart from watcher,
        // good, goodUsers and talkMain.
        return request.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TokenPublishResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * 参加者数API
     *
     * @return 参加者数
     */
    public Observable<WatcherResponse> talkWatcher(String talkId) {
        // Reads the watcher count for talkId with a GET, using the isSsl(true) chain.
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/watcher");
        request.setRequestObject(new WatcherRequest(talkId));

        return request.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(WatcherResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * いいねAPI
     *
     * @param postId   ポストID
     * @param targetId targetID
     * @param erasable erasableフラグ
     * @return GoodResponse いいね状態
     */
    public Observable<GoodResponse> good(String postId, long targetId, long erasable) {
        // POSTs a good with the post id, a numeric target id and an erasable value, all given as
        // long where numeric.
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/good");
        request.setRequestObject(new GoodRequest(postId, targetId, erasable));

        return request.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(GoodResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * いいねユーザー一覧取得
     *
     * @param postId   ポストID
     * @param targetId ターゲットID
     * @param cursor   カーソル
     * @param limit    リミット
     * @return {@link GoodUsersResponse}
     */
    public Observable<GoodUsersResponse> goodUsers(String postId, long targetId, String cursor, int limit) {
        // Pages good users by a String cursor and an int limit rather than by offset.
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/good/users");
        request.setRequestObject(new GoodUsersRequest(postId, targetId, cursor, limit));

        return request.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(GoodUsersResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * talkMainAPI
     *
     * @param memberShareId メンバー共有ID
     * @return TalkMainResponse
     */
    public Observable<TalkMainResponse> talkMain(String memberShareId) {
        // Although it fetches main talk data, this goes out as a POST, with isSsl set to true.
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/main");
        request.setRequestObject(new TalkMainRequest(memberShareId));

        return request.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkMainResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * 参加者数APIとアクション数API
     *
     * @return 参加者数
     */
    public Observable<TalkWatchResponse> postActionCount(String talkId, String time) {
        // Despite its name, this GETs /talk/actionCount using TalkWatchRequest with talkId and a
        // time string, and maps to TalkWatchResponse.
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/actionCount");
        request.setRequestObject(new TalkWatchRequest(talkId, time));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkWatchResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * 自分宛更新ID配列取得API
     *
     * @return 自分宛更新ID配列取得{@see MessageResponse}
     */
    public Observable<MessageResponse> getMessages() {
        // Has no request object; the GET carries only the auth token set below.
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/message/post");

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(MessageResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }
    /**
     * 通知API（監視開始）
     *
     * @param shareId シェアID
     * @return {@see HttpResponseDto} を返却
     */
    public Observable<HttpResponseDto> talkWatchStart(String shareId) {
        // POSTs shareId to /watch/start; the reply is mapped only to HttpResponseDto and passes
        // through the status filter.
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/watch/start");
        request.setRequestObject(new TalkWatchStartRequest(shareId));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * 通知API（監視終了）
     *
     * @param shareId シェアID
     * @return {@see HttpResponseDto} を返却
     */
    public Observable<HttpResponseDto> talkWatchEnd(String shareId) {
        // Pairs with talkWatchStart and sends the shareId to /watch/stop.
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/watch/stop");
        request.setRequestObject(new TalkWatchEndRequest(shareId));

        // There is no status filter here, so every converted response reaches subscribers,
        // whatever its status.
        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class));
    }

    /**
     * ガイド取得API
     *
     * @return ガイド取得
     */
    public Observable<TalkPostGuidesResponse> getTalkPostGuides() {
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.GET, "/talk/post/guides");

        // authToken is never called on this builder, so the guides request goes out without
        // mToken.
        return request.isSsl(false).execute()
                .map(new ConvertStringFunc1<>(TalkPostGuidesResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }

    /**
     * Twitter投稿API
     *
     * @param talkId     トークID
     * @param targetType ターゲットタイプ
     * @return {@link HttpResponseDto}
     */
    public Observable<HttpResponseDto> talkPostTwitterShare(String talkId, Integer targetType) {
        // Posts a talk share to Twitter; targetType is a boxed Integer handed to PostTwitterShare
        // as is.
        HttpRequestBuilder request = new HttpRequestBuilder(RequestType.POST, "/talk/post/twitter");
        request.setRequestObject(new PostTwitterShare(talkId, targetType));

        return request.isSsl(false)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<>(request.requestPath));
    }
}
