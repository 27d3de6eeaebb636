/*
 * Turns server responses for a paged talk listing into cached data and flat view-item lists, and
 * turns comment DTOs or cached comment rows into CommentInfo objects. The two response converters
 * are RxJava Func1 factories. They build a talk-model map keyed by talkId, write posts, users and
 * talks to the cache through the given DatabaseManager, and store each post layout's cached posts
 * back on its DTO's postList field. getConvertPublishedListFunc then walks the resulting
 * PublishedModel's layouts in order and emits headers, talks, rankings, images, news, post pairs
 * and loading markers into one heterogeneous List<Object>. That postList field is the state the
 * two steps share, so post sections come out empty unless an entity converter has already run on
 * the same DTOs. The comment converters stand apart from this flow and only index, filter and
 * stamp a sort type on their input.
 */
package jp.ixsavel.reset.model.net.api.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.api.FixedTalksDto;
import jp.ixsavel.model.api.LayoutDto;
import jp.ixsavel.model.api.MoreNewsDto;
import jp.ixsavel.model.api.MorePostsDto;
import jp.ixsavel.model.api.MoreRankingTalksDto;
import jp.ixsavel.model.api.MoreRealRankingTalksDto;
import jp.ixsavel.model.api.MoreTalksDto;
import jp.ixsavel.model.api.NewsDto;
import jp.ixsavel.model.api.PopularImagesDto;
import jp.ixsavel.model.api.RankingDto;
import jp.ixsavel.model.api.ScrollNewsDto;
import jp.ixsavel.model.api.ScrollPostsDto;
import jp.ixsavel.model.api.ScrollTalksDto;
import jp.ixsavel.model.api.TalkDto;
import jp.ixsavel.model.response.PublishedPagingResponse;
import jp.ixsavel.model.response.TalkImageListResponse;
import jp.ixsavel.model.response.common.PublishedResponse;
import jp.ixsavel.model.view.dto.HotRTPostDto;
import jp.ixsavel.model.view.dto.LoadingDto;
import jp.ixsavel.model.view.dto.OrderedTalkDto;
import jp.ixsavel.model.view.dto.RankingReadMoreDto;
import jp.ixsavel.model.view.dto.ReadMoreDto;
import jp.ixsavel.model.view.dto.SectionHeaderDto;
import jp.ixsavel.model.view.dto.TopRankingTalkDto;
import jp.ixsavel.model.view.talk.ImageModel;
import jp.ixsavel.model.view.talk.PublishedModel;
import jp.ixsavel.model.view.talk.PublishedTalkModel;
import jp.ixsavel.model.view.talk.VideoModel;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.provider.database.DatabaseManager;
import jp.ixsavel.utils.CacheUtil;

import rx.functions.Func1;

/**
 * Holds only static members. Each Func1 factory returns a new anonymous function object, and the
 * object keeps no state of its own apart from the DatabaseManager it captures.
 */
public class ModelUtil {
    /**
     * Converts a {@link PublishedResponse} to a {@link PublishedModel}.
     */
    public static Func1<PublishedResponse, PublishedModel> getConvertPublishedEntityFunc(final DatabaseManager dm) {
        // The returned function changes its input: it may replace entity.layouts and it fills
        // postList on post layouts. It also writes to the cache on every call.
        return new Func1<PublishedResponse, PublishedModel>() {
            @Override
            public PublishedModel call(PublishedResponse entity) {
                Map<String, PublishedTalkModel> talkModelMap = new HashMap<>();

                for (TalkDto talk : entity.talks) {
                    // The server's update time stands in when displayTime is absent. The Long is
                    // unboxed in the multiplication below, so at least one of the two must be set.
                    // A value of 1500000000 reaches the model as 1500000000000.
                    Long displayTime = talk.displayTime != null ? talk.displayTime : talk.update;

                    // A null detail becomes an empty string here. The paging converter below
                    // passes detail through unchanged instead.
                    PublishedTalkModel talkModel = PublishedTalkModel.create(talk.talkId, talk.name, talk.detail != null ? talk.detail : "",
                            talk.thumbnail, displayTime * 1000, talk.talkOfficialStatus, talk.totalWatchCount,talk.lastPostId);
                    // If a talkId appears twice in entity.talks, the later talk's model replaces
                    // the earlier one in the map.
                    talkModelMap.put(talk.talkId, talkModel);
                }

                // cache posts and users of the post layouts
                if (entity.layouts == null && entity.layout != null) {
                    // A response carrying a single layout is wrapped into a one-element list, so
                    // the code below and PublishedModel only ever deal with the list form. The
                    // wrapping is written back onto the response object itself.
                    entity.layouts = new ArrayList<>();
                    entity.layouts.add(entity.layout);
                }
                if (entity.layouts != null) {
                    for (LayoutDto layoutDto: entity.layouts) {
                        if (layoutDto instanceof MorePostsDto) {
                            MorePostsDto morePostsDto = (MorePostsDto)layoutDto;
                            // The list returned by the cache update is stored on the DTO.
                            // getConvertPublishedListFunc reads this postList, not the raw posts
                            // field, to build Hot RT pairs.
                            morePostsDto.postList = CacheUtil.updatePostCacheDataWithDtos(dm, morePostsDto.posts);
                            CacheUtil.updateUserCacheDataWithDtos(dm, morePostsDto.users);
                        } else if (layoutDto instanceof ScrollPostsDto) {
                            ScrollPostsDto scrollPostsDto = (ScrollPostsDto)layoutDto;
                            scrollPostsDto.postList = CacheUtil.updatePostCacheDataWithDtos(dm, scrollPostsDto.posts);
                            CacheUtil.updateUserCacheDataWithDtos(dm, scrollPostsDto.users);
                        }
                    }
                }
                // Talks are cached after the per-layout posts and users, once per response,
                // whether or not any layouts exist.
                CacheUtil.updateTalkCacheDataWithDtos(dm, entity.talks);

                return PublishedModel.create(entity.layouts, talkModelMap);
            }
        };
    }

