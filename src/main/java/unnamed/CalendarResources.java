/*
 * Re-exports generated resource ids under nested classes, one per resource kind: attributes, view
 * ids, layouts, menus and styleable sets. Every value is read from R, so the ids match the
 * resources of the current build.
 */
package unnamed;

import tormail.mail.ru.R;

/**
 * Resource ids used by the ui kit views and the tutorial screen.
 * Each constant points at the generated R.
 */
public final class CalendarResources {
	public static final class CalendarStyles {
		public static final int state_error = R.attr.state_error;
		public static final int state_highlighted = R.attr.state_highlighted;
	}

	public static final class Id {
		public static final int action_settings = R.id.action_settings;
		public static final int toolbar = R.id.toolbar;
	}

	public static final class Layout2 {
		public static final int activity_tutorial = R.layout.activity_tutorial;
	}

	public static final class Menus {
		public static final int menu_tutorial = R.menu.menu_tutorial;
	}

	public static final class StyleableAlert {
		/**
		 * Each int[] is an attribute set to pass to obtainStyledAttributes. The int constants
		 * after it are indices into the TypedArray that call returns, so an index is only valid
		 * with its own set's array, e.g. FontView_font with FontView.
		 */
		public static final int[] CheckableImageView = R.styleable.CheckableImageView;
		public static final int CheckableImageView_overlay = R.styleable.CheckableImageView_overlay;
		public static final int[] FontView = R.styleable.FontView;
		public static final int FontView_font = R.styleable.FontView_font;
		public static final int FontView_secondaryFont = R.styleable.FontView_secondaryFont;
		public static final int[] HighlightedTextView = R.styleable.HighlightedTextView;
		public static final int HighlightedTextView_fontOff = R.styleable.HighlightedTextView_fontOff;
		public static final int HighlightedTextView_fontOn = R.styleable.HighlightedTextView_fontOn;
		public static final int HighlightedTextView_styleOff = R.styleable.HighlightedTextView_styleOff;
		public static final int HighlightedTextView_styleOn = R.styleable.HighlightedTextView_styleOn;
	}
}
