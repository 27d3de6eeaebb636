/*
 * Bridges the talk screens to the talk REST client, the WebSocket notice streams and the local
 * greenDAO cache. Most server calls follow one shape: setToken() prepares the client, the
 * TalkApiClient call runs on the IO scheduler, failures pass through ApiErrorCheckFunction and the
 * unauthorized retry function, the response DTOs are written into the cache on the IO thread, and
 * the cached entities are delivered on the Android main thread. Other methods read the cache
 * directly, merge cached comments with server pages, attach Twitter data to posts, build share
 * intents, and read or update per-talk UI settings.
 */
package jp.ixsavel.reset.model.net.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.growthpush.GrowthPush;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGTalkDao;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.api.TalkUiSettingApi;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.CustomBackground;
import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldTalkPost;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.http.okhttp.OkHttpGetRequest;
import jp.ixsavel.http.okhttp.OkHttpUtil;
import jp.ixsavel.http.okhttp.OkHttpWrapper;
import jp.ixsavel.manager.TweetCacheManager;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.model.api.TalkDto;
import jp.ixsavel.model.request.TalkCustomBackground;
import jp.ixsavel.model.request.TalkCustomBackgroundUpdate;
import jp.ixsavel.model.request.TalkCustomUiSettingUpdate;
import jp.ixsavel.model.response.CommentListResponse;
import jp.ixsavel.model.response.HttpResponseDto;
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
import jp.ixsavel.model.response.search.TalkPostSearchResponse;
import jp.ixsavel.model.response.search.TalkSearchResponse;
import jp.ixsavel.model.view.search.SearchPostResult;
import jp.ixsavel.model.view.search.SearchTalkResult;
import jp.ixsavel.reset.model.entities.cache.NGGCommentHandle;
import jp.ixsavel.reset.model.entities.cache.NGGPostHandle;
import jp.ixsavel.reset.model.entities.cache.NGGTalkHandle;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.entities.view.PostCommentListInfo;
import jp.ixsavel.reset.model.net.api.utils.ModelUtil;
import jp.ixsavel.rx.functions.ApiErrorCheckFunction;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.CacheUtil;
import jp.ixsavel.utils.FrescoUtil;
import jp.ixsavel.utils.GapVersionUtil;
import jp.ixsavel.utils.JsonUtil;
import jp.ixsavel.utils.ShareUtil;
import jp.ixsavel.utils.UserUtil;

import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Every Rx method here returns a cold Observable, so nothing reaches the network or database until
 * a caller subscribes. Cache writes go through mDatabaseManager, which is inherited along with
 * mContext and the token helpers.
 */
public class TalkModelHandler extends BaseModelHandler{

	/**
	 * Typed view of the same client the base class holds, so talk-specific endpoints can be called
	 * without casting each time.
	 */
	protected TalkApiClient mTalkApiClient;
	
	public TalkModelHandler(@Nonnull Context context) {
		super(context, new TalkApiClient(context));
		// The cast holds because the client passed to super on the previous line is the one
		// getApiClient returns.
		mTalkApiClient = (TalkApiClient) getApiClient();
		mContext = context;
	}

	/**
	 * Lets a caller supply a prepared client, for example a preconfigured or test instance, in
	 * place of a new one built from the context.
	 */
	public TalkModelHandler(@Nonnull Context context, @Nonnull TalkApiClient apiClient) {
		super(context, apiClient);
		mTalkApiClient = apiClient;
		mContext = context;
	}

	/*** WebSocket通知の取得 ***/
	public Observable<Void> getWebSocketNoticeObservableWithoutInfo(){
		return getWebSocketModelHandler().getWebSocketNoticeObservableWithoutInfo();
	}

	/*** 新着投稿の取得 ***/
	public Observable<NGGPost> getPostNoticeObservable(String talkId) {
		// The notice stream emits one post at a time, but getTweets works on lists, so each post
		// is wrapped in a singleton list and unwrapped again after the tweet data is attached.
		return getWebSocketModelHandler().getPostNoticeObservable(talkId)
				.flatMap(new Func1<NGGPost, Observable<List<NGGPost>>>() {
					@Override
					public Observable<List<NGGPost>> call(NGGPost ggPost) {
						// 各種、外部サービスデータを補完する
						return getTweets(Collections.singletonList(ggPost));
					}
				}).flatMap(new Func1<List<NGGPost>, Observable<NGGPost>>() {
					@Override
					public Observable<NGGPost> call(List<NGGPost> nggPosts) {
						// Emits null rather than skipping the notice when the list comes back null
						// or empty, so subscribers must handle a null post.
						if (nggPosts == null || nggPosts.size() <= 0)
							return Observable.just(null);
						return Observable.just(nggPosts.get(0));
					}
				});

	}

	/*** トーク情報編集の取得 ***/
	public Observable<NGGTalk> getTalkEditNoticeObservable(String talkId) {
		return getWebSocketModelHandler().getTalkEditNoticeObservable(talkId);
	}

	/*** トーク登録の取得 ***/
	public Observable<NGGTalk> getTalkRegisterNoticeObservable(String talkId) {
		return getWebSocketModelHandler().getTalkRegisterNoticeObservable(talkId);
	}

	/*** トークユーザ追加の取得 ***/
	public Observable<NGGTalk> getTalkMemberAddNoticeObservable(String talkId) {
		return getWebSocketModelHandler().getTalkMemberAddNoticeObservable(talkId);
	}

	/*** トークユーザ退会の取得 ***/
	public Observable<NGGTalk> getTalkMemberExitNoticeObservable(String talkId) {
		return getWebSocketModelHandler().getTalkMemberExitNoticeObservable(talkId);
	}

	/*** トーク一覧取得 ***/
	public Observable<List<NGGTalk>> getMyTalkDataList() {
		// Reads the home list synchronously inside the subscribe call, so both the database query
		// and the sort run on the IO scheduler.
		return Observable.create(
				new Observable.OnSubscribe<List<NGGTalk>>() {
					@Override
					public void call(Subscriber<? super List<NGGTalk>> subscriber) {
						try {
							List<NGGTalk> ggTalkList = getHomeTalkList();
							subscriber.onNext(ggTalkList);
						} catch (Exception e) {
							subscriber.onError(e);
						}
					}
				}
		).subscribeOn(IOScheduler.getScheduler()).observeOn(AndroidSchedulers.mainThread());
	}

