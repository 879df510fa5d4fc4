/*
 * Re-exposes the keyboard's resource ids from the generated R class, grouped under the same nested
 * names as R (attr, drawable, id, layout, style). Code can refer to these constants instead of R
 * directly. Each value is whatever R holds for that name when the app is built.
 */
package unnamed;

import tormail.mail.ru.R;

/**
 * Resource ids used by the emoji keyboard.
 * Each constant points at the generated R.
 */
public final class EmojiconResources {
	public static final class attr {
		public static final int emojiconTheme = R.attr.emojiconTheme;
	}

	public static final class drawable {
		public static final int ic_emoji_backspace = R.drawable.ic_emoji_backspace;
	}

	public static final class id {
		public static final int emoji_pager = R.id.emoji_pager;
		public static final int emoji_tab_bar = R.id.emoji_tab_bar;
	}

	public static final class layout {
		public static final int emoji_grid = R.layout.emoji_grid;
		public static final int emoji_popup_root = R.layout.emoji_popup_root;
		public static final int emoji_tab_button = R.layout.emoji_tab_button;
		public static final int emoji_tab_spacer = R.layout.emoji_tab_spacer;
	}

	public static final class style {
		public static final int Emojicon_DefaultTheme = R.style.Emojicon_DefaultTheme;
	}
}
