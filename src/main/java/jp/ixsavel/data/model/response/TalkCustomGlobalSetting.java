/*
 * Response model listing the allowed talk colors and backgrounds and the defaults among them. It
 * also holds the theme and RGBA mask color for custom user backgrounds.
 */
package jp.ixsavel.data.model.response;

import java.util.List;

import jp.ixsavel.data.model.Background;
import jp.ixsavel.data.model.Color;
import jp.ixsavel.data.model.Rgba;
import jp.ixsavel.data.model.Theme;

public class TalkCustomGlobalSetting {
    public List<Color> enableTalkColors;
    public List<Background> enableTalkBackgrounds;
    public Color defaultTalkColor;
    public Background defaultTalkBackground;
    public Theme userCustomBackgroundTheme;
    public Rgba userCustomBackgroundMaskColor;
}
