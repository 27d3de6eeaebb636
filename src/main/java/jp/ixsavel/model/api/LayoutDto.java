/*
 * Base class of every layout section. Jackson reads the type property and builds the subclass
 * registered under that name. If the type is unknown or missing, the result is null rather than a
 * failure, because the default implementation is Void.
 */
package jp.ixsavel.model.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY,
        use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = Void.class)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "fixedTalks", value = FixedTalksDto.class),
        @JsonSubTypes.Type(name = "moreTalks", value = MoreTalksDto.class),
        @JsonSubTypes.Type(name = "scrollTalks", value = ScrollTalksDto.class),
        @JsonSubTypes.Type(name = "moreRealRankingTalks", value = MoreRealRankingTalksDto.class),
        @JsonSubTypes.Type(name = "moreRankingTalks", value = MoreRankingTalksDto.class),
        @JsonSubTypes.Type(name = "moreNews", value = MoreNewsDto.class),
        @JsonSubTypes.Type(name = "scrollNews", value = ScrollNewsDto.class),
        @JsonSubTypes.Type(name = "morePosts", value = MorePostsDto.class),
        @JsonSubTypes.Type(name = "scrollPosts", value = ScrollPostsDto.class)
})
public class LayoutDto {
    public String sectionId;
    // Each subclass sets this in its constructor, because Jackson consumes the type property when
    // choosing the class and never binds it to this field.
    public String type;
}
