/*
 * Wraps each server endpoint for account registration, login and linking, settings, profiles,
 * follows, blocks, talk lists, public URLs, recommendations and search in one method that returns
 * an rx Observable. Each method creates an HttpRequestBuilder from a request type and path and,
 * where there are inputs, attaches a request object. It then turns on SSL, adds the inherited
 * mToken for endpoints tied to the current account, and calls execute. The result is mapped into
 * the named response class by ConvertStringFunc1 and passed through ResponseStatusCheckFunc1,
 * which receives the request path. publicUrlQrRegister is the one exception: it returns the
 * builder's Observable<Bitmap> as is. Apart from mToken the class keeps no state, so every call
 * builds a fresh builder.
 */
package jp.ixsavel.reset.model.net.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import javax.annotation.Nonnull;

import jp.ixsavel.manager.HttpRequestBuilder;
import jp.ixsavel.manager.RequestType;
import jp.ixsavel.model.request.AccountResignRequest;
import jp.ixsavel.model.request.AddressbookUploadRequest;
import jp.ixsavel.model.request.PasswordChangeRequest;
import jp.ixsavel.model.request.PublicUrlInfoRequest;
import jp.ixsavel.model.request.RecommendUsersRequest;
import jp.ixsavel.model.request.RelationBlockRemoveRequest;
import jp.ixsavel.model.request.RelationBlockRequest;
import jp.ixsavel.model.request.UserEditRequest;
import jp.ixsavel.model.request.UserGapRequest;
import jp.ixsavel.model.request.UserListRequest;
import jp.ixsavel.model.request.UserSettingEditRequest;
import jp.ixsavel.model.request.UserTalkCountRequest;
import jp.ixsavel.model.request.UserTalkFollowRequest;
import jp.ixsavel.model.request.UserTalkMemberRequest;
import jp.ixsavel.model.request.common.UserIdRequest;
import jp.ixsavel.model.request.common.UserIdsRequest;
import jp.ixsavel.model.request.registration.AccountCallCheckRequest;
import jp.ixsavel.model.request.registration.AccountFacebookInfoRequest;
import jp.ixsavel.model.request.registration.AccountFacebookPreregisterRequest;
import jp.ixsavel.model.request.registration.AccountInheritInfoRequest;
import jp.ixsavel.model.request.registration.AccountInheritRequest;
import jp.ixsavel.model.request.registration.AccountMailLoginRequest;
import jp.ixsavel.model.request.registration.AccountMailPreregisterRequest;
import jp.ixsavel.model.request.registration.AccountPasswordCheckRequest;
import jp.ixsavel.model.request.registration.AccountPreregisterRequest;
import jp.ixsavel.model.request.registration.AccountPublishMailRequest;
import jp.ixsavel.model.request.registration.AccountPublishRequest;
import jp.ixsavel.model.request.registration.AccountRegisterRequest;
import jp.ixsavel.model.request.registration.AccountTwitterAccessTokenRequest;
import jp.ixsavel.model.request.registration.AccountTwitterInfoRequest;
import jp.ixsavel.model.request.registration.AccountTwitterLoginRequest;
import jp.ixsavel.model.request.registration.AccountTwitterPreregisterRequest;
import jp.ixsavel.model.request.search.UserSearchRequest;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.PublicUrlInfoResponse;
import jp.ixsavel.model.response.RelationBlockRemoveResponse;
import jp.ixsavel.model.response.RelationBlockResponse;
import jp.ixsavel.model.response.TalkAllInfoResponse;
import jp.ixsavel.model.response.UserEditResponse;
import jp.ixsavel.model.response.UserFollowCountResponse;
import jp.ixsavel.model.response.UserGapResponse;
import jp.ixsavel.model.response.UserListResponse;
import jp.ixsavel.model.response.UserSettingEditResponse;
import jp.ixsavel.model.response.UserSettingResponse;
import jp.ixsavel.model.response.UserTalkCountResponse;
import jp.ixsavel.model.response.UserTalkCountV2Response;
import jp.ixsavel.model.response.UserTalkFollowResponse;
import jp.ixsavel.model.response.UserTalkHistoryResponse;
import jp.ixsavel.model.response.UserTalkMemberResponse;
import jp.ixsavel.model.response.common.CommonSNSUserListResponse;
import jp.ixsavel.model.response.common.CommonUserListResponse;
import jp.ixsavel.model.response.common.CommonUserResponse;
import jp.ixsavel.model.response.registration.AccountCallCheckResponse;
import jp.ixsavel.model.response.registration.AccountFacebookInfoResponse;
import jp.ixsavel.model.response.registration.AccountInheritInfoResponse;
import jp.ixsavel.model.response.registration.AccountInheritResponse;
import jp.ixsavel.model.response.registration.AccountPreregisterResponse;
import jp.ixsavel.model.response.registration.AccountPublishResponse;
import jp.ixsavel.model.response.registration.AccountRegisterResponse;
import jp.ixsavel.model.response.registration.AccountTwitterAccessTokenResponse;
import jp.ixsavel.model.response.registration.AccountTwitterInfoResponse;
import jp.ixsavel.model.response.search.UserSearchResponse;
import jp.ixsavel.rx.functions.ConvertStringFunc1;
import jp.ixsavel.rx.functions.ResponseStatusCheckFunc1;

