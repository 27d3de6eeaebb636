/*
 * Builds a list of emoji strings from the hex code lines in the emoji_unicode.txt asset and shows
 * one per grid cell. Tapping a cell posts a ClickEmojiEvent carrying the decoded string on the
 * shared bus and logs the tap through AnswersLogManager.
 */
package jp.ixsavel.view.component.keyboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.reset.model.event.ClickEmojiEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AssetsFileReader;

/**
 * Emoji adapter.
 */
public class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<String> mEmojiCodeList = new ArrayList<>();

    public EmojiAdapter(Context context) {
        // On an IOException the list stays empty and the adapter reports zero items.
        try {
            mEmojiCodeList.addAll(getEmojiByUnicode(AssetsFileReader.readAsStringList(context, "emoji_unicode.txt", "UTF-8")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new EmojiViewHolder(inflater.inflate(R.layout.item_emoji, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmojiViewHolder) {
            ((EmojiViewHolder) holder).bind(mEmojiCodeList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return mEmojiCodeList.size();
    }

    /**
     * Each line is hex code points: "263A" becomes one char, "1F600" becomes a two-char surrogate
     * pair, and "A B" becomes the two code points joined.
     */
    private List<String> getEmojiByUnicode(List<String> emojiCodeList) {
        if (emojiCodeList == null) {
            return Collections.emptyList();
        }

        List<String> emojiList = new ArrayList<>();
        for (String emojiCode : emojiCodeList) {
            if (TextUtils.isEmpty(emojiCode)) {
                // Blank lines are skipped; a line whose hex will not parse is logged and dropped,
                // so positions follow only the lines that decoded.
                continue;
            }

            try {
                if (emojiCode.contains(" ")) {
                    // Only the first two tokens are used; any further codes on the line are
                    // ignored.
                    String[] unicodes = TextUtils.split(emojiCode, " ");
                    emojiList.add(new String(Character.toChars(Integer.parseInt(unicodes[0], 16))) + new String(Character.toChars(Integer.parseInt(unicodes[1], 16))));
                } else {
                    emojiList.add(new String(Character.toChars(Integer.parseInt(emojiCode, 16))));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return emojiList;
    }

    public class EmojiViewHolder extends RecyclerView.ViewHolder {
        private TextView emoji;

        public EmojiViewHolder(View itemView) {
            super(itemView);
            this.emoji = (TextView) itemView.findViewById(R.id.emoji);
        }

        /**
         * The click listener is replaced on every bind, so a recycled holder posts the string it
         * was last bound to.
         */
        public void bind(final String emojiCode) {
            emoji.setText(emojiCode);
            emoji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusProvider.getInstance().post(new ClickEmojiEvent(emojiCode));
                    AnswersLogManager.getInstance().sendSendEmoji();
                }
            });
        }
    }
}