	/*** キャッシュからのメンバー参加中トーク取得 ***/
	public Observable<List<NGGTalk>> getMemberTalkList() {
		return Observable.create(
				new Observable.OnSubscribe<List<NGGTalk>>() {
					@Override
					public void call(Subscriber<? super List<NGGTalk>> subscriber) {
						try {
							List<NGGTalk> ggTalkList = CacheUtil.getMyMemberTalkList(mDatabaseManager);
							// Sorts newest first by each talk's max time: rhs is compared to lhs,
							// so times 100 and 200 put the talk with 200 first.
							Collections.sort(ggTalkList, new Comparator<NGGTalk>() {
								@Override
								public int compare(NGGTalk lhs, NGGTalk rhs) {
									Long lhsUpdate = lhs.getMaxTime().getTime();
									Long rhsUpdate = rhs.getMaxTime().getTime();
									return rhsUpdate.compareTo(lhsUpdate);
								}
							});
							subscriber.onNext(ggTalkList);
						} catch (Exception e) {
							subscriber.onError(e);
						}
					}
				}
		).subscribeOn(IOScheduler.getScheduler()).observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク既読 ***/
	public Observable<Void> requestMarkAsReadTalk(final String talkId) {
		return Observable.create(
				new Observable.OnSubscribe<Void>() {
					@Override
					public void call(Subscriber<? super Void> subscriber) {
						// Works only on the local cache and sends nothing to the server; when the
						// talk is not cached it still emits null and completes.
						NGGTalk ggTalk = mDatabaseManager.getTalkByTalkId(talkId);
						if(ggTalk != null) {
							ggTalk.setIsUnread(false);
							ggTalk.safeUpdate();
						}
						subscriber.onNext(null);
						subscriber.onCompleted();
					}
				}
		).onErrorResumeNext(new Func1<Throwable, Observable<? extends Void>>() {
			@Override
			public Observable<? extends Void> call(Throwable throwable) {
				return null;
			}
		}).subscribeOn(IOScheduler.getScheduler()).observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク登録 ***/
	public Observable<NGGTalk> requestTalkRegister(final String userIds,
												   final String name, final String detail, @Nullable final Uri talkImage) {
		// setToken runs first so the client carries a current token before talkRegister is sent;
		// the retry function resubscribes this whole chain, so a retry runs setToken again too.
		return setToken().flatMap(new Func1<Void, Observable<TalkRegisterResponse>>() {
			@Override
			public Observable<TalkRegisterResponse> call(Void aVoid) {
				return mTalkApiClient.talkRegister(userIds,
						name, detail, talkImage);
			}
		}).subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkRegisterResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkRegisterResponse response) {
						// The server's talk DTO is stored in the cache and the stored entity is
						// returned; if the cache update yields nothing, the subscriber receives
						// null instead of an error.
						List<NGGTalk> ggTalks = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						return (ggTalks != null && ggTalks.size() > 0) ? ggTalks.get(0) : null;
					}
				}).observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク情報取得 ***/
	public Observable<List<NGGTalk>> requestTalkInfo(final String talkIds) {
		return setToken().flatMap(new Func1<Void, Observable<TalkInfoResponse>>() {
			@Override
			public Observable<TalkInfoResponse> call(Void aVoid) {
				return mTalkApiClient.talkInfo(talkIds);
			}
		})
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkInfoResponse, List<NGGTalk>>() {
					@Override
					public List<NGGTalk> call(TalkInfoResponse response) {
						// Users are written to the cache before the talks, and only the talk list
						// is returned to the caller.
						CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, response.users);
						return CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, response.talks);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク情報取得 ***/
	public Observable<NGGTalk> requestOneTalkInfo(final String talkId) {
		// Uses the same talkInfo endpoint as requestTalkInfo with one id and returns only the
		// first cached talk, or null when the response holds none.
		return setToken().flatMap(new Func1<Void, Observable<TalkInfoResponse>>() {
			@Override
			public Observable<TalkInfoResponse> call(Void aVoid) {
				return mTalkApiClient.talkInfo(talkId);
			}
		})
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkInfoResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkInfoResponse response) {
						CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, response.users);
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, response.talks);
						return (ggTalkList != null && ggTalkList.size() > 0) ? ggTalkList.get(0) : null;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク編集 ***/
	public Observable<NGGTalk> requestTalkEdit(@NonNull final String talkId,
											   @Nullable final String name, @Nullable final String detail,
											   @Nullable final Uri talkImage, final boolean isImageDelete) {
		// name, detail and talkImage are nullable and isImageDelete is passed separately, so the
		// client can tell a removed image apart from an unchanged one.
		return setToken().flatMap(new Func1<Void, Observable<TalkEditResponse>>() {
			@Override
			public Observable<TalkEditResponse> call(Void aVoid) {
				return mTalkApiClient.talkEdit(talkId,
						name, detail, talkImage, isImageDelete);
			}
		}).subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkEditResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkEditResponse response) {
						CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, response.users);
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						return (ggTalkList != null && ggTalkList.size() > 0) ? ggTalkList.get(0) : null;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク更新取り逃し取得 ***/
	public Observable<Void> requestTalkGap() {
		// The version is read when requestTalkGap() is called, not when it is subscribed, so each
		// recursive call picks up the version saved just before it.
		final long version = GapVersionUtil.loadTalkGapVersion(mContext);
		return setToken().flatMap(new Func1<Void, Observable<TalkGapResponse>>() {
			@Override
			public Observable<TalkGapResponse> call(Void aVoid) {
				return mTalkApiClient.talkGap(version);
			}
		})
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.flatMap(new Func1<TalkGapResponse, Observable<Void>>() {
					@Override
					public Observable<Void> call(TalkGapResponse talkGapResponse) {
						try {
							// A failed cache write is only logged, so the saved version still
							// advances and paging does not stop at a bad page.
							CacheUtil.updateCacheDataWithDtos(mDatabaseManager, talkGapResponse.talks, talkGapResponse.posts, talkGapResponse.users, talkGapResponse.comments);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Pages until the server stops returning a next value. For example, a
						// saved version of 100 might give next 150, which is saved and fetched
						// again; that page returns no next and version 180, so 180 is saved and
						// null is emitted once.
						if (talkGapResponse.paging.next != null) {
							GapVersionUtil.saveTalkGapVersion(mContext, talkGapResponse.paging.next);
							return requestTalkGap();
						} else {
							GapVersionUtil.saveTalkGapVersion(mContext, talkGapResponse.paging.version);
							return Observable.just(null);
						}
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーククローズ ***/
	public Observable<NGGTalk> requestTalkClose(@NonNull final String talkId) {
		// Closes the talk on the server and refreshes the cached talk from the returned DTO.
		return setToken().flatMap(new Func1<Void, Observable<TalkCloseResponse>>() {
			@Override
			public Observable<TalkCloseResponse> call(Void aVoid) {
				return mTalkApiClient.talkClose(talkId);
			}
		}).subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkCloseResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkCloseResponse response) {
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						return (ggTalkList != null && ggTalkList.size() > 0) ? ggTalkList.get(0) : null;
					}
				}).observeOn(AndroidSchedulers.mainThread());
	}

	/*** トークコメント通報 ***/
	public Observable<Void> requestTalkCommentReport(final String talkId,
													 final int commentId, final int reasonId) {
		// The report endpoint's body is discarded; the map turns success into a single null so
		// callers only see completion or an error.
		return setToken().flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
			@Override
			public Observable<HttpResponseDto> call(Void aVoid) {
				return mTalkApiClient.talkCommentReport(talkId, commentId, reasonId);
			}
		}).subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<HttpResponseDto, Void>() {
					@Override
					public Void call(HttpResponseDto httpResponseDto) {
						return null;
					}
				}).observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク投稿通報 ***/
	public Observable<Void> requestTalkPostReport(final String talkId,
												  final int postId, final int reasonId) {
		// Same shape as the comment report, keyed by post id instead of comment id.
		return setToken().flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
			@Override
			public Observable<HttpResponseDto> call(Void aVoid) {
				return mTalkApiClient.talkPostReport(talkId, postId, reasonId);
			}
		})
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<HttpResponseDto, Void>() {
					@Override
					public Void call(HttpResponseDto httpResponseDto) {
						return null;
					}
				}).observeOn(AndroidSchedulers.mainThread());
	}

	/*** トークオープン ***/
	public Observable<NGGTalk> requestTalkOpen(String talkId) {
		// Reopens the talk on the server and returns the refreshed cached talk, or null when the
		// cache update yields nothing.
		return setToken().flatMap(new Func1<Void, Observable<TalkOpenResponse>>() {
			@Override
			public Observable<TalkOpenResponse> call(Void aVoid) {
				return mTalkApiClient.talkOpen(talkId);
			}
		})
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkOpenResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkOpenResponse response) {
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						return (ggTalkList != null && ggTalkList.size() > 0) ? ggTalkList.get(0) : null;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク設定更新 ***/
	public Observable<NGGTalk> requestTalkSettingEdit(final String talkId,
													  final int notification) {
		// The notification value is sent unchanged; the talk returned by the server replaces the
		// cached copy.
		return setToken().flatMap(new Func1<Void, Observable<TalkSettingEditResponse>>() {
			@Override
			public Observable<TalkSettingEditResponse> call(Void aVoid) {
				return mTalkApiClient.talkSettingEdit(talkId, notification);
			} })
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkSettingEditResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkSettingEditResponse response) {
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						return (ggTalkList != null && ggTalkList.size() > 0) ? ggTalkList.get(0) : null;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トークシェアIDからのトーク情報取得 ***/
	public Observable<NGGTalk> requestTalkShareIdInfo(@NonNull final String shareId,
													  @Nullable final String postIds) {
		// postIds may be null; the talk in the response is cached and returned as the result for
		// the share id.
		return setToken().flatMap(new Func1<Void, Observable<TalkShareIdInfoResponse>>() {
			@Override
			public Observable<TalkShareIdInfoResponse> call(Void aVoid) {
				return mTalkApiClient.talkShareIdInfo(shareId, postIds);
			} })
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkShareIdInfoResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkShareIdInfoResponse response) {
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						return (ggTalkList != null && ggTalkList.size() > 0) ? ggTalkList.get(0) : null;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** TALK検索 ***/
	public Observable<SearchTalkResult> requestTalkSearch(final String query,
														  @Nullable final Integer offset, @Nullable final Integer limit,
														  @Nullable final Integer sort) {
		// offset, limit and sort are all nullable and passed as-is to the client.
		return setToken().flatMap(new Func1<Void, Observable<TalkSearchResponse>>() {
			@Override
			public Observable<TalkSearchResponse> call(Void aVoid) {
				return mTalkApiClient.talkSearch(query, offset, limit, sort);
			} })
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkSearchResponse, SearchTalkResult>() {
					@Override
					public SearchTalkResult call(TalkSearchResponse response) {
						// The hit count and next flag come from the response itself, while the
						// talks in the result are the cached entities, not the raw DTOs.
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, response.talks);
						return new SearchTalkResult(response.hitCount, response.next, ggTalkList);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トークメンバー追加 ***/
	public Observable<NGGTalk> requestTalkMemberAdd(final String talkId, final String userIds) {
		return setToken().flatMap(new Func1<Void, Observable<TalkMemberAddResponse>>() {
			@Override
			public Observable<TalkMemberAddResponse> call(Void aVoid) {
				return mTalkApiClient.talkMemberAdd(talkId, userIds);
			} })
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkMemberAddResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkMemberAddResponse response) {
						// After the talk is cached, a GrowthPush tag is set that depends on
						// whether the talk is official; the tag is skipped when the cache returned
						// no talk.
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						NGGTalk targetTalk = (ggTalkList != null && ggTalkList.size() > 0) ? ggTalkList.get(0) : null;
						if (targetTalk != null) {
							// GrowthPush 用データの処理
							GrowthPush.getInstance().setTag(!targetTalk.isOfficial() ? "talk_follow_general" : "talk_follow_official");
						}
						return targetTalk;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トークメンバー退会 ***/
	public Observable<NGGTalk> requestTalkMemberExit(final String talkId) {
		// Removes the current user from the talk on the server and caches the talk state the
		// server returns.
		return setToken().flatMap(new Func1<Void, Observable<TalkMemberExitResponse>>() {
			@Override
			public Observable<TalkMemberExitResponse> call(Void aVoid) {
				return mTalkApiClient.talkMemberExit(talkId);
			} })
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkMemberExitResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkMemberExitResponse response) {
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						return (ggTalkList != null && ggTalkList.size() > 0) ? ggTalkList.get(0) : null;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** 投稿アクションカウント取得 ***/
	public Observable<Pair<Integer, Map<Integer, NGGPost>>> requestPostActionCount(final String talkId,
																				   final String postIds) {
		// postIds is sent as one string, and the response carries watch counts for the listed
		// posts and for any retalk source posts.
		return setToken().flatMap(new Func1<Void, Observable<TalkWatchResponse>>() {
			@Override
			public Observable<TalkWatchResponse> call(Void aVoid) {
				return mTalkApiClient.postActionCount(talkId, postIds);
			} })
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkWatchResponse, Pair<Integer, Map<Integer, NGGPost>>>() {
					@Override
					public Pair<Integer, Map<Integer, NGGPost>> call(TalkWatchResponse response) {
						NGGPostHandle postHandle = new NGGPostHandle(mDatabaseManager);
						// Both post groups get their watch info stored, but only the main posts go
						// into the returned map; the pair's first value is the talk-wide watch
						// count.
						List<NGGPost> posts = postHandle.updateWatchInfoTx(response.posts);
						if (response.rtSourcePosts != null) {
							postHandle.updateWatchInfoTx(response.rtSourcePosts);
						}
						if(posts != null) {
							return Pair.create(response.totalWatchCount, ModelUtil.createPostMap(posts));
						} else {
							// A null post list still produces a pair with the total count and an
							// empty map, so callers never receive a null map.
							return Pair.create(response.totalWatchCount, Collections.<Integer, NGGPost>emptyMap());
						}
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トークフォロー ***/
	public Observable<NGGTalk> requestTalkFollow(final String talkId,
												 final String fromPageCategory, final String fromPageId,
												 final String fromPageModuleId) {
		return setToken().flatMap(new Func1<Void, Observable<TalkFollowResponse>>() {
			@Override
			public Observable<TalkFollowResponse> call(Void aVoid) {
				return mTalkApiClient.talkFollow(talkId, fromPageCategory, fromPageId, fromPageModuleId);
			} })
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkFollowResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkFollowResponse response) {
						// The response may carry the user's updated record; it is cached only when
						// present, before the talk is stored.
						if (response.user != null) {
							CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager,
									Collections.singletonList(response.user));
						}
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						return (ggTalkList != null && ggTalkList.size() > 0) ? ggTalkList.get(0) : null;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** 複数トークフォロー ***/
	public Observable<List<NGGTalk>> requestTalkFollows(final List<String> talkIds) {
		// Follows several talks in one request and returns every talk the cache update produced.
		return setToken().flatMap(new Func1<Void, Observable<TalkFollowsResponse>>() {
			@Override
			public Observable<TalkFollowsResponse> call(Void aVoid) {
				return mTalkApiClient.talkFollows(talkIds);
			} })
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkFollowsResponse, List<NGGTalk>>() {
					@Override
					public List<NGGTalk> call(TalkFollowsResponse response) {
						return CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, response.talks);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());

	}


	/*** トークフォロー解除 ***/
	public Observable<NGGTalk> requestTalkFollowRemove(final String talkId) {
		return setToken().flatMap(new Func1<Void, Observable<TalkFollowRemoveResponse>>() {
			@Override
			public Observable<TalkFollowRemoveResponse> call(Void aVoid) {
				return mTalkApiClient.talkFollowRemove(talkId);
			} })
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkFollowRemoveResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkFollowRemoveResponse response) {
						// Mirrors requestTalkFollow: an included user is cached first, then the
						// talk DTO.
						if (response.user != null) {
							CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager,
									Collections.singletonList(response.user));
						}
						List<NGGTalk> ggTalkList = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						return (ggTalkList != null && ggTalkList.size() > 0) ? ggTalkList.get(0) : null;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** ローカルDBからフォローしているトーク取得 ***/
	public List<NGGTalk> getFollowTalksForOwner(String userId) {
		// An empty or null user id returns a new empty list without touching the database; this
		// runs synchronously on the caller's thread.
		if (TextUtils.isEmpty(userId)) {
			return new ArrayList<>();
		}
		NGGTalkHandle handle = new NGGTalkHandle(mDatabaseManager);
		return handle.getFollowTalksForOwner(userId);
	}

	/*** トーク情報取得 ***/
	public Observable<NGGTalk> requestTalkMain(final String talkId) {
		// Unlike most requests here there is no observeOn(IO) before the map, so the cache write
		// runs on whatever thread the client's observable emits on.
		return setToken().flatMap(new Func1<Void, Observable<TalkMainResponse>>() {
			@Override
			public Observable<TalkMainResponse> call(Void aVoid) {
				return mTalkApiClient.talkMain(talkId);
			} })
				.subscribeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkMainResponse, NGGTalk>() {
					@Override
					public NGGTalk call(TalkMainResponse response) {
						List<NGGTalk> ggTalks = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
						return (ggTalks != null && ggTalks.size() > 0) ? ggTalks.get(0) : null;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** 複数トークフォロー解除 ***/
	public Observable<List<NGGTalk>> requestTalkFollowsRemove(final List<String> talkIds) {
		// Unfollows several talks at once; the returned list is whatever the cache update produced
		// from the response talks.
		return setToken().flatMap(new Func1<Void, Observable<TalkFollowsRemoveResponse>>() {
			@Override
			public Observable<TalkFollowsRemoveResponse> call(Void aVoid) {
				return mTalkApiClient.talkFollowsRemove(talkIds);
			} })
				.subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkFollowsRemoveResponse, List<NGGTalk>>() {
					@Override
					public List<NGGTalk> call(TalkFollowsRemoveResponse response) {
						return CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, response.talks);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク画像アップロード Pair<Original, Thumbnail>（Web Socket Method）***/
	public Observable<Pair<String, String>> requestTalkImageUpload(final Uri file) {
		// The result pair is (full image, thumbnail) as reported by the server; nothing is written
		// to the cache.
		return setToken().flatMap(new Func1<Void, Observable<TalkImageUploadResponse>>() {
			@Override
			public Observable<TalkImageUploadResponse> call(Void aVoid) {
				return mTalkApiClient.talkImageUpload(file);
			} })
				.subscribeOn(IOScheduler.getScheduler())
				.observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkImageUploadResponse, Pair<String, String>>() {
					@Override
					public Pair<String, String> call(TalkImageUploadResponse talkImageUploadResponse) {
						return Pair.create(talkImageUploadResponse.image, talkImageUploadResponse.thumbnail);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク画像アップロード Pair<Original, Thumbnail>（Web Socket起動前に使う）***/
	public Observable<Pair<String, String>> requestTalkImageUploadWithoutWebSocket(final Uri file) {
		// getToken emits the token string itself, which is set directly on the client before the
		// upload, in place of the setToken step the other requests use.
		return getToken().flatMap(new Func1<String, Observable<TalkImageUploadResponse>>() {
			@Override
			public Observable<TalkImageUploadResponse> call(String version4Token) {
				mTalkApiClient.setToken(version4Token);
				return mTalkApiClient.talkImageUpload(file);
			} })
				.subscribeOn(IOScheduler.getScheduler())
				.observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkImageUploadResponse, Pair<String, String>>() {
					@Override
					public Pair<String, String> call(TalkImageUploadResponse talkImageUploadResponse) {
						return Pair.create(talkImageUploadResponse.image, talkImageUploadResponse.thumbnail);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク投稿リスト取得 ***/
	public Observable<List<NGGPost>> requestTalkPostList(final String talkId,
														 final String ids) {
		// ids is passed through as a string, so a single post can be fetched by sending its id as
		// text, as getPostWithObservable does.
		return setToken().flatMap(new Func1<Void, Observable<TalkPostListResponse>>() {
			@Override
			public Observable<TalkPostListResponse> call(Void aVoid) {
				return mTalkApiClient.talkPostList(talkId, ids);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<TalkPostListResponse, List<NGGPost>>() {
			@Override
			public List<NGGPost> call(TalkPostListResponse response) {
				// Source talks, users and comments are cached before the posts, then the talk
				// itself; only the cached posts are returned.
				CacheUtil.updateCacheDataWithDtos(mDatabaseManager, response.sourceTalks, null, response.users, response.comments);
				CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
				
				return CacheUtil.updatePostCacheDataWithDtos(mDatabaseManager, response.posts);
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}
	
	/*** トークコメントの投稿 ***/
	public Observable<NGGComment> requestTalkComment(final String talkId, final String body, final boolean tweet) {
		return setToken().flatMap(new Func1<Void, Observable<TalkCommentResponse>>() {
			@Override
			public Observable<TalkCommentResponse> call(Void aVoid) {
				// tweet is passed to the client with the body; the single returned comment is
				// cached and returned, or null when the cache yields none.
				return mTalkApiClient.talkComment(talkId, body, tweet);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<TalkCommentResponse, NGGComment>() {
			@Override
			public NGGComment call(TalkCommentResponse response) {
				List<NGGComment> ggCommentList = CacheUtil.updateCommentCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.comment));
				return (ggCommentList != null && ggCommentList.size() > 0) ? ggCommentList.get(0) : null;
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}
	
	/*** トーク投稿へのコメント ***/
	public Observable<CommentInfo> requestTalkPostComment(final String talkId, final long postId, final List<BodyDto.BaseBodyType> body, @Nullable final NGGComment dummyComment) {
		return setToken().flatMap(new Func1<Void, Observable<TalkCommentResponse>>() {
			@Override
			public Observable<TalkCommentResponse> call(Void aVoid) {
				// The body list is converted to JSON inside the flatMap, so the conversion runs
				// again on each subscription or retry.
				String jsonList = JsonUtil.bodyListToString(body);
				return mTalkApiClient.talkPostComment(talkId, postId, jsonList);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<TalkCommentResponse, CommentInfo>() {
			@Override
			public CommentInfo call(TalkCommentResponse response) {
				List<NGGComment> ggCommentList = CacheUtil.updateCommentCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.comment));
				NGGComment ggComment = (ggCommentList != null && ggCommentList.size() > 0) ? ggCommentList.get(0) : null;
				// The placeholder comment passed in is deleted only after the server's comment was
				// cached; when caching yields nothing it is kept and null is returned.
				if (ggComment != null) {
					if (dummyComment != null) dummyComment.delete();
					return CommentInfo.convertCacheToCommentInfo(ggComment);
				}
				return null;
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}
	
	/*** トークコメント取得 ***/
	public Observable<List<CommentInfo>> requestTalkCommentLatest(String talkId, @Nullable Integer cursor) {
		// Asks for the newest comments by sending a null cursor with direction "next".
		return requestTalkCommentList(talkId, null, "next", cursor);
	}
	
	/**
	 * next and prev differ only in the direction string passed to requestTalkCommentList.
	 */
	public Observable<List<CommentInfo>> requestNextTalkComment(String talkId, @Nullable Integer cursor, @Nullable Integer limit) {
		return requestTalkCommentList(talkId, cursor, "next", limit);
	}
	
	public Observable<List<CommentInfo>> requestPreviousTalkComment(String talkId, @Nullable Integer cursor, @Nullable Integer limit) {
		return requestTalkCommentList(talkId, cursor, "prev", limit);
	}
	
	public Observable<List<CommentInfo>> requestTalkCommentList(final String talkId, @Nullable final Integer cursor, @Nullable final String dir, @Nullable final Integer limit) {
		// The login user id is read once when the Observable is built and reused inside the map
		// for the cached comment queries.
		final String loginUserId = UserUtil.loadLoginUserId(mContext);
		return setToken().flatMap(new Func1<Void, Observable<CommentListResponse>>() {
			@Override
			public Observable<CommentListResponse> call(Void aVoid) {
				return mTalkApiClient.talkCommentList(talkId, cursor, dir, limit);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<CommentListResponse, List<CommentInfo>>() {
			@Override
			public List<CommentInfo> call(CommentListResponse response) {
				List<NGGPost> ggPostList = null;
				// Posts referenced by comments are cached together with their users and quoted
				// comments first, so the cached posts can be handed to the comment conversion
				// below.
				if (response.posts != null) {
					List<OldUser> users = new ArrayList<>();
					if (response.postUsers != null && response.postUsers.size() > 0) users.addAll(response.postUsers);
					if (response.quoteCommentUsers != null && response.quoteCommentUsers.size() > 0) users.addAll(response.quoteCommentUsers);
					CacheUtil.updateCacheDataWithDtos(mDatabaseManager, null, null, users, response.quoteComments);
					ggPostList = CacheUtil.updatePostCacheDataWithDtos(mDatabaseManager, response.posts);
				}
				// Comment authors, reply targets and post-comment authors are merged into one user
				// list, and plain and post comments into one comment list, before conversion.
				List<OldUser> users = new ArrayList<>();
				if (response.commentUsers != null && response.commentUsers.size() > 0) users.addAll(response.commentUsers);
				if (response.replayToUsers != null && response.replayToUsers.size() > 0) users.addAll(response.replayToUsers);
				if (response.postCommentUsers != null && response.postCommentUsers.size() > 0) users.addAll(response.postCommentUsers);
				
				List<OldComment> comments = new ArrayList<>();
				if (response.comments != null && response.comments.size() > 0) comments.addAll(response.comments);
				if (response.postComments != null && response.postComments.size() > 0) comments.addAll(response.postComments);
				List<CommentInfo> commentInfoList = ModelUtil.convertDtoToCommentInfo(comments, users, ggPostList);
				
				NGGCommentHandle commentHandle = new NGGCommentHandle(mDatabaseManager);
				// The last converted comment's id bounds the cache query, and cached comments are
				// merged in through a TreeSet, which orders by CommentInfo's natural ordering and
				// drops any entry that compares equal to one already present.
				if (commentInfoList != null && commentInfoList.size() > 0) {
					CommentInfo underCommentInfo = commentInfoList.get(commentInfoList.size() - 1);
					List<NGGComment> ggCommentList = commentHandle.getTalkCommentList(talkId, loginUserId, underCommentInfo.commentId);
					TreeSet<CommentInfo> commentSet = new TreeSet<>(commentInfoList);
					if (ggCommentList != null) commentSet.addAll(ModelUtil.convertCacheToCommentInfo(ggCommentList));
					return new ArrayList<>(commentSet);
				}else{
					// With no comments from the server, the result falls back to every cached
					// comment for the talk, with no bound; an empty list is returned if even that
					// is null.
					List<NGGComment> ggCommentList = commentHandle.getTalkCommentList(talkId, loginUserId, null);
					if (ggCommentList != null) return ModelUtil.convertCacheToCommentInfo(ggCommentList);
				}
				return new ArrayList<>();
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}

	/*** トーク詳細コメント表示用の無限スクロール取得 ***/
	public Observable<PostCommentListInfo> requestLatestTalkPostCommentList(String talkId, Long postId, @Nullable Integer cursor) {
		return requestTalkPostCommentList(talkId, postId, null, "next", cursor);
	}

	public Observable<PostCommentListInfo> requestNextTalkPostCommentList(String talkId, Long postId, @Nullable Integer cursor, @Nullable Integer limit) {
		return requestTalkPostCommentList(talkId, postId, cursor, "next", limit);
	}

	public Observable<PostCommentListInfo> requestPreviousTalkPostCommentList(String talkId, Long postId, @Nullable Integer cursor, @Nullable Integer limit) {
		return requestTalkPostCommentList(talkId, postId, cursor, "prev", limit);
	}

	/**
	 * Same merge approach as requestTalkCommentList, but for one post's comments and in descending
	 * order, with the response's next and prev cursors kept in the result.
	 */
	public Observable<PostCommentListInfo> requestTalkPostCommentList(final String talkId, final Long postId, @Nullable final Integer cursor, @Nullable final String dir, @Nullable final Integer limit) {
		final String loginUserId = UserUtil.loadLoginUserId(mContext);
		return setToken().flatMap(new Func1<Void, Observable<TalkPostCommentListResponse>>() {
			@Override
			public Observable<TalkPostCommentListResponse> call(Void aVoid) {
				return mTalkApiClient.talkPostCommentList(talkId, postId, cursor, dir, limit);
			}
		}).subscribeOn(IOScheduler.getScheduler())
				.observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkPostCommentListResponse, PostCommentListInfo>() {
					@Override
					public PostCommentListInfo call(TalkPostCommentListResponse response) {
						List<NGGPost> ggPostList = null;
						// Only a single post comes back here, so the cache update is wrapped in a
						// singleton list.
						if (response.post != null) {
							ggPostList = CacheUtil.updatePostCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.post));
						}
						List<OldUser> users = new ArrayList<>();
						if (response.users != null && response.users.size() > 0) users.addAll(response.users);
						if (response.postCommentUsers != null && response.postCommentUsers.size() > 0) users.addAll(response.postCommentUsers);
						if (response.replayToUsers != null && response.replayToUsers.size() > 0) users.addAll(response.replayToUsers);

						List<OldComment> comments = new ArrayList<>();
						if (response.comments != null && response.comments.size() > 0) comments.addAll(response.comments);
						if (response.postComments != null && response.postComments.size() > 0) comments.addAll(response.postComments);

						List<CommentInfo> commentInfoList = ModelUtil.convertDtoToCommentInfo(comments, users, ggPostList, CommentInfo.SORT_TYPE_DESC);
						NGGCommentHandle commentHandle = new NGGCommentHandle(mDatabaseManager);
						if (commentInfoList.size() > 0) {
							CommentInfo underCommentInfo;
							boolean isLoadPrev = false;
							// For "next", the last comment in the descending list bounds the cache
							// query and the query loads earlier comments; for any other direction,
							// including null, the first comment is used and isLoadPrev stays
							// false.
							if(dir != null && dir.equals("next")) {
								underCommentInfo = commentInfoList.get(commentInfoList.size() - 1);
								isLoadPrev = true;
							}else{
								underCommentInfo = commentInfoList.get(0);
							}
							List<NGGComment> ggCommentList = commentHandle.getPostCommentList(talkId, loginUserId, postId, underCommentInfo.commentId, isLoadPrev);
							TreeSet<CommentInfo> commentSet = new TreeSet<>(commentInfoList);
							if (ggCommentList != null) commentSet.addAll(ModelUtil.convertCacheToCommentInfo(ggCommentList, CommentInfo.SORT_TYPE_DESC));
							return new PostCommentListInfo(new ArrayList<>(commentSet), response.next, response.prev);
						}else{
							// When the server returns no comments, the request's own cursor bounds
							// the cache query, which always loads earlier comments.
							List<NGGComment> ggCommentList = commentHandle.getPostCommentList(talkId, loginUserId, postId, cursor, true);
							if (ggCommentList != null) return new PostCommentListInfo(ModelUtil.convertCacheToCommentInfo(ggCommentList, CommentInfo.SORT_TYPE_DESC), response.next, response.prev);
						}

						// Reached only when the cache query returns null; the paging cursors from
						// the response are still passed back.
						return new PostCommentListInfo(Collections.EMPTY_LIST, response.next, response.prev);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}
	
	/*** トークコメント削除 ***/
	public Observable<NGGComment> requestTalkCommentDelete(final String talkId, final int commentId) {
		return setToken().flatMap(new Func1<Void, Observable<TalkCommentDeleteResponse>>() {
			@Override
			public Observable<TalkCommentDeleteResponse> call(Void aVoid) {
				// The response carries the comment's server state, which replaces the cached copy
				// and is returned.
				return mTalkApiClient.talkCommentDelete(talkId, commentId);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<TalkCommentDeleteResponse, NGGComment>() {
			@Override
			public NGGComment call(TalkCommentDeleteResponse response) {
				List<NGGComment> ggCommentList = CacheUtil.updateCommentCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.comment));
				return (ggCommentList != null && ggCommentList.size() > 0) ? ggCommentList.get(0) : null;
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}
	
	/*** トーク投稿削除***/
	public Observable<Void> requestTalkPostDelete(final String talkId, final int postId) {
		return setToken().flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
			@Override
			public Observable<HttpResponseDto> call(Void aVoid) {
				// The local post row is deleted only after the server call succeeds, so a failed
				// delete leaves the cache untouched.
				return mTalkApiClient.talkPostDelete(talkId, postId);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<HttpResponseDto, Void>() {
			@Override
			public Void call(HttpResponseDto response) {
				CacheUtil.deletePost(mDatabaseManager, talkId, postId);
				return null;
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}
	
	/*** トーク投稿（送信投稿）***/
	public Observable<NGGPost> requestTalkPost(final String talkId, final String clientId,
											   final int type, final List<BodyDto.BaseBodyType> body) {
		// Convenience overload that posts without an image.
		return requestTalkPost(talkId, clientId, type, body, null);
	}
	
	public Observable<NGGPost> requestTalkPost(final String talkId, final String clientId,
											   final int type, final List<BodyDto.BaseBodyType> body, final Uri image) {
		return setToken().flatMap(new Func1<Void, Observable<TalkPostResponse>>() {
			@Override
			public Observable<TalkPostResponse> call(Void aVoid) {
				return mTalkApiClient.talkPost(talkId, clientId, type, body, image);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<TalkPostResponse, NGGPost>() {
			@Override
			public NGGPost call(TalkPostResponse response) {
				// The source talk is optional, so talks stays null unless one came back; related
				// data is cached before the post itself.
				List<TalkDto> talks = null;
				if(response.sourceTalk != null) talks = Collections.singletonList(response.sourceTalk);
				CacheUtil.updateCacheDataWithDtos(mDatabaseManager, talks, response.sourcePosts, response.users, response.comments);
				// GrowthPush 用データの処理
				GrowthPush.getInstance().setTag("talk_send_post");
				List<NGGPost> ggPosts = CacheUtil.updatePostCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.post));
				return (ggPosts != null && ggPosts.size() > 0) ? ggPosts.get(0) : null;
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}
	
	/*** TALK投稿検索 ***/
	public Observable<SearchPostResult> talkPostSearch(final String keyword, final int offset, final int limit) {
		// All four post search variants send their keyword and offset and share
		// cacheSearchResponse for caching and pairing results; only this one takes a limit.
		return setToken().flatMap(new Func1<Void, Observable<TalkPostSearchResponse>>() {
			@Override
			public Observable<TalkPostSearchResponse> call(Void aVoid) {
				return mTalkApiClient.talkPostSearch(keyword, offset, limit);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<TalkPostSearchResponse, SearchPostResult>() {
			@Override
			public SearchPostResult call(TalkPostSearchResponse response) {
				return cacheSearchResponse(response);
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}
	
	/*** 画像のみTALK投稿検索 ***/
	public Observable<SearchPostResult> talkPostSearchImage(final String keyword, final int offset) {
		return setToken().flatMap(new Func1<Void, Observable<TalkPostSearchResponse>>() {
			@Override
			public Observable<TalkPostSearchResponse> call(Void aVoid) {
				return mTalkApiClient.talkPostSearchImage(keyword, offset);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<TalkPostSearchResponse, SearchPostResult>() {
			@Override
			public SearchPostResult call(TalkPostSearchResponse response) {
				return cacheSearchResponse(response);
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}
	
	/*** 動画のみTALK投稿検索 ***/
	public Observable<SearchPostResult> talkPostSearchMovie(final String keyword, final int offset) {
		return setToken().flatMap(new Func1<Void, Observable<TalkPostSearchResponse>>() {
			@Override
			public Observable<TalkPostSearchResponse> call(Void aVoid) {
				return mTalkApiClient.talkPostSearchMovie(keyword, offset);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<TalkPostSearchResponse, SearchPostResult>() {
			@Override
			public SearchPostResult call(TalkPostSearchResponse response) {
				return cacheSearchResponse(response);
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}

	/*** ニュース投稿検索 ***/
	public Observable<SearchPostResult> talkPostSearchNews(final String keyword, final int offset) {
		return setToken().flatMap(new Func1<Void, Observable<TalkPostSearchResponse>>() {
			@Override
			public Observable<TalkPostSearchResponse> call(Void aVoid) {
				return mTalkApiClient.talkPostSearchNews(keyword, offset);
			}
		}).subscribeOn(IOScheduler.getScheduler())
				.observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.map(new Func1<TalkPostSearchResponse, SearchPostResult>() {
					@Override
					public SearchPostResult call(TalkPostSearchResponse response) {
						return cacheSearchResponse(response);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	private SearchPostResult cacheSearchResponse(TalkPostSearchResponse response) {
		// A null response or null hit list returns zero hits, false for next, and an empty list
		// rather than null.
		if (response != null && response.talkPosts != null) {
			List<OldPost> ggPosts = new ArrayList<>();
			List<TalkDto> ggTalks = new ArrayList<>();
			List<OldUser> ggUsers = new ArrayList<>();
			List<OldComment> ggComments = new ArrayList<>();
			// highLightList gets exactly one entry per search hit that has a post. An empty string
			// is added when there is no text, so its indexes stay in step with those hits.
			List<String> highLightList = new ArrayList<>();

			for (OldTalkPost post : response.talkPosts) {
				if (post.post != null) ggPosts.add(post.post);
				if (post.talk != null) ggTalks.add(post.talk);
				if (post.users != null) ggUsers.addAll(post.users);
				if (post.comments != null) ggComments.addAll(post.comments);
				// Highlight markup from the server is turned into bold tags: a text like <span
				// class="hlword1">cat</span> food becomes <b>cat</b> food.
				if(post.post != null && !TextUtils.isEmpty(post.text)) {
					// ハイライト部分を太字に置き換える
					highLightList.add(post.text
							.replaceAll("<span class=\"hlword1\">", "<b>")
							.replaceAll("</span>", "</b>"));
				}else if (post.post != null) {
					highLightList.add("");
				}
			}
			// Talks, users and comments from every hit are cached before the posts so the stored
			// posts can resolve them.
			CacheUtil.updateCacheDataWithDtos(mDatabaseManager, ggTalks, null, ggUsers, ggComments);
			List<NGGPost> postList = CacheUtil.updatePostCacheDataWithDtos(mDatabaseManager, ggPosts);
			List<Pair<NGGPost, String>> postInfoList = new ArrayList<>();
			int index = 0;
			if(postList == null) postList = new ArrayList<>() ;
			// Posts are paired with highlights by position. This assumes
			// updatePostCacheDataWithDtos returns one post per hit that has a post, in hit order.
			// For example, hits [A, B] with texts ["x", ""] give (A, "x") and (B,
			// "").
			for (NGGPost ggPost : postList) {
				postInfoList.add(new Pair<>(ggPost, highLightList.get(index)));
				index ++;
			}
			return new SearchPostResult(response.hitCount, response.next, postInfoList);
		} else {
			return new SearchPostResult(0, false, new ArrayList<Pair<NGGPost, String>>());
		}
	}
	
	/*** リトーク詳細取得 ***/
	public Observable<Pair<List<NGGPost>, Integer>> requestTalkPostRetalkList(final String talkId,
																			  final int postId, final int cursor, final int limit) {
		// Returns the cached retalk posts paired with the server's next cursor; talks and users
		// are cached first.
		return setToken().flatMap(new Func1<Void, Observable<TalkPostRetalkListResponse>>() {
			@Override
			public Observable<TalkPostRetalkListResponse> call(Void aVoid) {
				return mTalkApiClient.talkPostRetalkList(talkId, postId, cursor, limit);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<TalkPostRetalkListResponse, Pair<List<NGGPost>, Integer>>() {
			@Override
			public Pair<List<NGGPost>, Integer> call(TalkPostRetalkListResponse response) {
				CacheUtil.updateCacheDataWithDtos(mDatabaseManager, response.talks, null, response.users, null);
				return new Pair<>(CacheUtil.updatePostCacheDataWithDtos(mDatabaseManager, response.posts), response.next);
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}

	/*** フリック画面の投稿情報の取得 ***/
	public Observable<List<Object>> requestTalkFlickImageList(final String talkId, @NonNull final Integer postId, final boolean isOld) {
		// Here the error check and retry are applied before the flatMap, so they wrap only the
		// setToken step; errors from talkImageList reach the subscriber directly.
		return setToken()
				.subscribeOn(IOScheduler.getScheduler())
				.observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.flatMap(new Func1<Void, Observable<TalkImageListResponse>>() {
					@Override
					public Observable<TalkImageListResponse> call(Void aVoid) {
						return mTalkApiClient.talkImageList(
                                talkId,
                                postId,
                                isOld,
                                ApplicationConst.LIST_LIMIT);
					}
				}).map(new Func1<TalkImageListResponse, List<Object>>() {
					@Override
					public List<Object> call(TalkImageListResponse response) {
						List<Object> resultList = new ArrayList<>();
						for (TalkImageListResponse.Image postImage : response.imagePosts) {
							// For older items, each image or video is inserted at the front,
							// reversing server order: [p1, p2, p3] becomes [p3, p2, p1]. Entries
							// that are neither image nor video are skipped.
							if(isOld) {
                                if (postImage.isImage()) {
                                    // 古いものは逆順に
                                    resultList.add(0, ModelUtil.createImage(postImage));
                                } else if (postImage.isVideo()) {
                                    resultList.add(0, ModelUtil.createVideo(postImage));
                                }
                            }else{
                                if (postImage.isImage()) {
                                    resultList.add(ModelUtil.createImage(postImage));
                                } else if (postImage.isVideo()) {
                                    resultList.add(ModelUtil.createVideo(postImage));
                                }
                            }
						}
						return resultList;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** メンバー表示用 ***/
	public Observable<List<NGGUser>> getTalkMemberListModel(final String talkId) {
		return Observable.create(new Observable.OnSubscribe<List<NGGUser>>() {
			@Override
			public void call(Subscriber<? super List<NGGUser>> subscriber) {
				try {
					// Read straight from the local cache on the IO scheduler; no server call is
					// made.
					NGGTalkHandle handle = new NGGTalkHandle(mDatabaseManager);
					List<NGGUser> talkMemberListModels = handle.getTalkMemberListModel(talkId);
					subscriber.onNext(talkMemberListModels);
					subscriber.onCompleted();
				} catch (Exception e) {
					subscriber.onError(e);
				}
			}
		}).subscribeOn(IOScheduler.getScheduler()).observeOn(AndroidSchedulers.mainThread());
	}

	/*** 画像一覧取得 ***/
	public Observable<List<Object>> requestTalkImageList(final String talkId, @NonNull final Integer postId) {
		// Same structure as requestTalkFlickImageList but always passes true for the older-items
		// flag and keeps server order.
		return setToken()
				.subscribeOn(IOScheduler.getScheduler())
				.observeOn(IOScheduler.getScheduler())
				.doOnError(new ApiErrorCheckFunction(mContext))
				.retryWhen(getUnAuthorizedRetryFunc())
				.flatMap(new Func1<Void, Observable<TalkImageListResponse>>() {
					@Override
					public Observable<TalkImageListResponse> call(Void aVoid) {
						return mTalkApiClient.talkImageList(
                                talkId,
                                postId,
                                true,
                                51);
					}
				}).map(new Func1<TalkImageListResponse, List<Object>>() {
					@Override
					public List<Object> call(TalkImageListResponse response) {
						List<Object> resultList = new ArrayList<>();
						for (TalkImageListResponse.Image postImage : response.imagePosts) {
                            if(postImage.isImage()) {
                                resultList.add(ModelUtil.createImage(postImage));
                            }else if(postImage.isVideo()){
                                resultList.add(ModelUtil.createVideo(postImage));
                            }
						}
						return resultList;
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/*** 投稿既読登録 ***/
	public Observable<Void> requestTalkPostRead(final String talkId, final int postId) {
		// Marks a post read on the server; the body is discarded and a single null is emitted on
		// success.
		return setToken().flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
			@Override
			public Observable<HttpResponseDto> call(Void aVoid) {
				return mTalkApiClient.talkPostRead(talkId, postId);
			}
		}).subscribeOn(IOScheduler.getScheduler())
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.map(new Func1<HttpResponseDto, Void>() {
			@Override
			public Void call(HttpResponseDto response) {
				return null;
			}
		})
		.observeOn(AndroidSchedulers.mainThread());
	}
	
	/*** 投稿ガイドリスト取得 ***/
	public Observable<TalkPostGuidesResponse> requestTalkPostGuide() {
		// No setToken step: the client's guide observable is used directly, with the error check
		// and retry added.
		return mTalkApiClient.getTalkPostGuides()
		.observeOn(IOScheduler.getScheduler())
		.doOnError(new ApiErrorCheckFunction(mContext))
		.retryWhen(getUnAuthorizedRetryFunc())
		.observeOn(AndroidSchedulers.mainThread());
	}

	/*** 1投稿取得 ***/
	public Observable<NGGPost> getPostWithObservable(final String talkId, final int postId) {
		return Observable.create(
				new Observable.OnSubscribe<NGGPost>() {
					@Override
					public void call(final Subscriber<? super NGGPost> subscriber) {
						// A cached post is emitted at once; otherwise the post is fetched from the
						// server by sending its id as text.
						final NGGPost post = mDatabaseManager.getPostByTalkIdAndPostId(talkId, postId);
						if (post != null) {
							subscriber.onNext(post);
							subscriber.onCompleted();
						}else{
							SimpleSubscription subscription = new SimpleSubscription();
							// DBに無いので取りに行く
							subscription.set(requestTalkPostList(talkId, "" + postId)
									.subscribe(new CrashlyticsObserver<List<NGGPost>>() {
										@Override
										public void onError(Throwable e) {
											super.onError(e);
											subscriber.onError(e);
										}

										@Override
										public void onNext(List<NGGPost> nggPosts) {
											super.onNext(nggPosts);
											// If the fetch returns no post, null is emitted and
											// the stream completes rather than erroring.
											NGGPost ggPost = (nggPosts != null && nggPosts.size() > 0) ? nggPosts.get(0) : null;
											subscriber.onNext(ggPost);
											subscriber.onCompleted();
										}
									}));

						}
					}
				}
		).subscribeOn(IOScheduler.getScheduler()).observeOn(AndroidSchedulers.mainThread());
	}

	/*** DBに保存済みのトークデータの取得 ***/
	public Observable<NGGTalk> getTalkWithObservable(final String talkId) {
		return Observable.create(
				new Observable.OnSubscribe<NGGTalk>() {
					@Override
					public void call(Subscriber<? super NGGTalk> subscriber) {
						// Emits whatever getTalk returns, including null when the talk is not
						// cached.
						NGGTalk ggTalk = getTalk(talkId);
						subscriber.onNext(ggTalk);
						subscriber.onCompleted();
					}
				}
		).subscribeOn(IOScheduler.getScheduler()).observeOn(AndroidSchedulers.mainThread());
	}

	/*** DtoからNGGTalkへの変換と保存 ***/
	public NGGTalk saveTalkDto(@Nonnull TalkDto talkDto) {
		// Runs synchronously on the caller's thread and returns null when the cache update yields
		// no talk.
		List<NGGTalk> ggTalks = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(talkDto));
		return (ggTalks != null && ggTalks.size() > 0) ? ggTalks.get(0) : null;
	}

	/**
	 * Synchronous like saveTalkDto, for a single user DTO.
	 */
	public NGGUser saveUserDto(@Nonnull OldUser user) {
		List<NGGUser> ggUsers = CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, Collections.singletonList(user));
		return (ggUsers != null && ggUsers.size() > 0) ? ggUsers.get(0) : null;
	}

	/*** ホームのトーク一覧（更新日時の新しい順）***/
	public List<NGGTalk> getHomeTalkList() {
		// Newest first by max time, the same order getMemberTalkList uses; this runs on the
		// caller's thread.
		List<NGGTalk> ggTalkList = CacheUtil.getHomeTalkList(mDatabaseManager);
		Collections.sort(ggTalkList, new Comparator<NGGTalk>() {
			@Override
			public int compare(NGGTalk lhs, NGGTalk rhs) {
				Long lhsUpdate = lhs.getMaxTime().getTime();
				Long rhsUpdate = rhs.getMaxTime().getTime();
				return rhsUpdate.compareTo(lhsUpdate);
			}
		});
		return ggTalkList;
	}
	
	/*** ID指定のホームトーク一覧***/
	public List<NGGTalk> getHomeTalkListByIdList(ArrayList<String> idList) {
		// No sorting is applied; the order is whatever CacheUtil.getHomeTalkList returns for the
		// ids.
		return CacheUtil.getHomeTalkList(mDatabaseManager, idList);
	}

	/*** 投稿のシェア ***/
	public void sendSharePostIntent(@NonNull final String talkId, final int postId) {
		Observable<NGGTalk> talkObservable = getTalkWithObservable(talkId);
		// A missing post raises IllegalStateException, which fails the zip so no intent is built.
		Observable<NGGPost> postObservable = Observable.create(
				new Observable.OnSubscribe<NGGPost>() {
					@Override
					public void call(Subscriber<? super NGGPost> subscriber) {
						NGGPost ggPost = getPost(talkId, postId);
						if (ggPost != null) {
							subscriber.onNext(ggPost);
							subscriber.onCompleted();
						} else {
							subscriber.onError(new IllegalStateException("no post."));
						}
					}
				}
		);

		Observable.zip(talkObservable, postObservable,
				new Func2<NGGTalk, NGGPost, Intent>() {
			@Override
			public Intent call(NGGTalk ggTalk, NGGPost ggPost) {
				int postType;
				String shareTitle;
				String shareUrl;
				postType = ggPost.getPostType();

				NGGPost tempPost = ggPost.getRootPost();
				// For type 5 with a root post that has its own talk, the root post's talk name and
				// share URL are used and the root post replaces ggPost for the rest of the method.
				if (postType == 5 && tempPost != null && tempPost.getPostTalk() != null) {
					// 引用の場合
					NGGTalk ggTalk_ = tempPost.getPostTalk();
					shareTitle = ggTalk_.getName();
					// The share URL is the talk's share URL plus a slash and the post id, so post
					// 42 gets the base URL followed by "/42".
					shareUrl = ggTalk_.getShareUrl() + "/"
							+ tempPost.getPostId();
					postType = tempPost.getPostType();
					ggPost = tempPost;
				} else {
					shareTitle = ggTalk.getName();
					shareUrl = ggTalk.getShareUrl() + "/"
							+ ggPost.getPostId();
				}

				ggPost.getBodyList();

				File shareImage = null;
				// Because the swap above happens first, the type check and thumbnail both refer to
				// the root post when one was chosen; the image is attached only if Fresco already
				// holds it.
				if (postType == 3 || postType == 7) {
					String thumbnail = ggPost.getThumbnail();
					if (!TextUtils.isEmpty(thumbnail)) {
						final Uri thumnailUri = Uri.parse(thumbnail);
						if (FrescoUtil.isImageDownloaded(thumnailUri)) {
							shareImage = FrescoUtil.getJPEGImageOnMemory(thumnailUri, mContext);
						}
					}
				}

				if (ggPost.isSharable()) {
					String shareText = ggPost.getPostText();
					// A deleted sender gives an empty name. When the post text is empty the talk
					// title is used as the heading, otherwise the sender's name.
					String sharePostSender = (ggPost.getPostSenderSafeWay() != null && ggPost.getPostSenderSafeWay().getName() != null) ?
							ggPost.getPostSenderSafeWay().getName() : "";  // ユーザー削除済みの場合
					return ShareUtil.createPostShareIntent(mContext,
							TextUtils.isEmpty(shareText) ? shareTitle : sharePostSender,
							shareText, shareUrl, shareImage != null ? shareImage.getAbsolutePath() : null);
				} else {
					return ShareUtil.createTalkShareIntent(mContext, shareTitle,
							shareUrl);
				}
			}
		}).subscribeOn(IOScheduler.getScheduler()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new CrashlyticsObserver<Intent>() {
					@Override
					public void onNext(Intent intent) {
						try {
							// NEW_TASK is required because mContext may not be an Activity; a
							// missing target app is logged rather than thrown.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						} catch (ActivityNotFoundException | NullPointerException e) {
							e.printStackTrace();
						}
					}
				});
	}

	public Observable<Bitmap> requestDownloadImage(@NonNull final String imageUrl) {
		return Observable.create(
				new Observable.OnSubscribe<Bitmap>() {
					@Override
					public void call(Subscriber<? super Bitmap> subscriber) {
						try {
							// Fetches the image with the shared OkHttp client on the IO scheduler;
							// a non-successful status becomes a connection error.
							OkHttpGetRequest request = new OkHttpGetRequest(
									OkHttpWrapper.getCommonOkHttpClient(),
									imageUrl, null);
							Response response = request.execute();
							try {
								if (response.isSuccessful()) {
									// BitmapFactory.decodeStream returns null for data it cannot
									// decode, so subscribers may receive a null bitmap.
									subscriber.onNext(BitmapFactory.decodeStream(response.body().byteStream()));
								} else {
									subscriber.onError(OkHttpUtil.convertToConnectionError(response));
								}
							} finally {
								// The response body is closed in a finally block whether or not
								// decoding succeeded.
								response.body().close();
							}
						} catch (IOException e) {
							e.printStackTrace();
							subscriber.onError(e);
						} finally {
                            subscriber.onCompleted();
                            subscriber.unsubscribe();
						}
					}
				}
		).subscribeOn(IOScheduler.getScheduler()).observeOn(AndroidSchedulers.mainThread());

	}

	/*** Web Socketを介さないトーク投稿 ***/
	public Observable<NGGPost> requestTalkPostWithoutWebSocket(final String talkId, final String clientId,
															   final int type, final List<BodyDto.BaseBodyType> body, final Uri image) {
		// トークンを先に発行しておく
		return getToken().flatMap(new Func1<String, Observable<NGGPost>>() {
			@Override
			public Observable<NGGPost> call(String version4Token) {
				// The token string emitted by getToken is not passed on; requestTalkPost still
				// runs its own setToken step.
				return requestTalkPost(talkId, clientId, type, body, image);
			}
		});
	}

	/**
	 * Attaches Twitter data to posts in place and emits the same list it was given; a null or
	 * empty list is returned unchanged.
	 */
	protected Observable<List<NGGPost>> getTweets(@Nullable final List<NGGPost> postList) {
		if(postList == null || postList.size() == 0) {
			return Observable.just(postList);
		}

		final Map<Long, LinkedList<NGGPost>> postMap = new HashMap<>();
		for (NGGPost ggPost : postList) {
			// For a retalk the root post receives the tweet; posts that are deleted, not from
			// Twitter, already have a tweet, or have an id of zero or less are skipped.
			NGGPost ggRootPost = ggPost.isRTPost() ? ggPost.getRootPost() : ggPost;
			if (ggRootPost == null)
				continue;
			if (ggRootPost.getDelete() != null && ggRootPost.getDelete())
				continue;
			if (!ggRootPost.isTwitterPost())
				continue;
			if (ggRootPost.getTweet() != null)
				continue;
			long tweetId = ggRootPost.getTweetId();
			if (tweetId <= 0)
				continue;
			TweetCacheManager tweetCacheManager = TweetCacheManager.getInstance();
			Tweet tweet = tweetCacheManager.getTweet(tweetId);
			// A cache hit is set at once. Misses are grouped by tweet id, so two posts that share
			// one tweet result in a single id in the batch request.
			if (tweet == null) {
				LinkedList<NGGPost> tweetPosts = postMap.get(tweetId);
				if (tweetPosts == null) {
					tweetPosts = new LinkedList<>();
					postMap.put(tweetId, tweetPosts);
				}
				tweetPosts.add(ggRootPost);
			} else {
				ggRootPost.setTweet(tweet);
			}
		}
		
		// When every tweet came from the cache, nothing needs loading and the list is emitted
		// without a network call.
		if (postMap.size() <= 0) {
			return Observable.just(postList);
		}
		
		return Observable.create(new Observable.OnSubscribe<List<NGGPost>>() {
			@Override
			public void call(final Subscriber<? super List<NGGPost>> subscriber) {
				TweetUtils.loadTweets(new ArrayList(postMap.keySet()), new Callback<List<Tweet>>() {
					@Override
					public void success(Result<List<Tweet>> result) {
						// Each loaded tweet is matched to its posts by id and added to the shared
						// tweet cache for later calls.
						if (result != null && result.data != null && result.data.size() > 0) {
							for (Tweet tweet : result.data) {
								LinkedList<NGGPost> linkedList = postMap.get(tweet.getId());
								if (linkedList != null) {
									for (NGGPost ggPost : linkedList) {
										ggPost.setTweet(tweet);
									}
								}
							}
							TweetCacheManager.getInstance().addTweets(result.data);
						}
						subscriber.onNext(postList);
						subscriber.onCompleted();
					}
					
					@Override
					public void failure(TwitterException exception) {
						exception.printStackTrace();
						subscriber.onNext(postList);
						subscriber.onCompleted();
					}
				});
			}
		});
	}

	/**
	 * These UI setting calls go through the Retrofit API interface instead of TalkApiClient and do
	 * not call setToken first.
	 */
	public Observable<CustomBackground> setTalkCustomBackground(String talkCode, String imageUrl) {
		return mRetrofit.create(TalkUiSettingApi.class)
				.setTalkCustomBackground(new TalkCustomBackground(imageUrl, talkCode))
				.subscribeOn(IOScheduler.getScheduler())
				.observeOn(IOScheduler.getScheduler())
				.flatMap(new Func1<ApiResponse<CustomBackground>, Observable<CustomBackground>>() {
					@Override
					public Observable<CustomBackground> call(ApiResponse<CustomBackground> response) {
						// A null response becomes a null item instead of an error; otherwise the
						// data field is emitted, which may itself be null.
						if (response != null) {
							return Observable.just(response.data);
						}
						return Observable.just(null);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Returns the raw API response with no unwrapping or cache update.
	 */
	public Observable<ApiResponse> deleteTalkCustomBackground(Long bgId) {
		return mRetrofit.create(TalkUiSettingApi.class)
				.deleteTalkCustomBackground(bgId)
				.subscribeOn(IOScheduler.getScheduler())
				.observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * name and display are sent as one update body for the given background id.
	 */
	public Observable<CustomBackground> updateTalkCustomBackground(Long bgId, String name, Boolean display) {
		return mRetrofit.create(TalkUiSettingApi.class)
				.updateTalkCustomBackground(bgId, new TalkCustomBackgroundUpdate(name, display))
				.subscribeOn(IOScheduler.getScheduler())
				.observeOn(IOScheduler.getScheduler())
				.flatMap(new Func1<ApiResponse<CustomBackground>, Observable<CustomBackground>>() {
					@Override
					public Observable<CustomBackground> call(ApiResponse<CustomBackground> response) {
						if (response != null) {
							return Observable.just(response.data);
						}
						return Observable.just(null);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<TalkUiSetting> getTalkCustomUiSetting(String talkCode, boolean getBackgroundList) {
		// The include list asks the server for the talk's background list only when
		// getBackgroundList is true; otherwise it is empty.
		List<String> includes = getBackgroundList
				? Collections.singletonList("CUSTOM_BACKGROUNDS")
				: new ArrayList<String>();
		return mRetrofit.create(TalkUiSettingApi.class)
				.getTalkCustomUiSetting(talkCode, includes)
				.subscribeOn(IOScheduler.getScheduler())
				.observeOn(IOScheduler.getScheduler())
				.flatMap(new Func1<ApiResponse<TalkUiSetting>, Observable<TalkUiSetting>>() {
					@Override
					public Observable<TalkUiSetting> call(ApiResponse<TalkUiSetting> response) {
						if (response != null) {
							TalkUiSetting setting = response.data;
							// The fetched setting is written onto the cached talk on the IO thread
							// before it is emitted.
							TalkModelHandler.this.updateTalkUiSetting(setting);
							return Observable.just(setting);
						}
						return Observable.just(null);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<TalkUiSetting> updateTalkCustomUiSetting(String talkCode, TalkCustomUiSettingUpdate customUiSettingUpdate) {
		return mRetrofit.create(TalkUiSettingApi.class)
				.updateTalkCustomUiSetting(talkCode, customUiSettingUpdate)
				.subscribeOn(IOScheduler.getScheduler())
				.observeOn(IOScheduler.getScheduler())
				.flatMap(new Func1<ApiResponse<TalkUiSetting>, Observable<TalkUiSetting>>() {
					@Override
					public Observable<TalkUiSetting> call(ApiResponse<TalkUiSetting> response) {
						if (response != null) {
							TalkUiSetting setting = response.data;
							// Same cache write as the getter, so the local talk reflects the
							// update the server returned.
							TalkModelHandler.this.updateTalkUiSetting(setting);
							return Observable.just(setting);
						}
						return Observable.just(null);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}

	private void updateTalkUiSetting(TalkUiSetting setting) {
		// Settings with no talk code, or for a talk not in the cache, are ignored.
		if (setting != null && !TextUtils.isEmpty(setting.talkCode)) {
			NGGTalk talk = getTalkWithTalkCode(setting.talkCode);
			if (talk != null) {
				talk.setTalkUiSetting(setting);
				talk.update();
			}
		}
	}

	/**
	 * Looks up one cached talk by its talk code; an empty code returns null without querying.
	 */
	public NGGTalk getTalkWithTalkCode(String talkCode) {
		if (TextUtils.isEmpty(talkCode)) return null;
		QueryBuilder<NGGTalk> builder = mDatabaseManager.getDaoSessionReadable().getNGGTalkDao().queryBuilder();
		builder.where(NGGTalkDao.Properties.TalkCode.eq(talkCode));
		// greenDAO's unique() returns null when no row matches.
		return builder.unique();
	}

	public static TalkUiSetting createDefaultTalkUiSetting(String talkCode) {
		return createDefaultTalkUiSetting(talkCode, null);
	}

	/**
	 * Fills gaps in the given setting, changing that object in place, or in a new one when it is
	 * null.
	 */
	public static TalkUiSetting createDefaultTalkUiSetting(String talkCode, TalkUiSetting setting) {
		// Without the global setting, a bare TalkUiSetting is returned, and both the talkCode and
		// the passed setting are ignored.
		if (ApplicationConst.talkCustomGlobalSetting == null) return new TalkUiSetting();
		if (setting == null) setting = new TalkUiSetting();
		setting.talkCode = talkCode;
		// Only a null color takes the global default; an existing color is kept.
		setting.color = setting.color == null ? ApplicationConst.talkCustomGlobalSetting.defaultTalkColor : setting.color;
		// An empty background type switches both the type and the background to the global
		// default, even if a background was already set.
		if (TextUtils.isEmpty(setting.backgroundType)) {
			setting.backgroundType = TalkUiSetting.SERVICE_PUBLICATION_IMAGE;
			setting.background = ApplicationConst.talkCustomGlobalSetting.defaultTalkBackground;
		}
		if (setting.editDate == null) {
			// A missing edit date is taken from the background's edit date or, with no background,
			// the current time in milliseconds.
			setting.editDate = setting.background != null ? setting.background.editDate : new Date().getTime();
		}
		return setting;
	}
}