    /**
     * Converts a {@link PublishedModel} to a {@link List} of view items.
     */
    public static Func1<PublishedModel, List<Object>> getConvertPublishedListFunc() {
        return new Func1<PublishedModel, List<Object>>() {
            @Override
            public List<Object> call(PublishedModel entity) {
                List<Object> list = new ArrayList<>();

                // Layouts are emitted in server order. Each branch appends its own items, so one
                // section's rows stay contiguous in the output list.
                for (LayoutDto layout: entity.layoutList()) {
                    // The branches form an else-if chain, so a layout is handled by the first type
                    // it matches. If one DTO type extends another, the order of these checks
                    // decides which branch applies. A layout of any type not listed here adds
                    // nothing.
                    if (FixedTalksDto.class.isInstance(layout)) {
                        FixedTalksDto fixedTalksDto = (FixedTalksDto)layout;

                        if (fixedTalksDto.sectionTitle != null && !TextUtils.isEmpty(fixedTalksDto.sectionTitle)) {
                            list.add(new SectionHeaderDto(fixedTalksDto.sectionTitle));
                        }

                        // The helper keeps the order of talkIds and drops ids with no model in the
                        // map, so the cast to PublishedTalkModel always receives a map value.
                        for (Object obj: fetchPublishedTalkModelList(fixedTalksDto.talkIds, entity.talkModelMap())) {
                            list.add(new jp.ixsavel.model.view.dto.TalkDto(fixedTalksDto.sectionId, (PublishedTalkModel)obj));
                        }
                    } else if (MoreTalksDto.class.isInstance(layout)) {
                        MoreTalksDto moreTalksDto = (MoreTalksDto)layout;

                        SectionHeaderDto headerDto = null;
                        if (moreTalksDto.sectionTitle != null && !TextUtils.isEmpty(moreTalksDto.sectionTitle)) {
                            headerDto = new SectionHeaderDto(moreTalksDto.sectionTitle);
                            list.add(headerDto);
                        }

                        for (Object obj: fetchPublishedTalkModelList(moreTalksDto.talkIds, entity.talkModelMap())) {
                            list.add(new jp.ixsavel.model.view.dto.TalkDto(moreTalksDto.sectionId, (PublishedTalkModel)obj));
                        }

                        // The read-more label prefers nextTitle and falls back to the section
                        // title. With nextTitle "" and sectionTitle "New", the label is "New".
                        String readTitle = "";
                        if (TextUtils.isEmpty(moreTalksDto.nextTitle)) {
                            readTitle = moreTalksDto.sectionTitle;
                        } else {
                            readTitle = moreTalksDto.nextTitle;
                        }

                        // sectionPath wins over pagePath. The pagePath form uses the four-argument
                        // ReadMoreDto with true. Either way, the link is attached only to a
                        // header, so a section without a title gets no read-more link.
                        if (moreTalksDto.sectionPath != null) {
                            if (headerDto != null) {
                                headerDto.readMoreDto = new ReadMoreDto(moreTalksDto.sectionId, readTitle, moreTalksDto.sectionPath);
                            }
                        } else if (moreTalksDto.pagePath != null) {
                            if (headerDto != null) {
                                headerDto.readMoreDto = new ReadMoreDto(moreTalksDto.sectionId, readTitle, moreTalksDto.pagePath, true);
                            }
                        }
                    } else if (MoreRankingTalksDto.class.isInstance(layout)) {
                        MoreRankingTalksDto moreRankingTalksDto = (MoreRankingTalksDto)layout;

                        SectionHeaderDto headerDto = null;
                        if (moreRankingTalksDto.sectionTitle != null && !TextUtils.isEmpty(moreRankingTalksDto.sectionTitle)) {
                            headerDto = new SectionHeaderDto(moreRankingTalksDto.sectionTitle);
                            // When officialFlg is null the header keeps its own default flag, and
                            // that default then picks the pageID below.
                            if (moreRankingTalksDto.officialFlg != null) {
                                headerDto.officialFlag = moreRankingTalksDto.officialFlg;
                            }
                            headerDto.isRankingHeader = true;
                            list.add(headerDto);
                        }
                        if (headerDto != null) {
                            headerDto.category = "top";
                            // The page id comes from the header's flag: "top/ranking/official"
                            // when it is set, "top/ranking/general" otherwise.
                            headerDto.pageID = headerDto.officialFlag ? "top/ranking/official" :  "top/ranking/general";
                        }
                        // Layout type 1 packs the first four found talks into a single
                        // TopRankingTalkDto item. Fewer than four talks leave the later slots
                        // unset. Any other type, including null, emits one OrderedTalkDto per
                        // talk.
                        if (moreRankingTalksDto.layoutType != null && moreRankingTalksDto.layoutType == 1) {
                            // The rank shown is the position among the talks actually found, not
                            // the position in talkIds. With ids [a, b, c] and b missing, a is
                            // ranked "1" and c is ranked "2".
                            int index = 1;
                            TopRankingTalkDto topRankingTalkDto = new TopRankingTalkDto();
                            for (Object obj : fetchPublishedTalkModelList(moreRankingTalksDto.talkIds, entity.talkModelMap())) {
                                OrderedTalkDto orderedTalkDto = new OrderedTalkDto(moreRankingTalksDto.sectionId, (PublishedTalkModel) obj, String.valueOf(index));
                                if (index == 1) {
                                    topRankingTalkDto.orderedTalk1 = orderedTalkDto;
                                } else if (index == 2) {
                                    topRankingTalkDto.orderedTalk2 = orderedTalkDto;
                                } else if (index == 3) {
                                    topRankingTalkDto.orderedTalk3 = orderedTalkDto;
                                } else if (index == 4) {
                                    topRankingTalkDto.orderedTalk4 = orderedTalkDto;
                                    // The loop stops after the fourth slot, so any further talks
                                    // in this section are never shown in the type 1 layout.
                                    break;
                                }
                                index++;
                            }
                            list.add(topRankingTalkDto);
                        } else {
                            int index = 1;
                            for (Object obj : fetchPublishedTalkModelList(moreRankingTalksDto.talkIds, entity.talkModelMap())) {
                                list.add(new OrderedTalkDto(moreRankingTalksDto.sectionId, (PublishedTalkModel) obj, String.valueOf(index)));
                                index++;
                            }
                        }

                        String readTitle = "";
                        if (TextUtils.isEmpty(moreRankingTalksDto.nextTitle)) {
                            readTitle = moreRankingTalksDto.sectionTitle;
                        } else {
                            readTitle = moreRankingTalksDto.nextTitle;
                        }

                        if (moreRankingTalksDto.sectionPath != null) {
                            if (headerDto != null) {
                                headerDto.readMoreDto = new RankingReadMoreDto(moreRankingTalksDto.sectionId, readTitle, moreRankingTalksDto.sectionPath);
                            }
                        } else if (moreRankingTalksDto.pagePath != null) {
                            if (headerDto != null) {
                                headerDto.readMoreDto = new RankingReadMoreDto(moreRankingTalksDto.sectionId, readTitle, moreRankingTalksDto.pagePath, true);
                            }
                        }
                    } else if (ScrollTalksDto.class.isInstance(layout)) {
                        ScrollTalksDto scrollTalksDto = (ScrollTalksDto)layout;

                        if (scrollTalksDto.sectionTitle != null && !TextUtils.isEmpty(scrollTalksDto.sectionTitle)) {
                            list.add(new SectionHeaderDto(scrollTalksDto.sectionTitle));
                        }

                        for (Object obj: fetchPublishedTalkModelList(scrollTalksDto.talkIds, entity.talkModelMap())) {
                            list.add(new jp.ixsavel.model.view.dto.TalkDto(scrollTalksDto.sectionId, (PublishedTalkModel)obj));
                        }

                        if (scrollTalksDto.next != null) {
                            list.add(new LoadingDto(scrollTalksDto.sectionId, scrollTalksDto.sectionPath, scrollTalksDto.next));
                        }
                    } else if (MoreRealRankingTalksDto.class.isInstance(layout)) {
                        MoreRealRankingTalksDto rankingTalksDto = (MoreRealRankingTalksDto)layout;

                        SectionHeaderDto headerDto = null;
                        if (rankingTalksDto.sectionTitle != null && !TextUtils.isEmpty(rankingTalksDto.sectionTitle)) {
                            headerDto = new SectionHeaderDto(rankingTalksDto.sectionTitle);
                            if (rankingTalksDto.officialFlg != null) {
                                headerDto.officialFlag = rankingTalksDto.officialFlg;
                            }
                            headerDto.isRankingHeader = true;
                            list.add(headerDto);
                        }
                        if (headerDto != null) {
                            headerDto.category = "top";
                            headerDto.pageID = headerDto.officialFlag ? "top/ranking/official" :  "top/ranking/general";
                        }
                        if (rankingTalksDto.layoutType != null && rankingTalksDto.layoutType == 1) {
                            int index = 1;
                            TopRankingTalkDto topRankingTalkDto = new TopRankingTalkDto();
                            // Unlike the section above, the rank text comes from the server's
                            // rankingNumber, and index only counts ranking entries to choose a
                            // slot. Talks are looked up directly in the map, so a talkId with no
                            // model yields an OrderedTalkDto with a null talk.
                            for (RankingDto rankingDto : rankingTalksDto.rankings) {
                                OrderedTalkDto orderedTalkDto = new OrderedTalkDto(rankingTalksDto.sectionId, entity.talkModelMap().get(rankingDto.talkId), rankingDto.rankingNumber);
                                if (index == 1) {
                                    topRankingTalkDto.orderedTalk1 = orderedTalkDto;
                                } else if (index == 2) {
                                    topRankingTalkDto.orderedTalk2 = orderedTalkDto;
                                } else if (index == 3) {
                                    topRankingTalkDto.orderedTalk3 = orderedTalkDto;
                                } else if (index == 4) {
                                    topRankingTalkDto.orderedTalk4 = orderedTalkDto;
                                    break;
                                }
                                index++;
                            }
                            list.add(topRankingTalkDto);
                        } else {
                            // Every ranking entry becomes a row in server order. No filtering
                            // against the talk map happens here either.
                            for (RankingDto rankingDto : rankingTalksDto.rankings) {
                                list.add(new OrderedTalkDto(rankingTalksDto.sectionId, entity.talkModelMap().get(rankingDto.talkId), rankingDto.rankingNumber));
                            }
                        }

                        String readTitle = "";
                        if (TextUtils.isEmpty(rankingTalksDto.nextTitle)) {
                            readTitle = rankingTalksDto.sectionTitle;
                        } else {
                            readTitle = rankingTalksDto.nextTitle;
                        }

                        if (rankingTalksDto.sectionPath != null) {
                            if (headerDto != null) {
                                headerDto.readMoreDto = new RankingReadMoreDto(rankingTalksDto.sectionId, readTitle, rankingTalksDto.sectionPath);
                            }

                        } else if (rankingTalksDto.pagePath != null) {
                            if (headerDto != null) {
                                headerDto.readMoreDto = new RankingReadMoreDto(rankingTalksDto.sectionId, readTitle, rankingTalksDto.pagePath, true);
                            }
                        }
                    } else if (PopularImagesDto.class.isInstance(layout)) {
                        PopularImagesDto popularImagesDto = (PopularImagesDto)layout;

                        // A grid is built only when there are exactly nine image posts. With 8 or
                        // 10, the whole section is skipped, header included. Calling size()
                        // requires imagePosts to be non-null.
                        if (popularImagesDto.imagePosts.size() != 9) {
                            continue;
                        }

                        if (popularImagesDto.sectionTitle != null && !TextUtils.isEmpty(popularImagesDto.sectionTitle)) {
                            list.add(new SectionHeaderDto(popularImagesDto.sectionTitle));
                        }

                        List<Object> imagesList = new ArrayList<>();
                        // Entries that are neither image nor video are left out, so the grid list
                        // can end up with fewer than nine items even after the size check above.
                        for (TalkImageListResponse.Image dto: popularImagesDto.imagePosts) {
                            if (dto.isImage()) {
                                imagesList.add(ModelUtil.createImage(dto));
                            } else if (dto.isVideo()) {
                                imagesList.add(ModelUtil.createVideo(dto));
                            }
                        }
                        list.add(new jp.ixsavel.model.view.dto.PopularImagesDto(popularImagesDto.sectionId, imagesList));
                    } else if (MoreNewsDto.class.isInstance(layout)) {
                        MoreNewsDto newsDtoList = (MoreNewsDto)layout;

                        SectionHeaderDto headerDto = null;
                        if (newsDtoList.sectionTitle != null && !TextUtils.isEmpty(newsDtoList.sectionTitle)) {
                            headerDto = new SectionHeaderDto(newsDtoList.sectionTitle);
                            list.add(headerDto);
                        }

                        // The false argument marks these news rows as the non-scrolling kind. The
                        // ScrollNewsDto branch passes true and also supplies officialFlg and
                        // totalWatchCount.
                        for (NewsDto dto: newsDtoList.news) {
                            list.add(new jp.ixsavel.model.view.dto.NewsDto(dto.id, newsDtoList.sectionId,
                                                                dto.talkId, dto.postId, dto.title, dto.talkName,
                                                                dto.detail, dto.image, dto.imageWidth, dto.imageHeight, dto.displayTime, false,
                                                                dto.url, dto.talkThumbnailUrl));
                        }

                        String readTitle = "";
                        if (TextUtils.isEmpty(newsDtoList.nextTitle)) {
                            readTitle = newsDtoList.sectionTitle;
                        } else {
                            readTitle = newsDtoList.nextTitle;
                        }

                        if (headerDto != null) {
                            // Unlike the other sections, the read-more link always uses pagePath,
                            // even when pagePath is null, and never uses sectionPath. It is still
                            // attached only when a header exists.
                            headerDto.readMoreDto = new ReadMoreDto(newsDtoList.sectionId, readTitle, newsDtoList.pagePath, true);
                            headerDto.category = "top";
                            headerDto.pageID = "top/topics";
                        }
                    } else if (ScrollNewsDto.class.isInstance(layout)) {
                        ScrollNewsDto newsDto = (ScrollNewsDto)layout;

                        if (newsDto.sectionTitle != null && !TextUtils.isEmpty(newsDto.sectionTitle)) {
                            list.add(new SectionHeaderDto(newsDto.sectionTitle));
                        }

                        for (NewsDto dto: newsDto.news) {
                            list.add(new jp.ixsavel.model.view.dto.NewsDto(dto.id, newsDto.sectionId, dto.talkId,
                                                                dto.postId, dto.title, dto.talkName,
                                                                dto.detail, dto.image, dto.imageWidth, dto.imageHeight, dto.displayTime, true,
                                                                dto.officialFlg, dto.totalWatchCount, dto.url, dto.talkThumbnailUrl));
                        }
                        // A loading marker is always appended. A missing next becomes 0, whereas
                        // the ScrollTalksDto branch adds a marker only when next is non-null.
                        list.add(new LoadingDto(newsDto.sectionId, newsDto.sectionPath, newsDto.next != null ? newsDto.next : 0));
                    } else if (MorePostsDto.class.isInstance(layout)) {
                        MorePostsDto morePostsDto = (MorePostsDto)layout;

                        SectionHeaderDto headerDto = null;
                        if (morePostsDto.sectionTitle != null && !TextUtils.isEmpty(morePostsDto.sectionTitle)) {
                            headerDto = new SectionHeaderDto(morePostsDto.sectionTitle);
                            list.add(headerDto);
                            headerDto.category = "top";
                            headerDto.pageID = "top/popular_rt";
                        }

                        // postList stays null unless an entity converter has already run on this
                        // DTO. In that case no posts are emitted, but the read-more link is still
                        // set.
                        if (morePostsDto.postList != null) {
                            // Hot RTsのポスト数が必ず偶数にすること
                            List<NGGPost> _postList = roundPostsCount(morePostsDto.postList);

                            // Posts are paired left and right into one row each. Posts p1 to p4
                            // become the rows (p1, p2) and (p3, p4).
                            HotRTPostDto rtDto = null;
                            for (NGGPost post: _postList) {
                                if (rtDto != null) {
                                    rtDto.rightPost = post;
                                    list.add(rtDto);
                                    rtDto = null;
                                } else {
                                    rtDto = new HotRTPostDto();
                                    rtDto.leftPost = post;
                                }
                            }

                            if (rtDto != null) {
                                list.add(rtDto);
                            }
                        }

                        String readTitle = "";
                        if (TextUtils.isEmpty(morePostsDto.nextTitle)) {
                            readTitle = morePostsDto.sectionTitle;
                        } else {
                            readTitle = morePostsDto.nextTitle;
                        }

                        if (morePostsDto.sectionPath != null) {
                            if (headerDto != null) {
                                headerDto.readMoreDto = new ReadMoreDto(morePostsDto.sectionId, readTitle, morePostsDto.sectionPath);

                            }
                        } else if (morePostsDto.pagePath != null) {
                            if (headerDto != null) {
                                headerDto.readMoreDto = new ReadMoreDto(morePostsDto.sectionId, readTitle, morePostsDto.pagePath, true);
                            }
                        }
                    } else if (ScrollPostsDto.class.isInstance(layout)) {
                        ScrollPostsDto scrollPostsDto = (ScrollPostsDto)layout;

                        SectionHeaderDto headerDto = null;
                        if (scrollPostsDto.sectionTitle != null && !TextUtils.isEmpty(scrollPostsDto.sectionTitle)) {
                            headerDto = new SectionHeaderDto(scrollPostsDto.sectionTitle);
                            list.add(headerDto);
                        }

                        // The same pairing as the MorePostsDto branch applies. This branch sets no
                        // category or pageID on its header.
                        if (scrollPostsDto.postList != null) {
                            // Hot RTsのポスト数が必ず偶数にすること
                            List<NGGPost> _postList = roundPostsCount(scrollPostsDto.postList);

                            HotRTPostDto rtDto = null;
                            for (NGGPost post: _postList) {
                                if (rtDto != null) {
                                    rtDto.rightPost = post;
                                    list.add(rtDto);
                                    rtDto = null;
                                } else {
                                    rtDto = new HotRTPostDto();
                                    rtDto.leftPost = post;
                                }
                            }

                            if (rtDto != null) {
                                list.add(rtDto);
                            }
                        }

                        String readTitle = "";
                        if (TextUtils.isEmpty(scrollPostsDto.nextTitle)) {
                            readTitle = scrollPostsDto.sectionTitle;
                        } else {
                            readTitle = scrollPostsDto.nextTitle;
                        }

                        if (scrollPostsDto.sectionPath != null) {
                            if (headerDto != null) {
                                headerDto.readMoreDto = new ReadMoreDto(scrollPostsDto.sectionId, readTitle, scrollPostsDto.sectionPath);
                            }
                        } else if (scrollPostsDto.pagePath != null) {
                            if (headerDto != null) {
                                headerDto.readMoreDto = new ReadMoreDto(scrollPostsDto.sectionId, readTitle, scrollPostsDto.pagePath, true);
                            }
                        }
                    }
                }

                return list;
            }
        };
    }

