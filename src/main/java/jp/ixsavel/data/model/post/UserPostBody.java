package jp.ixsavel.data.model.post;

/**
 * The User Post Body model.
 */
public class UserPostBody extends BasePostBody {
    public String userId;

    public UserPostBody() {
        // 6 is PostBodyType.USER.
        super(6L);
    }
}
