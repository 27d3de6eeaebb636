/*
 * Holds only string constants, grouped by screen area: each nested group has a CATEGORY string, a
 * PAGE_ID class of page paths and, in a few groups, a PAGE_MODULE_ID class of shorter names for
 * parts of a page. Page paths are slash-separated and usually start with their group's CATEGORY,
 * as in "talk/comment" under TALK, so a path by itself shows its area. There are no methods and no
 * state: callers read the fields directly, and every value is a compile-time constant.
 */
package jp.ixsavel.data.constant;

/**
 * Every group is a nested static final class, so a value is reached by its full path; for example,
 * NGGTracking.TALK.PAGE_ID.COMMENT gives "talk/comment".
 */
public final class NGGTracking {

    /**
     * ホーム
     */
    public static final class HOME {
        /**
         * A category need not differ from a page ID: here CATEGORY and PAGE_ID.TOP are both
         * "home".
         */
        public static final String CATEGORY = "home";

        public static final class PAGE_ID {
            public static final String TOP = "home";
        }

        /**
         * Module IDs carry no category prefix; the one slash-separated value is
         * FIND_FRIENDS_INITIAL, which adds "/initial" to FIND_FRIENDS.
         */
        public static final class PAGE_MODULE_ID {
            public static final String FIND_FRIENDS = "find_friends";
            public static final String FIND_FRIENDS_INITIAL = "find_friends/initial";
            public static final String FEED = "feed";
            public static final String RECENT_VIEW_TALK = "recent_view_talk";
        }
    }

    /**
     * トーク
     */
    public static final class TALK {
        public static final String CATEGORY = "talk";

        /**
         * TOP equals the category itself, while the others add one or two path segments;
         * PHOTO_LIST is the single segment "photolist", not "photo/list".
         */
        public static final class PAGE_ID {
            public static final String TOP = "talk";
            public static final String TUTORIAL = "talk/tutorial";
            public static final String RT_LIST = "talk/rt/list";
            public static final String COMMENT = "talk/comment";
            public static final String INFO = "talk/info";
            public static final String POST = "talk/post";
            public static final String WATCHER = "talk/watcher";
            public static final String MEMBER = "talk/member";
            public static final String PHOTO = "talk/photo";
            public static final String PHOTO_LIST = "talk/photolist";
        }

        /**
         * Module IDs repeat across groups: "post" appears here and again in SEARCH.PAGE_MODULE_ID,
         * so a module ID alone cannot tell the two apart.
         */
        public static final class PAGE_MODULE_ID {
            public static final String CLAP = "clap";
            public static final String COMMENT = "comment";
            public static final String RETALK = "retalk";
            public static final String NEXT_TALK = "next_talk";

            public static final String POST = "post";
        }
    }

    /**
     * トーク設定
     */
    public static final class TALK_SETTING {
        /**
         * This has the same value, "setting", as SETTING.CATEGORY, so a category string alone
         * cannot separate the two groups; the page IDs of both groups also start with "setting/",
         * and this group's IDs continue with "talk".
         */
        public static final String CATEGORY = "setting";

        public static final class PAGE_ID {
            public static final String TALK = "setting/talk";
            public static final String TALK_CREARTE = "setting/talk/create";
            public static final String TALK_CREARTE_PICK_USERS = "setting/talk/create/pick_users";
        }
    }

    /**
     * 投稿
     */
    public static final class TALK_POST {
        public static final String CATEGORY = "post";

        /**
         * Page IDs here begin with "post/", matching this group's CATEGORY; they are distinct from
         * TALK's "talk/post" page.
         */
        public static final class PAGE_ID {
            public static final String RETALK_NEWS = "post/retalk/news";
            public static final String TWITTER = "post/twitter";
        }
    }

    /**
     * ニュース
     */
    public static final class NEWS {
        public static final String CATEGORY = "news";

        public static final class PAGE_ID {
            public static final String WEB = "news/web";
        }
    }

    /**
     * ユーザー
     */
    public static final class PROFILE {
        public static final String CATEGORY = "profile";

        public static final class PAGE_ID {
            public static final String EDIT = "profile/edit";
            public static final String FOLLOWERS = "profile/followers";
            public static final String FOLLOWING = "profile/following";
            public static final String TALK = "profile/talk";
        }
    }

    /**
     * 設定
     */
    public static final class SETTING {
        /**
         * This equals TALK_SETTING.CATEGORY, so the category strings of the two groups compare
         * equal.
         */
        public static final String CATEGORY = "setting";

        public static final class PAGE_ID {
            public static final String LIST = "setting/list";
            public static final String ACCOUNT = "setting/account";
            public static final String HELP = "setting/help";
            public static final String CONTACT = "setting/contact";
            public static final String TERMS = "setting/terms";
            public static final String ABOUT = "setting/about";
            public static final String PASSWORD_RESET = "setting/password/reset";
            public static final String RECOMMEND = "setting/recommend";
        }
    }

    public static final class EXTERNAL {
        public static final String CATEGORY = "external";