    /**
     * Drops the last post when the count is odd, so 5 posts become 4 and 0 stays 0. The removal
     * changes the list passed in, which is the layout DTO's own postList, and the same list is
     * returned.
     */
    private static List<NGGPost> roundPostsCount(List<NGGPost> postList) {
        int size = postList.size();
        if(size%2 == 1) postList.remove(size-1);
        return postList;
    }

    /**
     * Maps the fields needed for a still image, including the image and thumbnail URLs and the
     * cansave flag, into an ImageModel.
     */
    public static ImageModel createImage(TalkImageListResponse.Image dto) {
        return ImageModel.create(dto.talkId, dto.postId, dto.postType, dto.sourcePostType, dto.image, dto.thumbnail, dto.height, dto.width, dto.cansave);
    }

    /**
     * Video entries carry their own thumbnailUrl and three movie URLs (HLS, HQ and normal) in
     * place of the image fields used by createImage.
     */
    public static VideoModel createVideo(TalkImageListResponse.Image dto) {
        return VideoModel.create(dto.talkId, dto.postId, dto.postType, dto.sourcePostType, dto.height, dto.width, dto.thumbnailUrl, dto.movieUrlHls, dto.movieUrlHq, dto.movieUrlNormal, dto.cansave);
    }

    /**
     * Looks up each id in talkIds order and silently skips ids with no model. A repeated id is
     * added once per occurrence, so ids [x, y, x] with both present yield three items. The result
     * is typed as Object because callers cast each element.
     */
    private static List<Object> fetchPublishedTalkModelList(List<String> talkIds, Map<String, PublishedTalkModel> talkModelMap) {
        List<Object> list = new ArrayList<Object>();
        for (String id: talkIds) {
            if (talkModelMap.containsKey(id)) {
                list.add(talkModelMap.get(id));
            }
        }

        return list;
    }

