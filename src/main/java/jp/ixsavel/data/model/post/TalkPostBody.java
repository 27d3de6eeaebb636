package jp.ixsavel.data.model.post;

/**
 * The Talk Post Body model.
 */
public class TalkPostBody extends BasePostBody {
    public String talkCode;

    public TalkPostBody() {
        // 5 is PostBodyType.TALK.
        super(5L);
    }
}
