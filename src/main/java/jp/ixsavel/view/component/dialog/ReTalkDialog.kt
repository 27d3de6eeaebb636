/*
 * Shows a bottom-sheet dialog in which the user picks one of their member talks and re-posts a
 * post into it. The Builder creates the dialog, fills in the post preview through from and build,
 * attaches a ReTalkView listener, and then shows it. On first creation the presenter is asked for
 * the talk list, and the result comes back through onLoadMemberTalkList. That callback preselects
 * the last saved target and hands the list to the adapter. Tapping a list row changes the
 * selection, and the retalk button reports the choice through the listener, the event bus, or both
 * before closing.
 */
package jp.ixsavel.view.component.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import jp.ixsavel.R
import jp.ixsavel.adapter.ReTalkDialogListAdapter
import jp.ixsavel.dao.NGGPost
import jp.ixsavel.dao.NGGTalk
import jp.ixsavel.data.model.post.BasePostBody
import jp.ixsavel.data.model.post.MoviePostBody
import jp.ixsavel.data.model.post.NewsPostBody
import jp.ixsavel.data.model.post.PhotoPostBody
import jp.ixsavel.data.model.post.PostBodyType
import jp.ixsavel.data.model.post.TextPostBody
import jp.ixsavel.presenters.ReTalkDialogPresenter
import jp.ixsavel.presenters.views.IReTalkDialogView
import jp.ixsavel.presenters.views.ReTalkView
import jp.ixsavel.reset.model.event.ReTalkFromDialogEvent
import jp.ixsavel.reset.provider.eventbus.BusProvider
import jp.ixsavel.utils.TalkUtil
import jp.ixsavel.view.component.DividerDecoration

/**
 * 再Talkダイアログ
 */
class ReTalkDialog(context: Context) : Dialog(context, R.style.BottomSheetDialogTheme), IReTalkDialogView {

    /**
     * Created in init only after setContentView and initRecyclerView. It is resumed when the
     * dialog attaches to the window and paused in dismiss.
     */
    private val mPresenter: ReTalkDialogPresenter
    private var mAdapter: ReTalkDialogListAdapter? = null
    private var mSelectedTalk: NGGTalk? = null
    private var mPost: NGGPost? = null
    private var mTalkCode: String? = null
    private var mPostId: Long? = null
    private var mReTalkView: ReTalkView? = null
    /**
     * Chooses which NGGPost fields setPostView reads: newsTitle and newsImage when true, postText
     * and thumbnail when false.
     */
    private var mFromNews = false

    /**
     * setContentView must run before initRecyclerView and every findViewById below, or the views
     * would not exist yet. The window is made full width and pinned to the bottom edge.
     */
    init {
        setCanceledOnTouchOutside(true)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        window!!.setGravity(Gravity.BOTTOM)
        setContentView(R.layout.dialog_retalk)
        initRecyclerView()
        mPresenter = ReTalkDialogPresenter(context, this)

        findViewById<View>(R.id.retalk_cancel_button).setOnClickListener {
            dismiss()
        }

        // There are two independent paths, and both can fire on one tap. The listener path needs
        // mReTalkView and mPost, and it is the only path that saves the chosen talkId as the
        // future default. The bus path needs a non-empty mTalkCode and an mPostId. Without a
        // selected talk neither path runs, but the dialog still closes.
        findViewById<View>(R.id.retalk_button).setOnClickListener {
            if (mReTalkView != null && mPost != null && mSelectedTalk != null) {
                mReTalkView!!.tapReTalk(mSelectedTalk, mPost)
                TalkUtil.saveReTalkTarget(this@ReTalkDialog.context, mSelectedTalk!!.talkId)
            }
            if (!TextUtils.isEmpty(mTalkCode) && mPostId != null && mSelectedTalk != null) {
                val event = ReTalkFromDialogEvent(mSelectedTalk!!.talkCode,
                        mSelectedTalk!!.name, mTalkCode, mPostId)
                BusProvider.getInstance().post(event)
            }
            dismiss()
        }

        findViewById<View>(R.id.current_selected_talk_layout).setOnClickListener {
            toggleTalkList()
        }
    }

