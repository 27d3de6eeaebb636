/*
 * Wraps each backend endpoint used by the shared model layer (deleted-content gaps, scheme lookup,
 * published layouts, tabs and pages, notices, open graph data and pickup words) in an RxJava
 * Observable. Every method follows the same steps: build an HttpRequestBuilder with an HTTP method
 * and path, attach a request object when there are parameters, execute, map the raw result into a
 * typed response with ConvertStringFunc1, then pass it through ResponseStatusCheckFunc1 keyed by
 * the builder's request path. Because that check runs inside filter, a rejected response yields no
 * item at all rather than an error. All methods except ogUrl send over SSL with the inherited
 * mToken.
 */
package jp.ixsavel.reset.model.net.api;

import android.content.Context;

import java.util.List;

import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.HttpRequestBuilder;
import jp.ixsavel.manager.RequestType;
import jp.ixsavel.model.request.DeletedGapRequest;
import jp.ixsavel.model.request.NoticeReadRequest;
import jp.ixsavel.model.request.OGRequest;
import jp.ixsavel.model.request.PickupWordRequest;
import jp.ixsavel.model.request.PublishedPagingRequest;
import jp.ixsavel.model.request.SchemeUrlRequest;
import jp.ixsavel.model.response.DeletedGapResponse;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.NoticeBadgeResponse;
import jp.ixsavel.model.response.NoticeResponse;
import jp.ixsavel.model.response.OGResponse;
import jp.ixsavel.model.response.PickupWordResponse;
import jp.ixsavel.model.response.PublishedPagingResponse;
import jp.ixsavel.model.response.PublishedTabsResponse;
import jp.ixsavel.model.response.SchemeUrlResponse;
import jp.ixsavel.model.response.common.PublishedResponse;
import jp.ixsavel.rx.functions.ConvertStringFunc1;
import jp.ixsavel.rx.functions.ResponseStatusCheckFunc1;

import rx.Observable;

/**
 * Common Model Api Client
 */
public class CommonApiClient extends TalkApiClient {

    /**
     * Instantiates a new Common api client.
     *
     * @param context the context
     */
    public CommonApiClient(final Context context) {
        // The mToken field read by every request method except ogUrl is inherited, so this client
        // keeps no state of its own.
        super(context);
    }

    /**
     * Deleted gap observable.
     *
     * @param version the version
     * @return the observable
     */
    public Observable<DeletedGapResponse> deletedGap(long version) {
        // The version goes into a DeletedGapRequest; CommonModelHandler passes the version it last
        // saved and stores the paging values it gets back, so this call is repeated page by page.
        HttpRequestBuilder b = new HttpRequestBuilder(RequestType.GET, "/deleted/gap");
        DeletedGapRequest requestObj = new DeletedGapRequest(version);
        b.setRequestObject(requestObj);
        return b.isSsl(true).authToken(mToken).execute()
                .map(new ConvertStringFunc1<>(DeletedGapResponse.class))
                .filter(new ResponseStatusCheckFunc1<DeletedGapResponse>(b.requestPath));
    }

    /**
     * Scheme url observable.
     *
     * @param url the url
     * @return the observable
     */
    public Observable<SchemeUrlResponse> schemeUrl(String url) {
        // Resolves a URL through the scheme endpoint; the handler's schemeUrl reduces the response
        // to its scheme field.
        HttpRequestBuilder b = new HttpRequestBuilder(RequestType.GET, "/scheme");
        SchemeUrlRequest requestObj = new SchemeUrlRequest(url);
        b.setRequestObject(requestObj);
        return b.isSsl(true).authToken(mToken).execute()
                .map(new ConvertStringFunc1<>(SchemeUrlResponse.class))
                .filter(new ResponseStatusCheckFunc1<SchemeUrlResponse>(b.requestPath));
    }

    /**
     * Sends the given path unchanged and with no request object; moreLayout builds that path for
     * it, and the handler's requestPublishedInternal passes one straight through.
     */
    public Observable<PublishedResponse> publishedInternal(String url) {
        HttpRequestBuilder b = new HttpRequestBuilder(RequestType.GET, url);
        return b.isSsl(true).authToken(mToken).execute()
                .map(new ConvertStringFunc1<>(PublishedResponse.class))
                .filter(new ResponseStatusCheckFunc1<PublishedResponse>(b.requestPath));
    }

    /**
     * More layout observable.
     *
     * @param additionalUrl the additional url
     * @return the observable
     */
    public Observable<PublishedResponse> moreLayout(String additionalUrl) {
        // The suffix is appended without encoding or an added separator: additionalUrl "ranking"
        // gives the path "/published/ranking".
        String url = "/published/" + additionalUrl;
        return publishedInternal(url);
    }