import rx.Observable;

/**
 * Declares no fields of its own. mToken, read by the authenticated methods below, comes from
 * BaseApiClient and is passed to authToken at the moment each method runs, so a request carries
 * whatever value the field holds at that time.
 */
public class UserApiClient extends BaseApiClient {

    /**
     * The non-null Context goes straight to BaseApiClient; no other setup happens in this class.
     */
    public UserApiClient(@Nonnull Context context) {
        super(context);
    }

    /**
     * POST /account/publish
     *
     * @param phone   phone number
     * @param country country code
     * @param type    type
     */
    public Observable<AccountPublishResponse> accountPublish(String phone, String country, int type) {
        // No auth token is attached here. Phone, country and type are wrapped as given; none of
        // them is checked or normalized before sending.
        AccountPublishRequest request = new AccountPublishRequest(phone, country, type);

        // The path given here is read back as builder.requestPath for the status check below, so
        // the check always names the endpoint that was actually called.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/publish");
        builder.setRequestObject(request);

        // Chain shared by nearly every method: isSsl(true) before execute, then map into the
        // response class, then filter through the status check with the path. An item for which
        // the check returns false is dropped by filter, so a subscriber can see completion without
        // any value and should not assume onNext always fires.
        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountPublishResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountPublishResponse>(builder.requestPath));
    }

    /**
     * POST /account/preregister
     *
     * @param phone       phone number
     * @param country     country code
     */
    public Observable<AccountPreregisterResponse> accountPreregister(String phone, String country) {
        // Same unauthenticated POST as accountPublish but with only phone and country. The reply
        // is parsed as AccountPreregisterResponse, the type also returned by the mail, Twitter and
        // Facebook preregister calls.
        AccountPreregisterRequest request = new AccountPreregisterRequest(phone, country);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/preregister");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountPreregisterResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountPreregisterResponse>(builder.requestPath));
    }

    /**
     * GET /account/inherit/info
     *
     * @param inheritCode inherit code
     */
    public Observable<AccountInheritInfoResponse> accountInheritInfo(String inheritCode) {
        // The builder is created before the request object here, unlike accountPublish; the order
        // has no effect because setRequestObject still runs before execute. This is a GET with the
        // inherit code and no auth token.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/account/inherit/info");
        AccountInheritInfoRequest request = new AccountInheritInfoRequest(inheritCode);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountInheritInfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountInheritInfoResponse>(builder.requestPath));
    }

    /**
     * POST /account/register
     */
    public Observable<AccountRegisterResponse> accountRegister(AccountRegisterRequest request) {
        // Uses POST_MULTIPART, while accountAddRegisterType sends the same AccountRegisterRequest
        // type as a plain POST. The caller builds the request, so any parts it carries are added
        // before this method is called.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST_MULTIPART, "/account/register");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountRegisterResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountRegisterResponse>(builder.requestPath));
    }

    /**
     * POST /account/resign
     *
     * @param removeReason remove reason
     */
    public Observable<HttpResponseDto> accountResign(int removeReason) {
        // First method in the file to attach mToken. removeReason is sent as the raw int with no
        // range check, and the reply is read only as a generic HttpResponseDto, so success shows
        // only through the status check.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/resign");
        builder.setRequestObject(new AccountResignRequest(removeReason));

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<HttpResponseDto>(builder.requestPath));

    }

    /**
     * POST /account/callcheck
     *
     * @param callCode input call code
     */
    public Observable<AccountCallCheckResponse> accountCallcheck(String callCode) {
        // Checks a call code without an auth token. Null or empty codes are not rejected here and
        // go into the request as given.
        AccountCallCheckRequest request = new AccountCallCheckRequest(callCode);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/callcheck");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountCallCheckResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountCallCheckResponse>(builder.requestPath));
    }

    /**
     * POST /account/inherit
     *
     * @param inheritCode     inherit code
     * @param newInheritCode  new inherit code
     */
    public Observable<AccountInheritResponse> accountInherit(String inheritCode, String newInheritCode) {
        // Sends the current inherit code together with newInheritCode in one request. The reply
        // type AccountInheritResponse is also what the mail, Twitter and Facebook login methods
        // return.
        AccountInheritRequest request = new AccountInheritRequest(inheritCode, newInheritCode);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/inherit");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountInheritResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountInheritResponse>(builder.requestPath));
    }

    /**
     * GET /account/twitter/info
     *
     * @param oauthToken oauth token
     */
    public Observable<AccountTwitterInfoResponse> accountTwitterInfo(String oauthToken) {
        // One-argument overload: a GET to /account/twitter/info that carries only the OAuth token,
        // sent with mToken.
        AccountTwitterInfoRequest request = new AccountTwitterInfoRequest(oauthToken);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/account/twitter/info");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(AccountTwitterInfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountTwitterInfoResponse>(builder.requestPath));
    }

    /**
     * POST /account/twitter/register
     *
     * @param oauthToken  Twitter Oauth Token
     * @param oauthSecret Twitter Oauth Secret
     * @param twitterId   Twitter ID
     * @param screenName  Twitter ScreenName
     */
    public Observable<AccountTwitterInfoResponse> accountTwitterInfo(String oauthToken, String oauthSecret, String twitterId, String screenName) {
        // This four-argument overload shares its name and response type with the GET above, but it
        // POSTs to /account/twitter/register. The argument count alone decides which endpoint is
        // hit.
        AccountTwitterInfoRequest request = new AccountTwitterInfoRequest(oauthToken, oauthSecret, twitterId, screenName);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/twitter/register");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(AccountTwitterInfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountTwitterInfoResponse>(builder.requestPath));
    }

    /**
     * POST /account/mail/publish
     *
     * @param mail mail address
     */
    public Observable<AccountPublishResponse> accountMailPublish(String mail, String authToken) {
        // The authToken argument travels inside the request object. This call never uses mToken
        // through builder.authToken, so the two tokens are independent of each other.
        AccountPublishMailRequest request = new AccountPublishMailRequest(mail, authToken);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/mail/publish");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountPublishResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountPublishResponse>(builder.requestPath));
    }

    /**
     * POST /account/mail/preregister
     *
     * @param mail        mail address
     * @param password    password
     */
    public Observable<AccountPreregisterResponse> accountMailPreregister(String mail, String password, String country) {
        // Country is sent along with mail and password. The password goes inside the request
        // object over SSL, with no auth token.
        AccountMailPreregisterRequest request = new AccountMailPreregisterRequest(mail, password, country);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/mail/preregister");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountPreregisterResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountPreregisterResponse>(builder.requestPath));
    }

    /**
     * POST /account/twitter/preregister
     *
     * @param twToken
     * @param twSecret
     * @param screenName
     * @param userId
     */
    public Observable<AccountPreregisterResponse> accountTwitterPreregister(String twToken, String twSecret, String screenName, String userId) {
        // Arguments are passed in the order token, secret, screen name, user id. Since all four
        // are Strings, swapping screenName and userId would still compile and would send the wrong
        // values.
        AccountTwitterPreregisterRequest request = new AccountTwitterPreregisterRequest(twToken, twSecret, screenName, userId);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/twitter/preregister");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountPreregisterResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountPreregisterResponse>(builder.requestPath));
    }

    /**
     * POST /account/facebook/preregister
     *
     * @param fbToken
     * @param fbId
     * @param email
     */
    public Observable<AccountPreregisterResponse> accountFacebookPreregister(String fbToken, String fbId, String email) {
        // Token, id and email go into AccountFacebookPreregisterRequest. accountFacebookLogin
        // reuses the same request class for its login call.
        AccountFacebookPreregisterRequest request = new AccountFacebookPreregisterRequest(fbToken, fbId, email);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/facebook/preregister");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountPreregisterResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountPreregisterResponse>(builder.requestPath));
    }

    /**
     * POST /account/mail/login
     *
     * @param mail        mail address
     * @param password    password
     * @param callCode    call code
     */
    public Observable<AccountInheritResponse> accountMailLogin(String mail, String password, String callCode) {
        // Logs in with mail, password and call code, none sent with mToken. The result is parsed
        // as AccountInheritResponse, the same type the inherit and social login calls return.
        AccountMailLoginRequest request = new AccountMailLoginRequest(mail, password, callCode);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/mail/login");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountInheritResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountInheritResponse>(builder.requestPath));

    }

    /**
     * GET /account/twitter/accessToken
     *
     * @param code
     */
    public Observable<AccountTwitterAccessTokenResponse> accountTwitterAccessToken(String code) {
        // Exchanges a code for an access token without mToken. Here the status check's type
        // parameter is inferred from the map stage instead of being written out.
        AccountTwitterAccessTokenRequest request = new AccountTwitterAccessTokenRequest(code);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/account/twitter/accessToken");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountTwitterAccessTokenResponse.class))
                .filter(new ResponseStatusCheckFunc1<>(builder.requestPath));
    }

    /**
     * Takes the same four Twitter values as the register overload of accountTwitterInfo, but POSTs
     * them to /account/twitter/login without mToken and parses the reply as
     * AccountInheritResponse.
     */
    public Observable<AccountInheritResponse> accountTwitterLogin(String oauthToken, String oauthSecret, String twitterId, String screenName) {
        AccountTwitterLoginRequest request = new AccountTwitterLoginRequest(oauthToken, oauthSecret, twitterId, screenName);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/twitter/login");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountInheritResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountInheritResponse>(builder.requestPath));
    }

    /**
     * Reuses AccountFacebookPreregisterRequest, placing oauthToken and facebookId in the positions
     * that accountFacebookPreregister fills with fbToken and fbId, and posts to
     * /account/facebook/login without mToken.
     */
    public Observable<AccountInheritResponse> accountFacebookLogin(String oauthToken, String facebookId, String email) {
        AccountFacebookPreregisterRequest request = new AccountFacebookPreregisterRequest(oauthToken, facebookId, email);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/facebook/login");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .execute()
                .map(new ConvertStringFunc1<>(AccountInheritResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountInheritResponse>(builder.requestPath));
    }

    /**
     * POST /account/facebook/register
     *
     * @param oauthToken oauth token
     * @param fbId facebook id
     * @param email email
     */
    public Observable<AccountFacebookInfoResponse> accountFacebookInfo(String oauthToken, String fbId, String email) {
        // Posts to /account/facebook/register with mToken and parses the reply as
        // AccountFacebookInfoResponse.
        AccountFacebookInfoRequest request = new AccountFacebookInfoRequest(oauthToken, fbId, email);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/facebook/register");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(AccountFacebookInfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<AccountFacebookInfoResponse>(builder.requestPath));
    }

    /**
     * POST /account/password/check
     *
     * @param password
     */
    public Observable<HttpResponseDto> accountPasswordCheck(String password) {
        // Checks the password against the account behind mToken. The body is read as a bare
        // HttpResponseDto, so the outcome shows only through the status check.
        AccountPasswordCheckRequest request = new AccountPasswordCheckRequest(password);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/password/check");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<HttpResponseDto>(builder.requestPath));
    }

    /**
     * POST /account/addRegisterType
     *
     * @param type
     * @param mail
     * @param password
     */
    public Observable<UserSettingResponse> accountAddRegisterType(String type, String mail, String password) {
        // Reuses AccountRegisterRequest with null as the first constructor argument, followed by
        // mail, password and type. Note that this order differs from the method's own parameters,
        // where type comes first.
        AccountRegisterRequest request = new AccountRegisterRequest(null, mail, password, type);

        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/addRegisterType");
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserSettingResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserSettingResponse>(builder.requestPath));
    }

    /**
     * POST /account/remove/twitter
     */
    public Observable<UserSettingResponse> accountRemoveTwitter() {
        // No request object is set, so only the path and mToken identify what is removed. The
        // reply is parsed as UserSettingResponse, as in the other remove calls below.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/remove/twitter");

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserSettingResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserSettingResponse>(builder.requestPath));
    }

    /**
     * POST /account/remove/facebook
     */
    public Observable<UserSettingResponse> accountRemoveFacebook() {
        // Same bodyless authenticated POST as accountRemoveTwitter, for the Facebook link.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/remove/facebook");

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserSettingResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserSettingResponse>(builder.requestPath));
    }

    /**
     * POST /account/remove/mail
     */
    public Observable<UserSettingResponse> accountRemoveMail() {
        // Same bodyless authenticated POST, for the mail registration.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/remove/mail");

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserSettingResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserSettingResponse>(builder.requestPath));
    }

    /**
     * POST /account/remove/sms
     */
    public Observable<UserSettingResponse> accountRemoveSms() {
        // Same bodyless authenticated POST, for the SMS registration.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/remove/sms");

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserSettingResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserSettingResponse>(builder.requestPath));
    }

    /**
     * POST /account/password/change
     *
     * @param oldPassword
     * @param newPassword
     * @param confirmNewPassword
     */
    public Observable<HttpResponseDto> passwordChange(String oldPassword, String newPassword, String confirmNewPassword) {
        // All three password strings are forwarded unchanged. Whether the new and confirmed
        // passwords match is not compared here.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/password/change");
        PasswordChangeRequest request = new PasswordChangeRequest(oldPassword, newPassword, confirmNewPassword);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<HttpResponseDto>(builder.requestPath));
    }

    /**
     * POST /account/web/login
     */
    public Observable<HttpResponseDto> webLogin() {
        // Bodyless POST that carries only mToken; the reply is a bare HttpResponseDto.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/account/web/login");

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<HttpResponseDto>(builder.requestPath));
    }

    /**
     * POST /addressbook/upload
     *
     * @param   addressbook
     */
    public Observable<HttpResponseDto> addressbookUpload(String addressbook) {
        // The address book is passed as a single String, encoded by the caller. No size or format
        // check happens before it is wrapped.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/addressbook/upload");
        AddressbookUploadRequest request = new AddressbookUploadRequest(addressbook);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<HttpResponseDto>(builder.requestPath));
    }

    /**
     * GET /user/list
     *
     * @param ids user id list
     */
    public Observable<UserListResponse> userList(String ids) {
        // ids is one String, not a list, so the caller joins several ids into it before calling.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/list");
        UserListRequest request = new UserListRequest(ids);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserListResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserListResponse>(builder.requestPath));
    }

    /**
     * GET /user/gap
     *
     * @param myTime
     */
    public Observable<UserGapResponse> userGap(long myTime) {
        // myTime is wrapped unchanged in UserGapRequest; no unit conversion takes place here.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/gap");
        UserGapRequest request = new UserGapRequest(myTime);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserGapResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserGapResponse>(builder.requestPath));
    }

    /**
     * POST /user/edit
     *
     * @param name
     * @param detail
     * @param lastName
     * @param firstName
     * @param imageUri
     * @param imageDelete
     * @param coverImageUri
     * @param coverImageDelete
     */
    public Observable<UserEditResponse> userEdit(
            @Nullable String name,
            @Nullable String detail,
            @Nullable String lastName,
            @Nullable String firstName,
            @Nullable Uri imageUri,
            boolean imageDelete,
            @Nullable Uri coverImageUri,
            boolean coverImageDelete) {
        // Multipart POST, so image files can travel next to the text fields in one request.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST_MULTIPART, "/user/edit");
        UserEditRequest request = new UserEditRequest();
        // TextUtils.isEmpty treats null and "" alike. name, lastName and firstName turn both into
        // null, while detail turns both into "". For example, detail null is sent as "", and name
        // "" becomes null.
        request.name = TextUtils.isEmpty(name) ? null : name;
        request.detail = TextUtils.isEmpty(detail) ? "" : detail;
        request.lastName = TextUtils.isEmpty(lastName) ? null : lastName;
        request.firstName = TextUtils.isEmpty(firstName) ? null : firstName;
        // The delete flags are set whatever the URIs hold, so imageDelete true and a new imageUri
        // can both reach the request in the same call.
        request.imageDelete = imageDelete;
        // A new image is attached as part "image" only when the URI has a scheme that does not
        // start with "http", as with content or file URIs. An http or https URI, or a URI with no
        // scheme, is skipped, so no image part is sent for it.
        if (imageUri != null && imageUri.getScheme() != null
                && !imageUri.getScheme().startsWith("http")) {
            request.addMultipart("image", imageUri);
        }
        // Same scheme test for the cover, which is sent under the part name "coverImage".
        if (coverImageUri != null && coverImageUri.getScheme() != null
                && !coverImageUri.getScheme().startsWith("http")) {
            request.addMultipart("coverImage", coverImageUri);
        }
        // Set after the multipart parts, but it is a plain field, so it reaches the request
        // regardless of whether a cover part was added.
        request.coverImageDelete = coverImageDelete;
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserEditResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserEditResponse>(builder.requestPath));
    }

    /**
     * POST /user/setting/edit
     *
     * @param autoFriend
     * @param admitFriend
     * @param notification
     * @param enableNotificationSound
     * @param idSearch
     * @param birthday
     * @param sex
     */
    public Observable<UserSettingEditResponse> userSettingEdit(
            @Nullable Boolean autoFriend,
            @Nullable Boolean admitFriend,
            @Nullable Integer notification,
            @Nullable Boolean enableNotificationSound,
            @Nullable Boolean idSearch,
            @Nullable String birthday,
            @Nullable Integer sex
    ) {
        // Every nullable argument is copied straight into the request with no defaulting, unlike
        // userEdit. What a null field means on the wire depends on how UserSettingEditRequest is
        // serialized.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/user/setting/edit");
        UserSettingEditRequest request = new UserSettingEditRequest();
        request.autoFriend = autoFriend;
        request.admitFriend = admitFriend;
        request.notification = notification;
        request.enableNotificationSound = enableNotificationSound;
        request.idSearch = idSearch;
        request.birthday = birthday;
        request.sex = sex;
        builder.setRequestObject(request);
        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserSettingEditResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserSettingEditResponse>(builder.requestPath));
    }

    /**
     * GET /user/setting/info
     */
    public Observable<UserSettingResponse> userSettingInfo() {
        // Bodyless GET. Its reply type UserSettingResponse is the same one the remove and
        // addRegisterType calls return.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/setting/info");

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserSettingResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserSettingResponse>(builder.requestPath));
    }

    /**
     * GET /user/talk/member
     *
     * @param userId
     * @param limit
     */
    public Observable<UserTalkMemberResponse> userTalkMember(String userId, int limit) {
        // userId and limit are passed as given; a zero or negative limit is not checked here.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/talk/member");
        UserTalkMemberRequest request = new UserTalkMemberRequest(userId, limit);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserTalkMemberResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserTalkMemberResponse>(builder.requestPath));
    }

    /**
     * GET /user/talk/follow
     *
     * @param userId
     * @param limit
     */
    public Observable<UserTalkFollowResponse> userTalkFollow(String userId, int limit) {
        // Same shape as userTalkMember, but for the follow talk list.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/talk/follow");
        UserTalkFollowRequest request = new UserTalkFollowRequest(userId, limit);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserTalkFollowResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserTalkFollowResponse>(builder.requestPath));
    }

    /**
     * GET /user/talk/count
     *
     * @param userId
     */
    public Observable<UserTalkCountResponse> userTalkCount(String userId) {
        // Shares the /user/talk/count path with userTalkCountV2. This version sends
        // UserTalkCountRequest and parses UserTalkCountResponse, so choose between the two by the
        // response model you need.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/talk/count");
        UserTalkCountRequest request = new UserTalkCountRequest(userId);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserTalkCountResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserTalkCountResponse>(builder.requestPath));
    }

    /**
     * GET /user/talk/main
     *
     * @param userId
     */
    public Observable<TalkAllInfoResponse> userTalkMain(String userId) {
        // Uses the single-id form of UserIdRequest. The reply is TalkAllInfoResponse, the same as
        // for the owner and group pages.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/talk/main");
        UserIdRequest request = new UserIdRequest(userId);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkAllInfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<TalkAllInfoResponse>(builder.requestPath));
    }

    /**
     * GET /user/talk/owner
     *
     * @param userId
     * @param offset
     * @param limit
     */
    public Observable<TalkAllInfoResponse> userTalkOwner(String userId, int offset, int limit) {
        // Paged with int offset and limit through the three-argument UserIdRequest. To fetch a
        // following page, the caller advances offset, for example 0 then 20 when limit is 20.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/talk/owner");
        UserIdRequest request = new UserIdRequest(userId, offset, limit);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkAllInfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<TalkAllInfoResponse>(builder.requestPath));
    }

    /**
     * GET /user/talk/group
     *
     * @param userId
     * @param offset
     * @param limit
     */
    public Observable<TalkAllInfoResponse> userTalkGroup(String userId, int offset, int limit) {
        // Same int paging as userTalkOwner, for the group list.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/talk/group");
        UserIdRequest request = new UserIdRequest(userId, offset, limit);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(TalkAllInfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<TalkAllInfoResponse>(builder.requestPath));
    }

    /**
     * GET /user/talk/count
     *
     * @param userId
     */
    public Observable<UserTalkCountV2Response> userTalkCountV2(String userId) {
        // Same path as userTalkCount, but with a plain UserIdRequest and the
        // UserTalkCountV2Response type. Both methods hit one endpoint and differ only in how the
        // request and reply are modeled.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/talk/count");
        UserIdRequest request = new UserIdRequest(userId);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserTalkCountV2Response.class))
                .filter(new ResponseStatusCheckFunc1<UserTalkCountV2Response>(builder.requestPath));
    }

    /**
     * POST /user/setting/coverImage
     *
     * @param coverImageUri
     */
    public Observable<UserEditResponse> userSettingCoverImage(@Nonnull Uri coverImageUri) {
        // Unlike userEdit, the URI is attached with no scheme check and under the part name
        // "image", not "coverImage". An http URI is therefore sent as well, and the reply is read
        // as UserEditResponse.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST_MULTIPART, "/user/setting/coverImage");
        UserEditRequest request = new UserEditRequest();
        request.addMultipart("image", coverImageUri);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserEditResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserEditResponse>(builder.requestPath));
    }

    /**
     * GET /user/follow/count
     *
     * @param id
     */
    public Observable<UserFollowCountResponse> userFollowCount(String id) {
        // Follow counts for the given id, sent as a single-id UserIdRequest.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/follow/count");
        UserIdRequest request = new UserIdRequest(id);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserFollowCountResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserFollowCountResponse>(builder.requestPath));
    }

    /**
     * GET /user/follow/list
     *
     * @param userId
     * @param offset
     * @param limit
     */
    public Observable<CommonUserListResponse> userFollowList(String userId, String offset, int limit) {
        // offset is a String here, unlike the int offset in userTalkOwner, so overload resolution
        // picks a different UserIdRequest constructor. Passing an int would not compile.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/follow/list");
        UserIdRequest request = new UserIdRequest(userId, offset, limit);
        builder.setRequestObject(request);
        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(CommonUserListResponse.class))
                .filter(new ResponseStatusCheckFunc1<CommonUserListResponse>(builder.requestPath));
    }

    /**
     * GET /user/follower/list
     *
     * @param id
     * @param offset
     * @param limit
     */
    public Observable<CommonUserListResponse> userFollowerList(String id, String offset, int limit) {
        // Same String-offset paging as userFollowList, for followers of id.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/follower/list");
        UserIdRequest request = new UserIdRequest(id, offset, limit);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(CommonUserListResponse.class))
                .filter(new ResponseStatusCheckFunc1<CommonUserListResponse>(builder.requestPath));
    }

    /**
     * GET /user/talk/history
     */
    public Observable<UserTalkHistoryResponse> userTalkHistory() {
        // Bodyless GET, identified only by mToken, whose reply is parsed as
        // UserTalkHistoryResponse.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/talk/history");
        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserTalkHistoryResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserTalkHistoryResponse>(builder.requestPath));
    }

    /**
     * POST /relation/block
     *
     * @param blockedId
     */
    public Observable<RelationBlockResponse> relationBlock(String blockedId) {
        // Blocks blockedId for the account behind mToken; the id is not checked here.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/relation/block");
        RelationBlockRequest request = new RelationBlockRequest(blockedId);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(RelationBlockResponse.class))
                .filter(new ResponseStatusCheckFunc1<RelationBlockResponse>(builder.requestPath));
    }

    /**
     * POST /relation/block/remove
     *
     * @param blockedId
     */
    public Observable<RelationBlockRemoveResponse> relationBlockRemove(String blockedId) {
        // Undoes relationBlock for the given id, using its own request and response types.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/relation/block/remove");
        RelationBlockRemoveRequest request = new RelationBlockRemoveRequest(blockedId);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(RelationBlockRemoveResponse.class))
                .filter(new ResponseStatusCheckFunc1<RelationBlockRemoveResponse>(builder.requestPath));
    }

    /**
     * POST /user/follow
     *
     * @param sourceId
     * @param targetId
     */
    public Observable<CommonUserResponse> userFollow(String sourceId, String targetId) {
        // The two-String UserIdRequest receives sourceId and then targetId. Both are Strings, so
        // swapping them compiles and sends the ids the wrong way round.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/user/follow");
        UserIdRequest request = new UserIdRequest(sourceId, targetId);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(CommonUserResponse.class))
                .filter(new ResponseStatusCheckFunc1<CommonUserResponse>(builder.requestPath));
    }

    /**
     * POST /user/follow/remove
     *
     * @param targetId
     */
    public Observable<CommonUserResponse> userFollowRemove(String targetId) {
        // Sends only targetId in a single-id UserIdRequest, unlike userFollow, which also sends
        // sourceId.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/user/follow/remove");
        UserIdRequest request = new UserIdRequest(targetId);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(CommonUserResponse.class))
                .filter(new ResponseStatusCheckFunc1<CommonUserResponse>(builder.requestPath));
    }

    /**
     * POST /user/follows
     *
     * @param userIds
     */
    public Observable<CommonUserListResponse> userFollows(String userIds) {
        // Several ids travel as one String in UserIdsRequest. The reply is a user list rather than
        // the single user that userFollow returns.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/user/follows");
        UserIdsRequest request = new UserIdsRequest(userIds);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(CommonUserListResponse.class))
                .filter(new ResponseStatusCheckFunc1<CommonUserListResponse>(builder.requestPath));
    }

    /**
     * GET /relation/block/list
     */
    public Observable<CommonUserListResponse> relationBlockList() {
        // Bodyless GET that returns the block list as a CommonUserListResponse.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/relation/block/list");

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(CommonUserListResponse.class))
                .filter(new ResponseStatusCheckFunc1<CommonUserListResponse>(builder.requestPath));
    }

    /**
     * GET /publicurl/qr/register
     */
    public Observable<Bitmap> publicUrlQrRegister() {
        // GET_IMAGE is paired with a direct return of execute(), typed Observable<Bitmap>. There
        // is no map to a response class and no status filter, so every emitted item comes straight
        // from the builder.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET_IMAGE, "/publicurl/qr/register");

        return builder.isSsl(true)
                .authToken(mToken)
                .execute();
    }

    /**
     * GET /publicurl/info
     *
     * @param id
     */
    public Observable<PublicUrlInfoResponse> publicUrlInfo(String id) {
        // Looks up a public URL by id, with mToken attached.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/publicurl/info");
        PublicUrlInfoRequest request = new PublicUrlInfoRequest(id);
        builder.setRequestObject(request);

        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(PublicUrlInfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<PublicUrlInfoResponse>(builder.requestPath));
    }

    /**
     * GET /recommend/users
     *
     * @param userId
     * @param limit
     */
    public Observable<CommonUserListResponse> recommendUsers(String userId, Integer limit) {
        // limit is a boxed Integer, so null can be passed, and it reaches RecommendUsersRequest
        // unchanged.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/recommend/users");
        RecommendUsersRequest request = new RecommendUsersRequest(userId, limit);
        builder.setRequestObject(request);
        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(CommonUserListResponse.class))
                .filter(new ResponseStatusCheckFunc1<CommonUserListResponse>(builder.requestPath));
    }

    /**
     * GET /recommend/friends
     *
     * @param userId
     * @param limit
     */
    public Observable<CommonSNSUserListResponse> recommendFriends(String userId, Integer limit) {
        // Same request class as recommendUsers, but a different path and a
        // CommonSNSUserListResponse reply.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/recommend/friends");
        RecommendUsersRequest request = new RecommendUsersRequest(userId, limit);
        builder.setRequestObject(request);
        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(CommonSNSUserListResponse.class))
                .filter(new ResponseStatusCheckFunc1<CommonSNSUserListResponse>(builder.requestPath));
    }

    /**
     * GET /user/search
     *
     * @param userId
     * @param offset
     * @param limit
     */
    public Observable<UserSearchResponse> userSearch(String userId, @Nullable Integer offset, @Nullable Integer limit) {
        // The constructor takes only userId. offset and limit are assigned afterwards as fields
        // and may stay null, in which case they are simply not filled in.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/user/search");
        UserSearchRequest request = new UserSearchRequest(userId);
        request.offset = offset;
        request.limit = limit;
        builder.setRequestObject(request);
        return builder.isSsl(true)
                .authToken(mToken)
                .execute()
                .map(new ConvertStringFunc1<>(UserSearchResponse.class))
                .filter(new ResponseStatusCheckFunc1<UserSearchResponse>(builder.requestPath));
    }

}