    /**
     * The layout's selected flag records which way the content last moved. When the flag is false,
     * the content slides from 0 down to dp256; when it is true, it slides from dp256 back to 0.
     * The flag is then flipped, so taps alternate between the two directions.
     */
    private fun toggleTalkList() {
        val toggleButtonLayout = findViewById(R.id.current_selected_talk_layout) as LinearLayout
        val translation = context.resources.getDimension(R.dimen.dp256)
        val targetView = findViewById<View>(R.id.retalk_dialog_content)

        val set = AnimatorSet()
        val contentAnim = ObjectAnimator.ofFloat(targetView, View.TRANSLATION_Y,
                if (toggleButtonLayout.isSelected) 0f else translation,
                if (!toggleButtonLayout.isSelected) 0f else translation)
                .setDuration(context.resources.getInteger(R.integer.anim_normal).toLong())

        val buttonView = findViewById(R.id.dialog_toggle_button) as ImageView
        val buttonAnim = ObjectAnimator.ofFloat(buttonView, View.ROTATION,
                if (toggleButtonLayout.isSelected) 180f else 0f,
                if (toggleButtonLayout.isSelected) 0f else 180f)
                .setDuration(context.resources.getInteger(R.integer.anim_normal).toLong())

        set.play(contentAnim).with(buttonAnim)
        set.start()

        toggleButtonLayout.isSelected = !toggleButtonLayout.isSelected
        buttonView.rotation = if (!toggleButtonLayout.isSelected) 180f else 0f
    }

    /**
     * setPostView reads mFromNews, so it has to be assigned before that call.
     */
    private fun setPost(post: NGGPost, fromNews: Boolean) {
        mPost = post
        mFromNews = fromNews
        setPostView(post)
    }

    override fun show() {
        showPostLayout()   // POST部は毎回アニメーションする
        super.show()
    }

    private fun showPostLayout() {
        val animation = AnimationUtils.loadAnimation(context, R.anim.bottom_sheet_show)
        findViewById<View>(R.id.retalk_post_layout).startAnimation(animation)
    }

    /**
     * Handler() posts to the calling thread's looper. Because dismiss calls this before
     * super.dismiss, the dismiss animation starts about 200 ms after the dialog has begun closing.
     */
    private fun hidePostLayout() {
        Handler().postDelayed({
            val animation = AnimationUtils.loadAnimation(context, R.anim.bottom_sheet_dismiss)
            findViewById<View>(R.id.retalk_post_layout).startAnimation(animation)
        }, 200)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        mPresenter.onResume()
    }

    /**
     * onCreate runs once, on the first show, so the talk list is requested only once per dialog
     * instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPresenter.loadMemberTalkList()
    }

    private fun setReTalkView(reTalkView: ReTalkView?) {
        mReTalkView = reTalkView
    }

    /**
     * Both this method and setPost write post_text and post_media, so whichever one runs later
     * decides what the preview shows.
     */
    private fun setCode(talkCode: String, postId: Long?, postBodyList: List<BasePostBody>) {
        mTalkCode = talkCode
        mPostId = postId
        setBody(postBodyList)
    }

    /**
     * Bodies are applied in list order, and a later body of the same kind overwrites an earlier
     * one. For example, [TEXT, PHOTO] sets the text and then shows the photo thumbnail. A TEXT
     * body never changes the media view's visibility, and body types other than the four listed
     * are ignored.
     */
    private fun setBody(postBodyList: List<BasePostBody>?) {

        if (postBodyList == null) {
            return
        }

        // Fescoメインビジュアル設定
        val postMedia = findViewById(R.id.post_media) as SimpleDraweeView
        for (postBody in postBodyList) {
            if (PostBodyType.getBodyType(postBody.bodyType) == PostBodyType.TEXT) {

                val postText = findViewById(R.id.post_text) as TextView
                val body = postBody as TextPostBody
                postText.text = body.text

            } else if (PostBodyType.getBodyType(postBody.bodyType) == PostBodyType.PHOTO) {

                val photo = postBody as PhotoPostBody
                postMedia.setImageURI(Uri.parse(photo.thumbnail))
                postMedia.visibility = View.VISIBLE

            } else if (PostBodyType.getBodyType(postBody.bodyType) == PostBodyType.MOVIE) {

                val movie = postBody as MoviePostBody
                postMedia.setImageURI(Uri.parse(movie.thumbnailUrl))
                postMedia.visibility = View.VISIBLE

            } else if (PostBodyType.getBodyType(postBody.bodyType) == PostBodyType.NEWS) {

                val news = postBody as NewsPostBody
                postMedia.setImageURI(Uri.parse(news.image))
                postMedia.visibility = View.VISIBLE

            }
        }
    }