    /**
     * Converts a {@link PublishedPagingResponse} to a {@link PublishedModel}.
     */
    public static Func1<PublishedPagingResponse, PublishedModel> getConvertMoreTalkFunc(final DatabaseManager dm) {
        return new Func1<PublishedPagingResponse, PublishedModel>() {
            @Override
            public PublishedModel call(PublishedPagingResponse entity) {
                // This duplicates getConvertPublishedEntityFunc for paging responses. The cache
                // writes and the layouts normalisation follow the same steps.
                Map<String, PublishedTalkModel> talkModelMap = new HashMap<>();

                for (TalkDto talk : entity.talks) {
                    Long displayTime = talk.displayTime != null ? talk.displayTime : talk.update;
                    // Here detail is passed as it arrives, so a null detail reaches the model as
                    // null rather than as an empty string.
                    PublishedTalkModel talkModel = PublishedTalkModel.create(talk.talkId, talk.name, talk.detail, talk.thumbnail, displayTime * 1000, talk.talkOfficialStatus, talk.totalWatchCount,talk.lastPostId);
                    talkModelMap.put(talk.talkId, talkModel);
                }

                // cache posts and users of the post layouts
                if (entity.layouts == null && entity.layout != null) {
                    entity.layouts = new ArrayList<>();
                    entity.layouts.add(entity.layout);
                }
                if (entity.layouts != null) {
                    for (LayoutDto layoutDto: entity.layouts) {
                        if (layoutDto instanceof MorePostsDto) {
                            MorePostsDto morePostsDto = (MorePostsDto)layoutDto;
                            morePostsDto.postList = CacheUtil.updatePostCacheDataWithDtos(dm, morePostsDto.posts);
                            CacheUtil.updateUserCacheDataWithDtos(dm, morePostsDto.users);
                        } else if (layoutDto instanceof ScrollPostsDto) {
                            ScrollPostsDto scrollPostsDto = (ScrollPostsDto)layoutDto;
                            scrollPostsDto.postList = CacheUtil.updatePostCacheDataWithDtos(dm, scrollPostsDto.posts);
                            CacheUtil.updateUserCacheDataWithDtos(dm, scrollPostsDto.users);
                        }
                    }
                }
                CacheUtil.updateTalkCacheDataWithDtos(dm, entity.talks);

                return PublishedModel.create(entity.layouts, talkModelMap);
            }
        };
    }

