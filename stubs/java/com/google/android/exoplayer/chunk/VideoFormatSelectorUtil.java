/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.chunk), which no Maven registry
 * serves. No decoder limits apply since nothing is decoded: every format is selected, less the
 * HD ones (1280 wide or 720 high and up) when asked to filter them. Container types are not
 * checked.
 */
package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

public final class VideoFormatSelectorUtil {

    private VideoFormatSelectorUtil() {
    }

    public static int[] selectVideoFormatsForDefaultDisplay(Context context,
            List<? extends FormatWrapper> formatWrappers, String[] allowedContainerMimeTypes,
            boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException {
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < formatWrappers.size(); i++) {
            Format format = formatWrappers.get(i).getFormat();
            if (filterHdFormats && (format.width >= 1280 || format.height >= 720)) {
                continue;
            }
            selected.add(i);
        }
        int[] indices = new int[selected.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = selected.get(i);
        }
        return indices;
    }
}
