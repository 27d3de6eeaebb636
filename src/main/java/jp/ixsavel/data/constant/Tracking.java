/*
 * Defines more fixed strings in nested groups: action names, a referrer, post types, member
 * statuses and a CATEGORY tree. Several CATEGORY groups build their values from a private PREFIX;
 * for example, SYSTEM.WEBSOCKET is "System_" + "WebSocket", which gives "System_WebSocket".
 * Changing a PREFIX changes every value built from it. Nothing here holds state or runs logic.
 */
package jp.ixsavel.data.constant;

/**
 * Tracking
 */
public class Tracking {

    /**
     * アクション
     */
    public static final class ACTION {
        // form input click
        public static final String CLICK = "click";
        // 招待リンク
        public static final String CONNECT = "connect";
        // アプリからエラー
        public static final String ERROR = "error";
        // サーバーからPush受信など
        public static final String RECEIVE = "receive";
        // 送信ボタン押下
        public static final String SEND = "send";
        // バナークリック、詳細、画像拡大など
        public static final String SHOW = "show";

        /**
         * 共通
         */
        public static final class ACTION_PREFIX {

            /*
             * 投稿画面へ遷移
             */
            public static final String POST_TRANSITION = "post_transition";

            /*
             * 閉じる
             */
            public static final String CLOSE = "close";

            /*
             * 削除
             */
            public static final String DELETE = "delete";

            /*
             * プッシュ
             */
            public static final String PUSH = "push";

            /*
             * 問い合わせクリック
             */
            public static final String INQUIRE = "inquire";

            /*
             * 確認・OK
             */
            public static final String OK = "ok";

        }
    }

    /**
     * リファラー
     */
    public static final class REFERER {
        /** マイトーク */
        public static final String MY_TALK = "mytalk";
    }

    /**
     * 投稿タイプ
     */
    public static final class POST_TYPE {
        /**
         * These values are case-sensitive camelCase strings that begin with "entry".
         */
        public static final String ENTRY_TEXT = "entryText";
        public static final String ENTRY_COMMENT = "entryComment";
        public static final String ENTRY_RT = "entryRt";
        public static final String ENTRY_PHOTO = "entryPhoto";
        public static final String ENTRY_VIDEO = "entryVideo";
        public static final String ENTRY_STAMP = "entryStamp";
        /**
         * This is plain "comment", which does not equal ENTRY_COMMENT's "entryComment", so the two
         * must not be swapped.
         */
        public static final String COMMENT = "comment";
    }

    /**
     * メンバーステータス
     */
    public static final class MEMBER_STATUS {
        /**
         * WATCHER and MEMBER are bare words that match the last segment of NGGTracking's
         * "talk/watcher" and "talk/member" page IDs.
         */
        public static final String WATCHER = "watcher";
        public static final String MEMBER = "member";
        public static final String FOLLOW = "follow";
    }

    /**
     * カテゴリ
     */
    public static final class CATEGORY {
        /** System */
        public static final class SYSTEM {
            /**
             * Unlike the other prefixes, this one starts with a capital letter. ERROR_POP_UP ends
             * in an underscore, giving "System_error_popup_", so it reads as a stem rather than a
             * full name like "System_Http".
             */
            private static final String PREFIX = "System_";

            /**
             * WebSocket
             */
            public static final String WEBSOCKET = PREFIX + "WebSocket";
            
            /**
             * HTTP
             */
            public static final String HTTP = PREFIX + "Http";
            
            /**
             * Run
             */
            public static final String RUN = PREFIX + "Run";

            /**
             * エラーポップアップ
             */
            public static final String ERROR_POP_UP = PREFIX + "error_popup_";
        }

        /** 通知 */
        public static final class NOTICE {
            /**
             * LIST resolves to "notice_list".
             */
            private static final String PREFIX = "notice_";

            /** 通知一覧 エントリー */
            public static final String LIST = PREFIX + "list";
        }

        /** 画像ビューア */
        public static final class PHOTO_VIEWER {

            /** フォロータブユーザ画像 クリック */
            public static final String PREVIEW_POST_IMAGE = "preview_post_image";
            /** トーク画像一覧 クリック */
            public static final String IMAGE_POST_LIST = "image_post_list";
        }

        /** カスタムディメンション */
        public static final class DIMENSION {
            /** トーク関連カスタムディメンション */
            public static final class TALK {
                /**
                 * This gives "talk_comment". CATEGORY.TALK below uses the same "talk_" stem, so
                 * names in the two groups share one text space and must stay distinct.
                 */
                private static final String PREFIX = "talk_";

                /** コメントありトーク */
                public static final String TALK_COMMENT = PREFIX + "comment";
            }
        }

        /** 公開トーク */
        public static final class PUBLICTALIK {
            /**
             * GENERAL resolves to "publictalk_general".
             */
            private static final String PREFIX = "publictalk_";

            /** ザワつき */
            public static final String GENERAL = PREFIX + "general";
        }

        /** トーク */
        public static final class TALK {
            /**
             * ENTRY_POPUP is written out in full as "talk_entry_popup" rather than built from
             * PREFIX, so editing PREFIX leaves its value unchanged.
             */
            private static final String PREFIX = "talk_";

            /** トーク通常画面 投稿ポップアップ */
            public static final String ENTRY_POPUP = "talk_entry_popup";
        }

        /** デバッグ */
        public static final class DEBUG {
            /**
             * These give "debug_exception" and "debug_badparam".
             */
            private static final String PREFIX = "debug_";

            /**
             * 例外
             */
            public static final String EXCEPTION = PREFIX + "exception";

            /** 不正パラメータ */
            public static final String BAD_PARAM = PREFIX + "badparam";

        }
    }
    

}