    /**
     * postIdをキーにしたポストのマップを作成する
     */
    public static Map<Integer, NGGPost> createPostMap(@NonNull  List<NGGPost> postList) {
        Map<Integer, NGGPost> postMap = new HashMap<Integer, NGGPost>();

        for (NGGPost post: postList) {
            // The (int) cast narrows the id. If getPostId returns a long beyond the int range, the
            // key wraps. When two posts share a key, only the later one is kept.
            postMap.put((int)post.getPostId(),post);
        }

        return postMap;
    }

    /**
     * DTOからViewに必要なModelに変換(コメントのDTOからCommentInfoに変換)
     */
    public static List<CommentInfo> convertDtoToCommentInfo(List<OldComment> commentDtoList, List<OldUser> userList, @Nullable List<NGGPost> postList, int sortType) {
        // Empty or null comment or user lists give an empty result, because no comment could then
        // be matched to its sender.
        if (commentDtoList == null || commentDtoList.size() <= 0 || userList == null || userList.size() <= 0) {
            return new ArrayList<>();
        }

        Map<String, OldUser> userMap = new HashMap<>();
        for (OldUser user : userList) {
            // Users with an empty userId are not indexed. If a userId is repeated, the later user
            // wins.
            if (!TextUtils.isEmpty(user.userId)) {
                userMap.put(user.userId, user);
            }
        }

        Map<String, NGGPost> postMap = new HashMap<>();
        if (postList != null && postList.size() > 0) {
            for (NGGPost post : postList) {
                // The key joins talk id and post id into one string. Talk "t1" with post 42 gives
                // "t142", and comments are matched below with the same concatenation.
                postMap.put(post.getTalkId() + post.getPostId(), post);
            }
        }

        List<CommentInfo> commentInfoList = new ArrayList<>();

        for (OldComment comment : commentDtoList) {

            // コメントIDまたは送信者はNULLの場合はスキップ
            if (comment.commentId == null || comment.sender == null) {
                continue;
            }

            OldUser user = userMap.get(comment.sender);

            // コメント送信者の情報不足(NULL)ようのスキップ
            if (user == null) {
                // A comment whose sender is missing from userList is dropped and is not shown with
                // placeholder user data.
                continue;
            }

            CommentInfo commentInfo;
            if (comment.isPostComment()) {
                NGGPost post;
                if (comment.isRepliedComment() && comment.body != null) {
                    List<OldUser> replyToUsers = new ArrayList<>();
                    // Only BodyType6 parts name reply targets. Targets whose userId is empty or
                    // not in userMap are dropped, and the rest keep body order.
                    for (BodyDto.BaseBodyType body : comment.body) {
                        if (body instanceof BodyDto.BodyType6) {
                            BodyDto.BodyType6 replyToBody = (BodyDto.BodyType6) body;
                            if (!TextUtils.isEmpty(replyToBody.userId)) {
                                OldUser replyToUser = userMap.get(replyToBody.userId);
                                if (replyToUser != null) {
                                    replyToUsers.add(replyToUser);
                                }
                            }
                        }
                    }
                    post = null;
                    if (comment.postId != null) {
                        // Without a matching post in postList, or with no postId, the converter
                        // receives a null post. A null postList also makes every lookup here miss.
                        post = postMap.get(comment.talkId + comment.postId);
                    }
                    commentInfo = CommentInfo.convertDtoToCommentInfo(comment, user, post, replyToUsers);
                } else {
                    post = null;
                    if (comment.postId != null) {
                        post = postMap.get(comment.talkId + comment.postId);
                    }
                    // Post comments that are not replies pass null for the reply targets, which is
                    // different from the empty list a reply with no known targets receives.
                    commentInfo = CommentInfo.convertDtoToCommentInfo(comment, user, post, null);
                }
            } else {
                // Comments that are not tied to a post use the two-argument converter, which takes
                // no post and no reply targets.
                commentInfo = CommentInfo.convertDtoToCommentInfo(comment, user);
            }

            if (commentInfo != null) {
                // A null CommentInfo from the converter is skipped. Every kept item is stamped
                // with the caller's sortType.
                commentInfo.sortType = sortType;
                commentInfoList.add(commentInfo);
            }
        }

        return commentInfoList;
    }