    private fun initRecyclerView() {
        val recyclerView = findViewById(R.id.member_talk_list) as RecyclerView

        val llm = LinearLayoutManager(context)
        llm.setSmoothScrollbarEnabled(true)
        recyclerView.layoutManager = llm
        recyclerView.addItemDecoration(DividerDecoration(context, false))

        // The adapter is given the saved target id read at construction time, and any row tap is
        // routed into setSelectedTalk.
        mAdapter = ReTalkDialogListAdapter(TalkUtil.loadReTalkTarget(context))
        mAdapter!!.setOnClickListener { talk ->
            setSelectedTalk(talk)
        }
        recyclerView.adapter = mAdapter
    }

    /**
     * Empty text becomes "". If the chosen image field is empty, the method returns before
     * touching post_media, so the media view keeps its earlier visibility.
     */
    private fun setPostView(post: NGGPost?) {
        if (post == null) {
            return
        }

        val postText = findViewById(R.id.post_text) as TextView
        val postMedia = findViewById(R.id.post_media) as SimpleDraweeView

        if (mFromNews) {
            postText.text = if (TextUtils.isEmpty(post.newsTitle)) "" else post.newsTitle
        } else {
            postText.text = if (TextUtils.isEmpty(post.postText)) "" else post.postText
        }

        if (!mFromNews && TextUtils.isEmpty(post.thumbnail)
                || mFromNews && TextUtils.isEmpty(post.newsImage)) {
            return
        }

        val url = if (mFromNews) post.newsImage else post.thumbnail
        if (url != null) {
            postMedia.setImageURI(Uri.parse(url))
        }
        postMedia.visibility = View.VISIBLE
    }

    /**
     * A null talk leaves the current selection unchanged. If the new talk has no thumbnail, the
     * previous talk's image stays in place, while the title is always replaced.
     */
    private fun setSelectedTalk(talk: NGGTalk?) {
        if (talk == null) {
            return
        }

        mSelectedTalk = talk

        if (talk.thumbnail != null) {
            val talkThumbnail = findViewById(R.id.retalk_target_talk_thumbnail) as SimpleDraweeView
            talkThumbnail.setImageURI(Uri.parse(talk.thumbnail))
        }

        val talkTitle = findViewById(R.id.retalk_target_talk_title) as TextView
        talkTitle.text = talk.name
    }

    /**
     * The presenter is paused first, then the hide animation is scheduled, and only then is the
     * dialog itself dismissed.
     */
    override fun dismiss() {
        mPresenter.onPause()
        hidePostLayout()

        super.dismiss()
    }

    /**
     * This method reorders the list it is given. With [A, B, C] and a saved id matching B, B is
     * selected and the list becomes [B, A, C]. If the saved id matches no talk, nothing is
     * selected. If no id is saved, the first talk is selected. A null or empty list leaves the
     * adapter untouched.
     */
    override fun onLoadMemberTalkList(talkList: MutableList<NGGTalk>?) {
        if (mAdapter == null) {
            return
        }

        if (talkList != null && talkList.size > 0) {
            val lastTalkId = TalkUtil.loadReTalkTarget(context)
            if (!TextUtils.isEmpty(lastTalkId)) {
                val lastTalk: NGGTalk? = talkList.firstOrNull { it.talkId != null && lastTalkId == it.talkId }
                if (lastTalk != null) {
                    setSelectedTalk(lastTalk)
                    talkList.remove(lastTalk)
                    talkList.add(0, lastTalk)
                }
            } else {
                setSelectedTalk(talkList[0])
            }
            mAdapter!!.setTalkList(talkList)
        }
    }

    /**
     * The constructor builds the dialog immediately, so init has already run before any setter is
     * called. Each setter returns the Builder for chaining, and build does not show the dialog;
     * only show does.
     */
    class Builder(context: Context) {
        private val mReTalkDialog = ReTalkDialog(context)

        fun from(post: NGGPost, fromNews: Boolean): Builder {
            mReTalkDialog.setPost(post, fromNews)
            return this
        }

        fun setListener(retalkView: ReTalkView): Builder {
            mReTalkDialog.setReTalkView(retalkView)
            return this
        }

        fun build(talkCode: String, postId: Long?, bodyList: List<BasePostBody>): Builder {
            mReTalkDialog.setCode(talkCode, postId, bodyList)
            return this
        }

        fun show() {
            mReTalkDialog.show()
        }
    }
}
