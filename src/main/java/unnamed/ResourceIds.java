/*
 * Collects resource identifiers for a letter view in nested constant holders. Some entries are
 * read from the generated R class and others are fixed integer literals. The Styleable group holds
 * the LetterView attribute array and its indices from R, thirteen index constants for positions 0
 * to 12, and two literal attribute-id arrays.
 */
package unnamed;

import tormail.mail.ru.R;

public final class ResourceIds {
	public static final class Attr {
		public static final int letterViewStyle = R.attr.letterViewStyle;
	}

	public static final class Dimen {
		public static final int itemHeight = R.dimen.itemHeight;
		public static final int minWidthExtraEnd = R.dimen.minWidthExtraEnd;
		public static final int minWidthExtraStart = R.dimen.minWidthExtraStart;
		public static final int spacing = R.dimen.spacing;
	}

	public static final class Ids {
		/**
		 * These are written as literals, not read from R, so they stay fixed whatever R generates.
		 */
		public static final int idPrimary = 0x7f0800fe;
		public static final int idSecondary = 0x7f0800ff;
		public static final int idTertiary = 0x7f080100;
		public static final int idQuaternary = 0x7f080102;
	}

	public static final class Integers {
		public static final int dimenValue = 0x7f01001d;
	}

	public static final class Styleable {
		/**
		 * The array and its indices come from R, so they follow the generated styleable
		 * definition.
		 */
		public static final int[] LetterView = R.styleable.LetterView;
		public static final int LetterView_animateLayout = R.styleable.LetterView_animateLayout;
		public static final int LetterView_bubbleLayout = R.styleable.LetterView_bubbleLayout;
		public static final int LetterView_collapsible = R.styleable.LetterView_collapsible;
		public static final int LetterView_firstPadding = R.styleable.LetterView_firstPadding;
		public static final int LetterView_initialCount = R.styleable.LetterView_initialCount;
		public static final int LetterView_itemHeight = R.styleable.LetterView_itemHeight;
		public static final int LetterView_itemSpacing = R.styleable.LetterView_itemSpacing;
		public static final int LetterView_lastPadding = R.styleable.LetterView_lastPadding;
		public static final int LetterView_lineSpacing = R.styleable.LetterView_lineSpacing;
		public static final int LetterView_minWidth = R.styleable.LetterView_minWidth;
		public static final int LetterView_moreLayout = R.styleable.LetterView_moreLayout;
		public static final int LetterView_moreTextFormat = R.styleable.LetterView_moreTextFormat;
		public static final int LetterView_moreTextId = R.styleable.LetterView_moreTextId;

		/**
		 * Thirteen constants from indexZero to indexTwelve match the thirteen entries of
		 * styleableAttrs; they are declared out of numeric order.
		 */
		public static final int indexZero = 0;

		public static final int indexThree = 3;

		public static final int indexTwelve = 12;

		public static final int indexEleven = 11;

		public static final int indexOne = 1;

		public static final int indexFour = 4;

		public static final int indexFive = 5;

		public static final int indexEight = 8;

		public static final int indexTen = 10;

		public static final int indexNine = 9;

		public static final int indexSix = 6;

		public static final int indexSeven = 7;

		public static final int indexTwo = 2;

		/**
		 * Thirteen literal attribute ids; unlike LetterView, they are not read from R.
		 */
		public static final int[] styleableAttrs = {
				0x0101015d, 0x7f010157, 0x7f010158, 0x7f010159,
				0x7f01015a, 0x7f01015b, 0x7f01015c, 0x7f01015d,
				0x7f01015e, 0x7f01015f, 0x7f010160, 0x7f010161,
				0x7f010162
		};
		/**
		 * Ten literal ids with no index constants of their own.
		 */
		public static final int[] styleableOther = {
				0x7f0101b4, 0x7f0101b5, 0x7f0101b6, 0x7f0101b7,
				0x7f0101b8, 0x7f0101b9, 0x7f0101ba, 0x7f0101bb,
				0x7f0101bc, 0x7f0101bd
		};
	}
}