    /**
     * Published tabs observable.
     *
     * @return the observable
     */
    public Observable<PublishedTabsResponse> publishedTabs() {
        HttpRequestBuilder b = new HttpRequestBuilder(RequestType.GET, "/published/tabs");
        return b.isSsl(true).authToken(mToken).execute()
                .map(new ConvertStringFunc1<>(PublishedTabsResponse.class))
                .filter(new ResponseStatusCheckFunc1<PublishedTabsResponse>(b.requestPath));
    }

    /**
     * Published paging observable.
     *
     * @param additionalUrl the additional url
     * @param offset        the offset
     * @return the observable
     */
    public Observable<PublishedPagingResponse> publishedPaging(String additionalUrl, int offset) {
        // Uses the same "/published/" + additionalUrl path as moreLayout, but adds an offset
        // parameter and parses the reply as a PublishedPagingResponse, whose next value the
        // handler uses for the following page.
        HttpRequestBuilder b = new HttpRequestBuilder(RequestType.GET,
                "/published/" + additionalUrl);

        PublishedPagingRequest requestObj = new PublishedPagingRequest();
        requestObj.offset = offset;
        b.setRequestObject(requestObj);
        return b.isSsl(true).authToken(mToken).execute()
                .map(new ConvertStringFunc1<>(PublishedPagingResponse.class))
                .filter(new ResponseStatusCheckFunc1<PublishedPagingResponse>(b.requestPath));
    }

    /**
     * Notice badge observable.
     *
     * @return the observable
     */
    public Observable<NoticeBadgeResponse> noticeBadge() {
        // Fetches the notice badge; the handler reduces the whole response to badge.count.
        HttpRequestBuilder b = new HttpRequestBuilder(RequestType.GET, "/notice/badge");
        return b.isSsl(true).authToken(mToken).execute()
                .map(new ConvertStringFunc1<>(NoticeBadgeResponse.class))
                .filter(new ResponseStatusCheckFunc1<NoticeBadgeResponse>(b.requestPath));
    }

    /**
     * Notice observable.
     *
     * @return the observable
     */
    public Observable<NoticeResponse> notice() {
        HttpRequestBuilder b = new HttpRequestBuilder(RequestType.GET, "/notice");
        return b.isSsl(true).authToken(mToken).execute()
                .map(new ConvertStringFunc1<>(NoticeResponse.class))
                .filter(new ResponseStatusCheckFunc1<NoticeResponse>(b.requestPath));
    }

    /**
     * Notice read observable.
     *
     * @param noticeId the notice id
     * @return the observable
     */
    public Observable<HttpResponseDto> noticeRead(int noticeId) {
        // This is the only POST in this client; the notice id travels in a NoticeReadRequest, and
        // the reply is parsed as the generic HttpResponseDto because the caller discards its body.
        HttpRequestBuilder b = new HttpRequestBuilder(RequestType.POST, "/notice/read");
        NoticeReadRequest requestObj = new NoticeReadRequest(noticeId);
        b.setRequestObject(requestObj);
        return b.isSsl(true).authToken(mToken).execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<HttpResponseDto>(b.requestPath));
    }

    /**
     * Gets open graph data from the OG API server.
     *
     * @param url The url queried
     * @return the observable
     */
    public Observable<OGResponse> ogUrl(String url) {
        // The builder keeps the relative path "/api/og" so the status check still has a path to
        // work with, while execute is given the absolute URL on the separate OG API host.
        HttpRequestBuilder b = new HttpRequestBuilder(RequestType.GET, "/api/og");
        OGRequest requestModel = new OGRequest(url);
        b.setRequestObject(requestModel);
        // No isSsl or authToken call is made on this builder, so unlike every other request here
        // it does not attach mToken.
        return b.execute(ApplicationConst.OG_API_URL + "/api/og")
                .map(new ConvertStringFunc1<>(OGResponse.class))
                .filter(new ResponseStatusCheckFunc1<OGResponse>(b.requestPath));
    }

    /**
     * Gets pickup word response.
     *
     * @param words the words list need to pickup url
     * @return the observable
     */
    public Observable<PickupWordResponse> pickupWord(List<String> words) {
        // The word list is carried in a PickupWordRequest even though the method is GET; how it is
        // placed in the request is left to HttpRequestBuilder.
        HttpRequestBuilder b = new HttpRequestBuilder(RequestType.GET, "/pickupword");
        PickupWordRequest requestModel = new PickupWordRequest(words);
        b.setRequestObject(requestModel);
        return b.isSsl(true).authToken(mToken).execute()
                .map(new ConvertStringFunc1<>(PickupWordResponse.class))
                .filter(new ResponseStatusCheckFunc1<PickupWordResponse>(b.requestPath));
    }
}
