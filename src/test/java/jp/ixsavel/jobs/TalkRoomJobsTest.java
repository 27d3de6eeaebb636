package jp.ixsavel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.twitter.sdk.android.TwitterStandIn;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.helpers.StampHelper;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.response.registration.AccountPreregisterResponse;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.ImageGalleryActivity;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.talk.SchemaTimeLineActivity;
import jp.ixsavel.view.timeline.PostViewHolder;

/** The talk room: opening a talk, reading its timeline and posting to it. */
@RunWith(RobolectricTestRunner.class)
public class TalkRoomJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /** The device's media, empty until a test adds to it; the app may read it. */
    @Before
    public void media() {
        MediaRows.clear();
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void resetTwitter() {
        TwitterStandIn.reset();
    }

    /** The main talk from its link; a typed post shows, then the server holds it. */
    @Test
    public void postTextToMainTalk() {
        Context app = signUp();
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        send(a, "hello #tag");
        TestServer.idleUntil(() -> sentTexts(a).contains("hello #tag"), 10000);
        NGGTalk talk = TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(mainTalk(app).getTalkId()));
        List<NGGPost> last = TestServer.await(new TalkModelHandler(app).requestTalkPostList(talk.getTalkId(), String.valueOf(talk.getLastPostId())));
        assertTrue(last.get(0).getBody().contains("hello #tag"));
    }

    /** A share link opens the talk at its post; a post made elsewhere arrives live. */
    @Test
    public void shareLinkOpensTimelineAndNewPostsArrive() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        for (int i = 1; i <= 3; i++) postElsewhere(app, talk, "post " + i);
        Activity a = open("jpixsavel://ixsavel.example/showTalk/" + talk.getTalkCode() + "/2");
        TestServer.idleUntil(() -> sentTexts(a).contains("post 2"), 10000);
        postElsewhere(app, talk, "post 4");
        // The new post shows where the list ends, or else the "new post" button, which jumps to it.
        View newPost = a.findViewById(R.id.timeline_scroll_to_new_post);
        TestServer.idleUntil(() -> sentTexts(a).contains("post 4") || newPost.getVisibility() == View.VISIBLE, 10000);
        if (!sentTexts(a).contains("post 4")) newPost.performClick();
        TestServer.idleUntil(() -> sentTexts(a).contains("post 4"), 10000);
    }

    /** An unknown share id closes the screen; a link without one goes to the main screen. */
    @Test
    public void badLinksLeaveTheTalkScreen() {
        signUp();
        Activity unknown = start("jpixsavel://ixsavel.example/showTalk/nosuchtalk");
        TestServer.idleUntil(unknown::isFinishing, 10000);
        Activity bare = start("jpixsavel://ixsavel.example/showTalk");
        assertTrue(bare.isFinishing());
        Intent next = shadowOf(bare).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Nothing is sent for an empty field; a refused post can be discarded or resent,
     * and once the talk is started again it shows as sent after the talk's closed and started rows.
     */
    @Test
    public void failedPostIsDiscardedOrResent() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        TalkModelHandler handler = new TalkModelHandler(app);
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        send(a, "");
        assertTrue(texts(a).isEmpty());
        send(a, "first");
        TestServer.idleUntil(() -> sentTexts(a).contains("first"), 10000);
        TestServer.await(handler.requestTalkClose(talk.getTalkId()));
        send(a, "refused");
        TestServer.idleUntil(() -> errorState(a, "refused") != null, 10000);
        pick(errorState(a, "refused"), 0);
        TestServer.idleUntil(() -> !texts(a).contains("refused"), 10000);

        send(a, "again");
        TestServer.idleUntil(() -> errorState(a, "again") != null, 10000);
        TestServer.await(handler.requestTalkOpen(talk.getTalkId()));
        pick(errorState(a, "again"), 1);
        TestServer.idleUntil(() -> sentTexts(a).contains("again"), 10000);
        assertEquals(List.of(a.getString(R.string.label_system_message_create_talk), a.getString(R.string.label_system_message_close_talk),
                a.getString(R.string.label_system_message_start_talk)), texts(a, R.id.system_message));
        NGGTalk now = TestServer.await(handler.requestOneTalkInfo(talk.getTalkId()));
        List<NGGPost> last = TestServer.await(handler.requestTalkPostList(talk.getTalkId(), String.valueOf(now.getLastPostId())));
        assertTrue(last.get(0).getBody().contains("again"));
    }

    /** The talk menu's "read from first" jumps from the newest posts back to the first. */
    @Test
    public void readFromFirstPost() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        for (int i = 1; i <= 25; i++) postElsewhere(app, talk, "post " + i);
        Activity a = open("jpixsavel://ixsavel.example/showTalk/" + talk.getTalkCode() + "/26");
        TestServer.idleUntil(() -> sentTexts(a).contains("post 25"), 10000);
        assertFalse(texts(a).contains("post 1"));
        a.findViewById(R.id.talk_menu_button).performClick();
        animate(1000);
        TestServer.idleUntil(() -> a.findViewById(R.id.talk_menu_load_from_first) != null, 10000);
        a.findViewById(R.id.talk_menu_load_from_first).performClick();
        TestServer.idleUntil(() -> sentTexts(a).contains("post 1"), 10000);
    }

    /** Reading on from the first post brings a whole page of posts not yet on the device, its last one too. */
    @Test
    public void readOnFetchesTheWholePage() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        for (int i = 1; i <= 20; i++) postElsewhere(app, talk, "post " + i);
        jp.ixsavel.reset.model.net.api.BaseModelHandler.getWritableDaoSession().getNGGPostDao().deleteAll();
        List<NGGPost> page = TestServer.await(new jp.ixsavel.reset.model.net.api.TimelineModelHandler(app)
                .requestNextPostList(talk.getTalkId(), talk.getTalkCode(), 0));
        assertEquals(15, page.size());
        assertEquals(15, page.get(14).getPostId());
    }

    /** Typing a # opens suggestions from the server; a picked tag completes the word. */
    @Test
    public void hashtagSuggestionsWhileTyping() {
        Context app = signUp();
        postElsewhere(app, mainTalk(app), "about #kyoto" + "trip");
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        EditText edit = a.findViewById(R.id.input_edit_text);
        RecyclerView tags = a.findViewById(R.id.hashtag_list);
        type(edit, "go #");
        TestServer.idleUntil(() -> tags.getVisibility() == View.VISIBLE, 10000);
        type(edit, "kyo");
        TestServer.idleUntil(() -> tags.getChildCount() > 0 && findText(tags.getChildAt(0)).getText().toString().contains("kyoto"), 10000);
        TextView first = findText(tags.getChildAt(0));
        assertTrue(first.getText().toString().contains("kyototrip"));
        first.performClick();
        TestServer.idleFor(100);
        assertEquals("go #kyototrip ", edit.getText().toString());
    }

    /** A tag picked with the cursor moved in front of the typed '#' goes in at the cursor. */
    @Test
    public void hashtagPickedWithTheCursorBeforeTheHash() {
        Context app = signUp();
        postElsewhere(app, mainTalk(app), "about #nara" + "park");
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        EditText edit = a.findViewById(R.id.input_edit_text);
        RecyclerView tags = a.findViewById(R.id.hashtag_list);
        type(edit, "go #nar");
        TestServer.idleUntil(() -> tags.getChildCount() > 0 && findText(tags.getChildAt(0)).getText().toString().contains("narapark"), 10000);
        edit.setSelection(2);
        findText(tags.getChildAt(0)).performClick();
        TestServer.idleFor(100);
        assertTrue(edit.getText().toString().startsWith("go #narapark "));
    }

    /** A stamp from the keyboard's stamp tab goes out as a stamp post. */
    @Test
    public void sendStamp() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        long before = talk.getLastPostId();
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.input_view_stamp_button).performClick();
        TestServer.idleUntil(() -> a.findViewById(R.id.stamp) != null && a.findViewById(R.id.stamp).isShown(), 10000);
        a.findViewById(R.id.stamp).performClick();
        TestServer.idleUntil(() -> TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talk.getTalkId())).getLastPostId() > before, 10000);
        NGGTalk now = TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talk.getTalkId()));
        List<NGGPost> last = TestServer.await(new TalkModelHandler(app).requestTalkPostList(talk.getTalkId(), String.valueOf(now.getLastPostId())));
        assertTrue(last.get(0).isStamp());
    }

    /** A stamp the server refused does not hold back the stamps sent after it. */
    @Test
    public void stampAfterARefusedStampIsSent() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        TalkModelHandler handler = new TalkModelHandler(app);
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        TestServer.await(handler.requestTalkClose(talk.getTalkId()));
        a.findViewById(R.id.input_view_stamp_button).performClick();
        TestServer.idleUntil(() -> a.findViewById(R.id.stamp) != null && a.findViewById(R.id.stamp).isShown(), 10000);
        a.findViewById(R.id.stamp).performClick();
        RecyclerView list = a.findViewById(R.id.post_list);
        TestServer.idleUntil(() -> java.util.stream.IntStream.range(0, list.getChildCount()).mapToObj(i -> list.getChildViewHolder(list.getChildAt(i)))
                .anyMatch(h -> h instanceof PostViewHolder && ((PostViewHolder) h).getPost() != null && ((PostViewHolder) h).isSendError()), 10000);
        TestServer.await(handler.requestTalkOpen(talk.getTalkId()));
        long before = TestServer.await(handler.requestOneTalkInfo(talk.getTalkId())).getLastPostId();
        a.findViewById(R.id.stamp).performClick();
        TestServer.idleUntil(() -> TestServer.await(handler.requestOneTalkInfo(talk.getTalkId())).getLastPostId() > before, 10000);
        assertTrue(lastPost(app, talk).isStamp());
    }

    /** A stamp used after the history was saved joins the saved stamps, newest first. */
    @Test
    public void stampHistoryKeepsSavedStamps() {
        Context app = RuntimeEnvironment.getApplication();
        StampHelper.addStampHistory("pack/0016/thumbnail/0001.png");
        StampHelper.saveStampHistory(app);
        StampHelper.addStampHistory("pack/0016/thumbnail/0002.png");
        StampHelper.saveStampHistory(app);
        assertEquals(Arrays.asList("pack/0016/thumbnail/0002.png", "pack/0016/thumbnail/0001.png"),
                StampHelper.loadStampHistory(app).subList(0, 2));
    }

    /** A watcher comment's reply button in the comment drawer quotes it in the next post. */
    @Test
    public void quoteCommentInPost() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        TestServer.await(new TalkModelHandler(app).requestTalkComment(talk.getTalkId(), "nice talk", false));
        long before = talk.getLastPostId();
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.comment_button).performClick();
        animate(1000);
        TestServer.idleUntil(() -> a.findViewById(R.id.comment_reply_button) != null, 10000);
        a.findViewById(R.id.comment_reply_button).performClick();
        TestServer.idleFor(300);
        send(a, "thanks");
        TestServer.idleUntil(() -> TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talk.getTalkId())).getLastPostId() > before, 10000);
        NGGTalk now = TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talk.getTalkId()));
        List<NGGPost> last = TestServer.await(new TalkModelHandler(app).requestTalkPostList(talk.getTalkId(), String.valueOf(now.getLastPostId())));
        assertTrue(last.get(0).isCommentPost());
        assertTrue(last.get(0).getBody().contains("thanks"));
    }

    /** A photo picked in the app's gallery from the keyboard's media pallet, with a line of text, goes out as a photo post and shows in the timeline. */
    @Test
    public void postPhotoFromGallery() throws Exception {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        File photo = photoFile(app, "photo.jpg");
        MediaRows.images.add(new Object[]{7, photo.getAbsolutePath(), 0});
        MediaRows.imageThumbnails.add(new Object[]{photo.getAbsolutePath(), 7});
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.input_view_pallet_button).performClick();
        a.findViewById(R.id.photo_select_button).performClick();
        Activity gallery = pickFromGallery(a);
        assertEquals(View.GONE, gallery.findViewById(R.id.image_gallery_empty_text).getVisibility());
        ((EditText) a.findViewById(R.id.input_edit_text)).getText().append("at the sea");
        a.findViewById(R.id.input_submit_button).performClick();
        TestServer.idleUntil(() -> !sentPosts(a, p -> fromServer(p.getImage())).isEmpty(), 10000);
        NGGPost last = lastPost(app, talk);
        assertEquals(7, last.getPostType());
        assertTrue(last.getImage().startsWith("http"));
        assertTrue(last.getBody().contains("at the sea"));
    }

    /** From the camera: the keyboard's camera writes its picture through the app's file provider; it goes out as a photo post. */
    @Test
    public void postPhotoFromCamera() throws Exception {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.input_view_pallet_button).performClick();
        a.findViewById(R.id.take_photo_button).performClick();
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        TestServer.idleFor(300);
        a.findViewById(R.id.input_submit_button).performClick();
        TestServer.idleUntil(() -> !sentPosts(a, p -> fromServer(p.getImage())).isEmpty(), 10000);
        assertEquals(3, lastPost(app, talk).getPostType());
    }

    /** From the gallery's camera, when the camera permission prompt is dismissed: it is not asked again and no camera opens. */
    @Test
    public void dismissedCameraPromptIsNotRepeated() {
        signUp();
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.input_view_pallet_button).performClick();
        a.findViewById(R.id.photo_select_button).performClick();
        Activity gallery = TestServer.start(shadowOf(a).getNextStartedActivityForResult().intent);
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(gallery);
        gallery.onCreateOptionsMenu(menu);
        gallery.onOptionsItemSelected(menu.getItem(0));
        assertEquals(Manifest.permission.CAMERA, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        Intent prompt = shadowOf(gallery).getNextStartedActivityForResult().intent;
        shadowOf(gallery).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        TestServer.idleFor(300);
        assertEquals(null, shadowOf(gallery).getNextStartedActivityForResult());
    }

    /** For a user with Twitter linked, the keyboard's Twitter toggle has the post tweeted too. */
    @Test
    public void alsoTweetThePost() {
        Context app = signUp();
        linkTwitter(app);
        NGGTalk talk = mainTalk(app);
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.twitter_button).performClick();
        send(a, "on twitter too");
        TestServer.idleUntil(() -> !tweets(talk).isEmpty(), 10000);
        NGGTalk now = TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talk.getTalkId()));
        assertEquals(String.valueOf(now.getLastPostId()), tweets(talk).get(0).get("postId"));
        assertFalse(a.findViewById(R.id.twitter_button).isSelected());
    }

    /** Without Twitter linked the toggle asks for a Twitter sign-in; a refused one turns it off and nothing is tweeted; an accepted one links the account. */
    @Test
    public void toggleWithoutTwitterAsksForSignIn() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        View toggle = a.findViewById(R.id.twitter_button);
        toggle.performClick();
        TestServer.idleUntil(() -> !toggle.isSelected(), 10000);
        assertEquals(a.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        send(a, "not on twitter");
        TestServer.idleUntil(() -> sentTexts(a).contains("not on twitter"), 10000);
        assertTrue(tweets(talk).isEmpty());
        assertFalse(UserUtil.isLoginWithTwitter(app));

        TwitterStandIn.setSignInAccount(new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), System.nanoTime()));
        toggle.performClick();
        TestServer.idleUntil(() -> UserUtil.isLoginWithTwitter(app), 10000);
        assertTrue(toggle.isSelected());
    }

    /** A video picked in the app's gallery is trimmed, uploaded and shows in the timeline as a video post. */
    @Test
    public void postVideoFromGallery() throws Exception {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        File clip = videoFile(app);
        File thumb = photoFile(app, "clip.jpg");
        MediaRows.videos.add(new Object[]{8, clip.getAbsolutePath(), 3700});
        // The clip has no thumbnail yet: the gallery has the device make one.
        MediaRows.madeThumbnail = thumb;
        MediaRows.known(app, Uri.fromFile(clip), 3700);
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.input_view_pallet_button).performClick();
        a.findViewById(R.id.video_select_button).performClick();
        pickFromGallery(a);
        assertEquals(thumb.getAbsolutePath(), MediaRows.videoThumbnails.get(0)[0]);
        TestServer.idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 10000);
        Intent editing = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity edit = TestServer.start(editing);
        edit.findViewById(R.id.finish_edit).performClick();
        TestServer.idleUntil(edit::isFinishing, 10000);
        shadowOf(a).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TestServer.idleFor(300);
        a.findViewById(R.id.input_submit_button).performClick();
        TestServer.idleUntil(() -> !sentPosts(a, p -> fromServer(p.getVideoUrl())).isEmpty(), 15000);
        NGGPost last = lastPost(app, talk);
        assertEquals(6, last.getPostType());
        assertTrue(last.getVideoUrl().startsWith("http"));
    }

    /** The picker's pick must be a JPEG or PNG picture, or a video of 3 s to 10 min; others are refused. */
    @Test
    public void unsupportedMediaIsRefused() throws Exception {
        Context app = signUp();
        File gif = new File(app.getFilesDir(), "moving.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write("GIF89a".getBytes());
        }
        MediaRows.images.add(new Object[]{5, gif.getAbsolutePath(), 0});
        MediaRows.imageThumbnails.add(new Object[]{photoFile(app, "moving.jpg").getAbsolutePath(), 5});
        File film = videoFile(app);
        MediaRows.videos.add(new Object[]{9, film.getAbsolutePath(), 700000});
        MediaRows.videoThumbnails.add(new Object[]{photoFile(app, "film.jpg").getAbsolutePath(), "9"});
        MediaRows.known(app, Uri.fromFile(film), 700000);
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.input_view_pallet_button).performClick();
        a.findViewById(R.id.photo_select_button).performClick();
        pickFromGallery(a);
        assertEquals(a.getString(R.string.non_supported_format), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.input_view_pallet_button).performClick();
        a.findViewById(R.id.video_select_button).performClick();
        pickFromGallery(a);
        TestServer.idleUntil(() -> a.getString(R.string.video_length_problem).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
    }

    /** A video picked in the gallery that is neither MP4 nor 3GP is refused. */
    @Test
    public void videoOfAnotherFormatIsRefused() throws Exception {
        Context app = signUp();
        File film = new File(app.getFilesDir(), "film.mov");
        assertTrue(videoFile(app).renameTo(film));
        MediaRows.videos.add(new Object[]{9, film.getAbsolutePath(), 3700});
        MediaRows.videoThumbnails.add(new Object[]{photoFile(app, "film.jpg").getAbsolutePath(), "9"});
        MediaRows.known(app, Uri.fromFile(film), 3700);
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.input_view_pallet_button).performClick();
        a.findViewById(R.id.video_select_button).performClick();
        pickFromGallery(a);
        assertEquals(a.getString(R.string.non_supported_format), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
    }

    // ------------------------------------------------------------ helpers

    /** A short clip (sound only, 3.7 s) as an MP4 file in the app's storage. */
    private static File videoFile(Context app) throws Exception {
        File aac = new File(app.getCacheDir(), "clip.aac");
        try (FileOutputStream out = new FileOutputStream(aac)) {
            int length = 7 + 16;
            for (int i = 0; i < 160; i++) { // ADTS frames of 1024 samples at 44.1 kHz
                out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x80 | (length >> 11)),
                        (byte) ((length >> 3) & 0xFF), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
                out.write(new byte[16]);
            }
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aac)));
        File mp4 = new File(app.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return mp4;
    }

    /** Links a Twitter account to the signed-up user through the app's own calls, as the settings do. */
    private static void linkTwitter(Context app) {
        AccountPreregisterResponse pre = TestServer.await(new AccountModelHandler(app).twitterPreregister("tw-token", "tw-secret", String.valueOf(System.nanoTime())));
        UserModelHandler user = new UserModelHandler(app);
        TestServer.await(user.requestAccountAddRegisterType(pre.regist.registToken, null));
        TestServer.await(user.requestUserSettingInfo());
        assertTrue(UserUtil.isLoginWithTwitter(app));
    }

    /** The tweets of this talk's posts the server was asked for. */
    private static List<Map<String, Object>> tweets(NGGTalk talk) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : TestServer.get().events()) {
            if ("/talk/post/twitter".equals(e.get("log")) && talk.getTalkId().equals(e.get("talkId"))) out.add(e);
        }
        return out;
    }

    /** The talk's newest post, as the server now holds it. */
    private static NGGPost lastPost(Context app, NGGTalk talk) {
        NGGTalk now = TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talk.getTalkId()));
        return TestServer.await(new TalkModelHandler(app).requestTalkPostList(talk.getTalkId(), String.valueOf(now.getLastPostId()))).get(0);
    }

    /** A small picture in the app's storage, as the camera or another app would leave it. */
    private static File photoFile(Context app, String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The device's media store: the rows the tests put in, for the gallery's queries. */
    public static class MediaRows extends ContentProvider {
        static final List<Object[]> images = new ArrayList<>(), imageThumbnails = new ArrayList<>(), videos = new ArrayList<>(), videoThumbnails = new ArrayList<>();
        /** The picture the device makes when asked for a video's missing thumbnail, or null. */
        static File madeThumbnail;

        static void clear() {
            images.clear();
            imageThumbnails.clear();
            videos.clear();
            videoThumbnails.clear();
            madeThumbnail = null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            boolean video = path.contains("video"), thumbnails = path.contains("thumbnails");
            MatrixCursor c = new MatrixCursor(video
                    ? (thumbnails ? new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID}
                            : new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION})
                    : (thumbnails ? new String[]{MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID}
                            : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION}));
            String id = uri.getLastPathSegment();
            for (Object[] row : video ? (thumbnails ? videoThumbnails : videos) : (thumbnails ? imageThumbnails : images)) {
                if (!id.matches("[0-9]+") || id.equals(String.valueOf(row[0]))) c.addRow(row);
            }
            return c;
        }

        /** What the device's players and frame reader know of a video: its length, rotation and first frame. */
        static void known(Context app, Uri video, int durationMs) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, video), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
            if (madeThumbnail != null && uri.getPath().contains("video")) videoThumbnails.add(new Object[]{madeThumbnail.getAbsolutePath(), uri.getLastPathSegment()});
            return super.openTypedAssetFile(uri, mimeType, opts, signal);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (!uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) return null;
            int id = 100 + videos.size();
            videos.add(new Object[]{id, values.getAsString(MediaStore.Video.Media.DATA), values.getAsInteger(MediaStore.Video.Media.DURATION)});
            Uri row = Uri.withAppendedPath(uri, String.valueOf(id));
            known(getContext(), row, values.getAsInteger(MediaStore.Video.Media.DURATION));
            return row;
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opens the gallery the talk screen asked for, taps its first item and hands the pick back. */
    private static Activity pickFromGallery(Activity a) {
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImageGalleryActivity.class.getName(), pick.getComponent().getClassName());
        Activity gallery = TestServer.start(pick);
        RecyclerView grid = gallery.findViewById(R.id.image_gallery_recycler_view);
        TestServer.idleUntil(() -> grid.getChildCount() > 0, 10000);
        grid.getChildAt(0).performClick();
        animate(400);
        assertTrue(gallery.isFinishing());
        shadowOf(a).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        TestServer.idleFor(300);
        return gallery;
    }

    /** Whether a post's media is the server's copy, not the local file it was made from. */
    private static boolean fromServer(String url) {
        return url != null && url.startsWith(TestServer.get().base());
    }

    /** The posts on screen that are neither sending nor failed, that match. */
    private static List<NGGPost> sentPosts(Activity a, java.util.function.Predicate<NGGPost> match) {
        List<NGGPost> out = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.post_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof PostViewHolder) {
                PostViewHolder h = (PostViewHolder) holder;
                if (h.getPost() != null && !h.isSending() && !h.isSendError() && match.test(h.getPost())) out.add(h.getPost());
            }
        }
        return out;
    }

    /** Lets the app's animations run (the looper's clock moves on). */
    private static void animate(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Types text a character at a time, letting the app answer each key. */
    private static void type(EditText edit, String text) {
        for (char c : text.toCharArray()) {
            edit.getText().insert(edit.getSelectionStart() < 0 ? edit.length() : edit.getSelectionStart(), String.valueOf(c));
            TestServer.idleFor(50);
        }
    }

    private static TextView findText(View v) {
        if (v instanceof TextView) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private static Context signUp() {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signUp(app, "talk" + UUID.randomUUID() + "@mail.example");
        return app;
    }

    private static NGGTalk mainTalk(Context app) {
        return TestServer.await(new UserModelHandler(app).requestMainTalk(UserUtil.loadLoginUserId(app)));
    }

    /** A post to the talk through the app's own post call, not through the open screen. */
    private static void postElsewhere(Context app, NGGTalk talk, String text) {
        BodyDto.BodyType1 body = new BodyDto.BodyType1();
        body.text = text;
        TestServer.await(new TalkModelHandler(app).requestTalkPost(talk.getTalkId(), UUID.randomUUID().toString(), 1,
                Collections.<BodyDto.BaseBodyType>singletonList(body)));
    }

    /** Starts the talk screen for a link as the system would, with window focus. */
    private static Activity start(String uri) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SchemaTimeLineActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        return TestServer.<SchemaTimeLineActivity>controller(intent).windowFocusChanged(true).get();
    }

    private static Activity open(String uri) {
        Activity a = start(uri);
        TestServer.idleUntil(() -> a.findViewById(R.id.input_edit_text) != null && a.findViewById(R.id.post_list) != null, 10000);
        TestServer.idleFor(300);
        return a;
    }

    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.input_edit_text)).setText(text);
        a.findViewById(R.id.input_submit_button).performClick();
        TestServer.idleFor(100);
    }

    /** The texts of the posts on screen. */
    private static List<String> texts(Activity a) {
        return texts(a, R.id.post_text);
    }

    /** The texts of the rows on screen in the view with this id (R.id.system_message: talk created, closed, started). */
    private static List<String> texts(Activity a, int id) {
        List<String> out = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.post_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /** The texts of the posts on screen that are neither sending nor failed (their time shows). */
    private static List<String> sentTexts(Activity a) {
        List<String> out = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.post_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.post_text);
            View time = row.findViewById(R.id.post_update_time);
            if (text != null && time != null && time.getVisibility() == View.VISIBLE) out.add(text.getText().toString());
        }
        return out;
    }

    /** The state mark of a failed post with this text, or null. */
    private static View errorState(Activity a, String text) {
        RecyclerView list = a.findViewById(R.id.post_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.post_text);
            View state = row.findViewById(R.id.post_sending_state);
            if (t != null && text.equals(t.getText().toString()) && state != null) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
                if (holder instanceof jp.ixsavel.view.timeline.PostViewHolder && ((jp.ixsavel.view.timeline.PostViewHolder) holder).isSendError()) return state;
            }
        }
        return null;
    }

    /** Taps the failed post's mark and picks an entry of its menu (0 delete, 1 resend). */
    private static void pick(View state, int entry) {
        state.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView menu = findList(dialog.getWindow().getDecorView());
        assertNotNull(menu);
        shadowOf(menu).performItemClick(entry);
        TestServer.idleFor(100);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
