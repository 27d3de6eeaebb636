/*
 * App-wide settings arrive nested in AppinfoDto beside the shared result status: store and review
 * links, regex rules, polling intervals, the websocket endpoint and several flags.
 */
package jp.ixsavel.model.response;

public class AppinfoResponse extends HttpResponseDto {
    public AppinfoDto appinfo;

    public static class AppinfoDto {
        public String storeUrl;
        public String reviewUrl;
        /**レビュー表示きっかけ カウンター*/
        public int reviewAppealTrigger;

        public String ogDomain;
        /**
         * These boxed Booleans default to false but can still hold null, so unboxing them needs a
         * null check.
         */
        public Boolean ogSsl = false;
        /**強制アップデート種別*/
        public int force;

        /**ハッシュタグの登録ルール*/
        public String hashtagRegex;

        /**twitterURL検知ルール*/
        public String twitterUrlRegex;

        /**コメントポーリングインターバル*/
        public int commentPollingInterval = 3000;
        /**ポップアップ表示リクエストインターバル*/
        public int postNumInfoRequestInterval = 10000;
        /**ポップアップ表示ポーリングインターバル*/
        public int postNumInfoPollingInterval = 30000;
        public String webSocketDomain;
        public Boolean showedJasrac = false;
        /**
         * This is boxed with no default, so it can be null and must be checked before unboxing.
         */
        public Integer maxPostCommentCount;
        public int webSocketPort;
        /**LOGIN表示タイプ*/
        public int loginDisplayType = 0;
    }
}
