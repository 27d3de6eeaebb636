/*
 * Builds CommandDto objects aimed at a talk, with one static method per command kind. Each method
 * creates a fresh instance and sets its command id and target talk id. Only the post command also
 * attaches an OldPost that carries the talk id and the local id.
 */
package jp.ixsavel.model.api;

import jp.ixsavel.model.response.CommandDto;

/**
 * コマンド作成用Factory
 */
public class CommandFactory {

    /**
     * The ids are hexadecimal, and their digits match the documented command numbers. For example,
     * 0x10001 is 65537 in decimal and 0x10015 is 65557.
     */
    public static final int COMMAND_POST = 0x10001;
    public static final int COMMAND_ALREADY_READ = 0x10002;
    public static final int COMMAND_LIKE = 0x10003;
    public static final int COMMAND_WATCH_START = 0x10015;
    public static final int COMMAND_WATCH_END = 0x10016;

    /**
     * 投稿(Command:10001)用のCommandModelを生成して返却する<br/>
     * Body指定はないので、bodyList生成時に投稿内容は空のものを指定すること。
     *
     * @param talkId トークID
     * @param localId localID
     * @return CommandModel
     */
    public static CommandDto getPostCommand(String talkId, String localId) {
        CommandDto commandDto = new CommandDto();
        commandDto.commandId = COMMAND_POST;
        // The post is created empty apart from its two ids, so body, time and postId stay null
        // until filled elsewhere, while delete starts false.
        commandDto.post = new OldPost();
        commandDto.post.localId = localId;
        commandDto.post.talkId = talkId;
        // The talk id is stored both on the command and on its post, so a change to one must be
        // mirrored in the other.
        commandDto.talkId = talkId;
        return commandDto;
    }

    /**
     * 「イイね」(Command:10003)用のCommandModelを生成して返却する
     *
     * @param talkId トークID
     * @return CommandModel
     */
    public static CommandDto getLikeCommand(String talkId) {
        CommandDto commandDto = new CommandDto();
        commandDto.commandId = COMMAND_LIKE;
        commandDto.talkId = talkId;
        return commandDto;
    }

    /**
     * トーク配信開始時のコマンド
     *
     * @param talkId トークID
     * @return CommandDto
     */
    public static CommandDto getPostWatchCommand(String talkId) {
        CommandDto commandDto = new CommandDto();
        commandDto.commandId = COMMAND_WATCH_START;
        commandDto.talkId = talkId;
        return commandDto;
    }

    /**
     * トーク配信終了時のコマンド
     *
     * @param talkId トークID
     * @return CommandModel
     */
    public static CommandDto getPostUnWatchCommand(String talkId) {
        CommandDto commandDto = new CommandDto();
        commandDto.commandId = COMMAND_WATCH_END;
        commandDto.talkId = talkId;
        return commandDto;
    }

}