    /**
     * DTOからViewに必要なModelに変換(コメントのDTOからCommentInfoに変換)
     * SORT_TYPE_ASC
     */
    public static List<CommentInfo> convertDtoToCommentInfo(List<OldComment> commentDtoList, List<OldUser> userList, @Nullable List<NGGPost> postList) {
       return convertDtoToCommentInfo(commentDtoList, userList, postList, CommentInfo.SORT_TYPE_ASC);
    }

    /**
     * CacheからViewに必要なModelに変換(キャッシュのコメントからCommentInfoに変換)
     */
    public static List<CommentInfo> convertCacheToCommentInfo(@NonNull List<NGGComment> commentList,int sortType) {
        // commentList must not be null. An empty list returns a fresh empty list.
        if (commentList.size() <= 0) {
            return new ArrayList<>();
        }

        List<CommentInfo> commentInfoList = new ArrayList<>();
        for (NGGComment comment: commentList){
           // Cached rows with a non-positive id or a null sender are skipped, which mirrors the
           // null checks on the DTO path.
           if (comment.getCommentId()>0 && comment.getCommentSender() != null) {
            CommentInfo commentInfo = CommentInfo.convertCacheToCommentInfo(comment);
               if(commentInfo != null){
                   commentInfo.sortType = sortType;
                   commentInfoList.add(commentInfo);
            }
          }
        }

        return commentInfoList;
    }

    /**
     * CacheからViewに必要なModelに変換(キャッシュのコメントからCommentInfoに変換)
     * SORT_TYPE_ASC
     */
    public static List<CommentInfo> convertCacheToCommentInfo(@NonNull List<NGGComment> commentList) {
        // Delegates with the ascending sort type, so every CommentInfo in the result carries
        // CommentInfo.SORT_TYPE_ASC.
        return convertCacheToCommentInfo(commentList, CommentInfo.SORT_TYPE_ASC);
    }
}