        public static final class PAGE_ID {
            public static final String POST = "external/post";
        }
    }

    public static final class QR {
        public static final String CATEGORY = "qr";

        public static final class PAGE_ID {
            public static final String CREATE = "qr/create";
            public static final String OPEN_PROFILE = "qr/open_profile";
        }
    }

    public static final class SEARCH {
        public static final String CATEGORY = "search";

        /**
         * The result IDs follow two orders: RESULT_TALK, RESULT_USER and RESULT_NULL put the kind
         * after "result", while RESULT_MOVIE, RESULT_NEWS and RESULT_PICS put it before, as in
         * "search/movie/result". Any code that splits these paths must handle both orders.
         */
        public static final class PAGE_ID {
            public static final String RESULT = "search/result";
            public static final String RESULT_TALK = "search/result/talk";
            public static final String RESULT_USER = "search/result/user";
            public static final String RESULT_NULL = "search/result/null";
            public static final String RESULT_MOVIE = "search/movie/result";
            public static final String RESULT_NEWS = "search/news/result";
            public static final String RESULT_PICS = "search/pics/result";
        }

        /**
         * These values repeat values from other groups: TALK is the same text as TALK.CATEGORY,
         * and POST is the same as TALK.PAGE_MODULE_ID.POST.
         */
        public static final class PAGE_MODULE_ID {
            public static final String TALK = "talk";
            public static final String POST = "post";
            public static final String USER = "user";
        }
    }

    public static final class LOGIN {
        public static final String CATEGORY = "login";

        /**
         * LOGIN and REGISTER both have ACCOUNT_* pages for twitter, facebook, mail and phone; only
         * the "login/" or "register/" prefix separates them.
         */
        public static final class PAGE_ID {
            public static final String TOP = "login/top";
            public static final String CHECK_MY_ACCOUNT = "login/checkmyaccount";
            public static final String ACCOUNT_TWITTER = "login/account/twitter";
            public static final String ACCOUNT_FACEBOOK = "login/account/facebook";
            public static final String ACCOUNT_MAIL = "login/account/mail";
            public static final String ACCOUNT_PHONE = "login/account/phone";
        }
    }

    public static final class REGISTER {
        public static final String CATEGORY = "register";

        public static final class PAGE_ID {
            public static final String TOP = "register/top";
            public static final String CONNECT_SNS = "register/connect/sns";
            public static final String CONNECT_ADDRESS = "register/connect/address";
            public static final String USER_CREATE_TWITTER = "register/usercreate/twitter";
            public static final String USER_CREATE_FACEBOOK = "register/usercreate/facebook";
            public static final String USER_CREATE_MAIL = "register/usercreate/mail";
            public static final String USER_CREATE_PHONE = "register/usercreate/phone";
            public static final String ACCOUNT_TWITTER = "register/account/twitter";
            public static final String ACCOUNT_FACEBOOK = "register/account/facebook";
            public static final String ACCOUNT_MAIL = "register/account/mail";
            public static final String ACCOUNT_PHONE = "register/account/phone";
            /**
             * SENT_SMS and SEND_SMS differ only by "sent" versus "send", in both their names and
             * their values, which makes the two easy to confuse.
             */
            public static final String SENT_SMS = "register/sent/sms";
            public static final String SEND_SMS = "register/send/sms";
            public static final String SENT_MAIL = "register/sent/mail";
            public static final String SET_PASSWORD = "register/set/password";
        }
    }

    public static final class TOP {
        public static final String CATEGORY = "top";

        public static final class PAGE_ID {
            /**
             * TOP equals CATEGORY, while every other ID here adds segments after "top/";
             * TWITTER_CONNECT and TWITTER_LIMIT each extend the TWITTER path by one segment.
             */
            public static final String TOP = "top";
            public static final String RANKING_GENERAL = "top/ranking/general";
            public static final String RANKING_OFFICIAL = "top/ranking/official";
            // 旧人気RT
            public static final String POPULAR_RT = "top/popular_rt";
            // トピックス
            public static final String TOPICS = "top/topics";
            // ツイッター上で流れている通信トーク
            public static final String TWITTER = "top/twitter";
            // ツイッターと連携した通信トーク(自分がツイッターでトークをしている状態)
            public static final String TWITTER_CONNECT = "top/twitter/connect";
            // 新規作成リミット中
            public static final String TWITTER_LIMIT = "top/twitter/limit";
        }
    }

    /**
     * The category and its single page ID are both "lp"; the group name appears in neither value.
     */
    public static final class UN_LOGIN {
        public static final String CATEGORY = "lp";

        public static final class PAGE_ID {
            public static final String LP = "lp";
        }
    }

    /**
     * This is the only group with no CATEGORY or PAGE_ID; its three values name how the app was
     * started, per the comments below.
     */
    public static final class LAUNCH_APP_FROM {
        // 自力起動
        public static final String NORMAL = "normal";
        // Pushから起動
        public static final String PUSH = "push";
        // Deep Link
        public static final String SCHEMA = "schema";
    }

}
