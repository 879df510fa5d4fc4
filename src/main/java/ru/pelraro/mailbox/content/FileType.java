/*
 * Holds three int ids, a background, an icon and a text-info background, fixed at construction and
 * read back through getters, so a file category can serve as a MediaTypeResolver media category.
 */
package ru.pelraro.mailbox.content;

import unnamed.MediaTypeResolver;

public class FileType implements MediaTypeResolver.MediaCategory {
	private final int mBackgroundDrawableId;
	private final int mIconResId;
	private final int mTextInfoBackground;

	public FileType(int backgroundDrawableId, int iconResId, int textInfoBackground) {
		mBackgroundDrawableId = backgroundDrawableId;
		mIconResId = iconResId;
		mTextInfoBackground = textInfoBackground;
	}

	public int getBackground() {
		return mBackgroundDrawableId;
	}

	public int getTextInfoBackground() {
		return mTextInfoBackground;
	}

	public int getRes() {
		return mIconResId;
	}

}
