/*
 * Builds and drives a one-row native ad view with an image on the left, a call-to-action button on
 * the right, and a ViewFlipper between them. The flipper's first page shows the title, an age
 * label, and either rating with votes or a subtitle. setBanner fills these views from a
 * StandardBanner and sizes the image by its bitmap's aspect ratio. Once a usable width is known,
 * it wraps the banner's description and disclaimer into extra two-line flipper pages. Runnables
 * posted to the view's queue fix the title width after layout, measure the flipper width with a
 * few delayed retries, and advance the flipper every four seconds; setViewSettings stores the
 * style that those text pages later read.
 */
package com.my.target.core.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.my.target.core.Logger2;
import com.my.target.core.engines.MyTargetClickListener;
import com.my.target.core.models.ViewSettings;
import com.my.target.core.models.banners.StandardBanner;
import com.my.target.core.utils.FlipperAnimations;
import com.my.target.core.utils.UiUtils;
import com.my.target.nativeads.views.StarsRatingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ViewConstructor")
public class StandardNativeView extends RelativeLayout
{
	/**
	 * View height in pixels. It sets the image height, the height of each extra flipper page,
	 * half-height rows on the first page, and the CTA width bounds.
	 */
	private final int height;
	private final LinearLayout contentLayout;
	private final RelativeLayout titleContainer;
	private final RelativeLayout infoContainer;
	private final FrameLayout imageContainer;
	private final BorderedTextView ageView;
	private final TextView titleView;
	private final TextView descriptionView;
	private final StarsRatingView ratingView;
	private final TextView votesView;
	private final ViewFlipper flipper;
	private final CacheImageView image;
	private final Button ctaButton;
	private final UiUtils displayUtils;

	/**
	 * Kept so drawTextLayouts and onConfigurationChanged can rebuild pages from the last banner;
	 * stays null until setBanner runs.
	 */
	private StandardBanner banner;
	private ViewSettings style;
	/**
	 * Width passed to setBanner; 0 means unknown, so the flipper is measured after layout instead.
	 */
	private int maxWidth;
	private float lineSpacing;
	private 	int textSize;
	private int titleTextSize;
	private int ctaTextSize;
	private int ageTextSize;
	private int ratingWidth;
	private int ratingHeight;
	private int votesTextSize;
	private int ctaMinWidth;
	private int ctaMaxWidth;
	private String bannerId;
	private EngineListener engineListener;

	/**
	 * Shared budget of delayed re-measurements in drawTextLayouts; it is decremented but never
	 * restored here.
	 */
	private int retryCount = 3;

	/**
	 * Runs after layout so the flipper has a real width, and caps the title so the age label
	 * beside it still fits.
	 */
	private final Runnable textWidthUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			final int flipperWidth = StandardNativeView.this.flipper.getWidth();
			if (flipperWidth > 0)
			{
				// Estimates the label width at 10dp per character. For example, with "18+",
				// flipper width 400 px and 10dp = 20 px, the title gets 400 − 60 − 20 = 320 px.
				int ageViewWidth = StandardNativeView.this.ageView.getText().length() * StandardNativeView.this.displayUtils.dpToPx(10);
				int maxWidth = flipperWidth - ageViewWidth - StandardNativeView.this.displayUtils.dpToPx(10);
				StandardNativeView.this.titleView.setMaxWidth(maxWidth);
			}
		}
	};

	/**
	 * Advances the flipper and reposts itself every 4000 ms, so rotation continues only while each
	 * run decides to go on.
	 */
	private final Runnable flipTask = new Runnable()
	{
		@Override
		public final void run()
		{
			boolean engineResume = true;
			if ((StandardNativeView.this.engineListener != null)
					&& (StandardNativeView.this.flipper.getDisplayedChild() == StandardNativeView.this.flipper.getChildCount() - 1))
			{
				// On the last page, rotation back to the first is held while the listener reports
				// an interaction; the task then does not repost, and a later scheduleFlipping or
				// resetToFirst must restart it.
				engineResume = !StandardNativeView.this.engineListener.isInteracting();
			}
			// With only the first page there is nothing to flip, so the chain ends without
			// reposting.
			if (engineResume && (StandardNativeView.this.flipper.getChildCount() > 1))
			{
				StandardNativeView.this.flipper.showNext();
				StandardNativeView.this.postDelayed(StandardNativeView.this.flipTask, 4000L);
			}
		}
	};

	/**
	 * Shared by the image container, the flipper and the CTA button, so a click on any of them
	 * reports the same current banner id; without a listener it does nothing.
	 */
	private final OnClickListener clickHandler = new OnClickListener()
	{

		@Override
		public final void onClick(View v)
		{
			if (StandardNativeView.this.clickListener != null)
			{
				StandardNativeView.this.clickListener.onClick(StandardNativeView.this.bannerId);
			}
		}
	};

	/**
	 * Measures the flipper's inner width (width minus horizontal padding) after layout and uses it
	 * to build the text pages.
	 */
	private final Runnable widthMeasureTask = new Runnable()
	{
		@Override
		public final void run()
		{
			int maxWidth = StandardNativeView.this.flipper.getWidth()
					- StandardNativeView.this.flipper.getPaddingLeft()
					- StandardNativeView.this.flipper.getPaddingRight();
			if (StandardNativeView.this.engineListener != null)
			{
				// Lets the host replace the measured width before text is wrapped against it.
				maxWidth = StandardNativeView.this.engineListener.getAdjustedWidth(maxWidth);
			}
			StandardNativeView.this.drawTextLayouts(maxWidth);
		}
	};

	private MyTargetClickListener clickListener;

	/**
	 * Creates every child view once; setBanner and setViewSettings later only change their
	 * content, visibility and layout params.
	 */
	private StandardNativeView(int height, String viewStyle, Context context, byte ignored)
	{
		super(context, null);

		this.height = height;
		displayUtils = new UiUtils(context);

		image = new CacheImageView(context);
		imageContainer = new FrameLayout(context);
		flipper = new ViewFlipper(context);
		contentLayout = new LinearLayout(context);
		ctaButton = new Button(context);
		titleView = new TextView(context);
		ageView = new BorderedTextView(context);
		ratingView = new StarsRatingView(context);
		votesView = new TextView(context);
		descriptionView = new TextView(context);
		titleContainer = new RelativeLayout(context);
		infoContainer = new RelativeLayout(context);

		// Only this exact style string selects the larger sizes; any other value, including null,
		// gets the smaller set.
		if ("standard_728x90".equals(viewStyle))
		{
			this.textSize = 20;
			this.titleTextSize = 24;
			this.ctaTextSize = 32;
			this.ageTextSize = 16;
			this.ratingWidth = 146;
			this.ratingHeight = 24;
			this.votesTextSize = 24;
			// CTA width bounds scale with view height; for example, height 90 gives 180 to 270 px
			// here and 90 to 180 px in the other branch.
			this.ctaMinWidth = 2 * height;
			this.ctaMaxWidth = 3 * height;
		}
		else
		{
			this.textSize = 15;
			this.titleTextSize = 16;
			this.ctaTextSize = 20;
			this.ageTextSize = 10;
			this.ratingWidth = 73;
			this.ratingHeight = 12;
			this.votesTextSize = 16;
			this.ctaMinWidth = height;
			this.ctaMaxWidth = 2 * height;
		}

		lineSpacing = 1.2f;

		// Fixed ids let the RelativeLayout rules below refer to siblings: the flipper sits right
		// of the image and left of the button, and the age label sits right of the title.
		image.setId(401);
		imageContainer.setOnClickListener(clickHandler);

		ctaButton.setId(403);
		ctaButton.setPadding(displayUtils.dpToPx(8), displayUtils.dpToPx(8), displayUtils.dpToPx(8), displayUtils.dpToPx(8));
		ctaButton.setMinimumWidth(ctaMinWidth);
		ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, ctaTextSize);
		ctaButton.setMaxWidth(ctaMaxWidth);
		ctaButton.setOnClickListener(clickHandler);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(ALIGN_PARENT_RIGHT, TRUE);
		ctaButton.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(LEFT_OF, ctaButton.getId());
		params.addRule(RIGHT_OF, image.getId());
		flipper.setLayoutParams(params);
		flipper.setInAnimation(FlipperAnimations.createInAnimation());
		flipper.setOutAnimation(FlipperAnimations.createOutAnimation());
		flipper.setOnClickListener(clickHandler);

		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// The two rows of the first page each take half the view height.
		titleContainer.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height / 2));
		titleContainer.setGravity(Gravity.CENTER_VERTICAL);

		titleView.setId(402);
		titleView.setMaxLines(1);
		titleView.setHorizontallyScrolling(true);
		titleView.setSingleLine(true);
		titleView.setMaxEms(25);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.rightMargin = displayUtils.dpToPx(4);
		params.leftMargin = displayUtils.dpToPx(4);
		params.topMargin = displayUtils.dpToPx(2);
		params.addRule(CENTER_VERTICAL);
		titleView.setLayoutParams(params);

		ageView.setId(400);
		ageView.setBorder(1, Color.GRAY);
		ageView.setGravity(Gravity.CENTER);
		ageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ageTextSize);
		ageView.setPadding(displayUtils.dpToPx(2), displayUtils.dpToPx(4), 0, 0);
		ageView.setLines(1);
		params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);
		params.topMargin = displayUtils.dpToPx(2);
		params.addRule(RIGHT_OF, titleView.getId());
		ageView.setLayoutParams(params);

		infoContainer.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height / 2));

		ratingView.setId(404);
		// Rating width and height are in dp and converted to pixels; they differ between the two
		// styles.
		params = new RelativeLayout.LayoutParams(displayUtils.dpToPx(ratingWidth), displayUtils.dpToPx(ratingHeight));
		params.leftMargin = displayUtils.dpToPx(4);
		params.topMargin = displayUtils.dpToPx(4);
		params.bottomMargin = displayUtils.dpToPx(2);
		params.addRule(CENTER_VERTICAL);
		ratingView.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RIGHT_OF, ratingView.getId());
		params.addRule(CENTER_VERTICAL);
		votesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, votesTextSize);
		votesView.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = displayUtils.dpToPx(4);
		descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, votesTextSize);
		descriptionView.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);

		// Clearing the transformation method shows the CTA text as supplied, without a
		// transformation from the button's theme such as upper-casing.
		ctaButton.setTransformationMethod(null);

		// The image container is added after the image and gets the same layout params in
		// setBanner, so it overlays the image and catches its clicks.
		addView(image);
		addView(imageContainer);
		addView(ctaButton);
		infoContainer.addView(ratingView);
		infoContainer.addView(votesView);
		infoContainer.addView(descriptionView);
		titleContainer.addView(titleView);
		titleContainer.addView(ageView);
		contentLayout.addView(titleContainer);
		contentLayout.addView(infoContainer);
		// The content layout is the flipper's first child; every later child is a text page built
		// by drawTextLayouts.
		flipper.addView(contentLayout);

		addView(flipper);
	}

	/**
	 * Counts flipper pages, including the first content page.
	 */
	public final int getAdBannersCount()
	{
		return flipper.getChildCount();
	}

	/**
	 * Removes the pending flip task too, since flipTask posts itself and would otherwise keep
	 * advancing.
	 */
	public final void pauseFlipping()
	{
		flipper.stopFlipping();
		removeCallbacks(flipTask);
	}

	/**
	 * With refresh, jumps to the first page and then restarts the four-second rotation; without
	 * it, only the rotation is restarted.
	 */
	public final void resetToFirst(boolean refresh)
	{
		if (refresh && (flipper.getDisplayedChild() != 0))
		{
			// Animations are detached so the jump to page 0 happens instantly, then put back.
			Animation inAnimation = flipper.getInAnimation();
			Animation outAnimation = flipper.getOutAnimation();
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			flipper.setDisplayedChild(0);
			// They are restored only when both existed, so a flipper with one animation missing
			// stays without animations.
			if ((inAnimation != null) && (outAnimation != null))
			{
				flipper.setInAnimation(inAnimation);
				flipper.setOutAnimation(outAnimation);
			}
		}
		scheduleFlipping();
	}

	/**
	 * Must run before onConfigurationChanged, which replays it with the stored banner and width. A
	 * maxWidth of 0 defers text-page building until the flipper is laid out.
	 */
	public void setBanner(StandardBanner newBanner, int maxWidth)
	{
		this.maxWidth = maxWidth;
		bannerId = newBanner.getId();
		banner = newBanner;
		// Store banners show rating and votes; every other navigation type shows the subtitle in
		// that row instead.
		if ("store".equalsIgnoreCase(newBanner.getNavigationType()))
		{
			descriptionView.setVisibility(GONE);
			ratingView.setVisibility(VISIBLE);
			votesView.setVisibility(VISIBLE);
		}
		else
		{
			descriptionView.setVisibility(VISIBLE);
			ratingView.setVisibility(GONE);
			votesView.setVisibility(GONE);
		}
		// Pending width and flip tasks and the text pages belong to the previous banner and are
		// dropped before the new content is set.
		removeCallbacks(flipTask);
		removeCallbacks(textWidthUpdater);
		// Child 0 is the content layout and is kept; the remaining children are text pages from
		// the earlier banner.
		while (flipper.getChildCount() > 1)
		{
			flipper.removeViewAt(flipper.getChildCount() - 1);
		}
		titleView.setText(newBanner.getTitle());
		descriptionView.setText(newBanner.getSubtitle());
		ratingView.setRating(newBanner.getRating());
		votesView.setText(String.valueOf(newBanner.getVotes()));
		// An empty or null CTA text falls back to a fixed symbol, so the button is never blank.
		ctaButton.setText(TextUtils.isEmpty(newBanner.getCtaText()) ? "\u279C" : newBanner.getCtaText());
		if (!TextUtils.isEmpty(newBanner.getAgeRestrictions()))
		{
			ageView.setVisibility(VISIBLE);
			ageView.setText(newBanner.getAgeRestrictions());
		}
		else
		{
			ageView.setVisibility(GONE);
		}
		if ((newBanner.getImage() != null) && (newBanner.getImage().getData() != null))
		{
			Bitmap bitmap = newBanner.getImage().getData();
			image.setImageBitmap(bitmap);
			String adType = newBanner.getType();
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			RelativeLayout.LayoutParams params;
			// Only "teaser" and "banner" types lay the image out; for other types the bitmap is
			// set but sizes and visibility stay as before.
			if ("teaser".equals(adType))
			{
				ctaButton.setVisibility(VISIBLE);
				flipper.setVisibility(VISIBLE);
				if ((width != 0) && (height != 0))
				{
					// Width keeps the bitmap's aspect ratio at view height: a 200×100 bitmap at
					// height 90 gives 90 / 0.5 = 180 px.
					params = new RelativeLayout.LayoutParams(
							(int) (this.height / (height / (float) width)), this.height);
				}
				else
				{
					params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, this.height);
				}
				image.setPadding(displayUtils.dpToPx(2), displayUtils.dpToPx(2), displayUtils.dpToPx(2), displayUtils.dpToPx(2));
				image.setLayoutParams(params);
				imageContainer.setLayoutParams(params);
				// The same params object was given to the container, so these rules apply to both
				// the image and the container.
				params.addRule(ALIGN_PARENT_LEFT, TRUE);
				params.addRule(CENTER_VERTICAL, TRUE);
				image.setLayoutParams(params);
			}
			else if ("banner".equals(adType))
			{
				int imageWidth;
				if (height != 0)
				{
					// Integer form of the same ratio: 90 × 200 / 100 = 180 px. Here the image
					// alone fills the view, so the CTA and flipper are hidden.
					imageWidth = this.height * width / height;
				}
				else
				{
					imageWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				ctaButton.setVisibility(GONE);
				flipper.setVisibility(GONE);
				params = new RelativeLayout.LayoutParams(imageWidth, this.height);
				params.addRule(CENTER_HORIZONTAL);
				image.setLayoutParams(params);
				imageContainer.setLayoutParams(params);
			}
		}
		// Reads the label text, so a banner without age restrictions (label set GONE but its old
		// text kept) can still trigger the title-width update.
		if (!TextUtils.isEmpty(ageView.getText()))
		{
			post(textWidthUpdater);
		}
		// A caller-supplied width is used at once; otherwise measuring waits until the view has
		// been laid out.
		if (maxWidth == 0)
		{
			post(widthMeasureTask);
		}
		else
		{
			drawTextLayouts(maxWidth);
		}
	}

	/**
	 * The listener may change the wrap width and can hold rotation on the last page; null turns
	 * both off.
	 */
	public void setEngineListener(EngineListener engineListener)
	{
		this.engineListener = engineListener;
	}

	/**
	 * Receives the banner id on clicks; null makes clicks do nothing.
	 */
	public void setMyTargetClickListener(MyTargetClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	/**
	 * Applies colours and weights to existing views at once; the style is also stored because text
	 * pages are built later and read its description and disclaimer settings.
	 */
	public void setViewSettings(ViewSettings style, boolean needTransparentBackground)
	{
		this.style = style;
		titleView.setTextColor(style.getTitleColor());
		if (style.isTitleBold())
		{
			titleView.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			titleView.setTypeface(null, Typeface.NORMAL);
		}
		ageView.setTextColor(style.getAgeRestrictionsTextColor());
		ageView.setBorder(2, style.getAgeRestrictionsBorderColor());
		ageView.setBackgroundColor(style.getAgeRestrictionsBackgroundColor());
		descriptionView.setTextColor(style.getSubtitleColor());
		if (style.isSubtitleBold())
		{
			descriptionView.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			descriptionView.setTypeface(null, Typeface.NORMAL);
		}
		votesView.setTextColor(style.getVotesColor());
		if (style.isVotesBold())
		{
			votesView.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			votesView.setTypeface(null, Typeface.NORMAL);
		}
		image.setBackgroundColor(style.getBackgroundColor());
		// The image container gets a transparent normal colour and a darker pressed colour, so it
		// only shows over the image while pressed.
		UiUtils.applyBackground(imageContainer, 0, UiUtils.darken(style.getPressedBackgroundColor()));
		UiUtils.applyBackground(flipper, style.getBackgroundColor(), style.getPressedBackgroundColor());
		// With a transparent request the root drops its own background; the flipper, image and
		// button keep theirs.
		if (needTransparentBackground)
		{
			setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			UiUtils.applyBackground(this, style.getBackgroundColor(), style.getPressedBackgroundColor());
		}
		UiUtils.applyBackground(ctaButton, style.getCtaBackgroundColor(), style.getCtaPressedBackgroundColor());
		ctaButton.setTextColor(style.getCtaTextColor());
		if (style.isCtaBold())
		{
			ctaButton.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			ctaButton.setTypeface(null, Typeface.NORMAL);
		}
	}

	/**
	 * Instantiates a new standard ad view.
	 *
	 * @param height    view height in pixels
	 * @param viewStyle view style; "standard_728x90" selects the larger text and control sizes
	 * @param context   context to use
	 */
	public StandardNativeView(int height, String viewStyle, Context context)
	{
		this (height, viewStyle, context, (byte) 0);
	}

	/**
	 * After rotation the sizes change, so the pages are rebuilt. Only the first flipper
	 * child is kept, then setBanner runs again with the stored banner and width.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		removeCallbacks(textWidthUpdater);
		flipper.setDisplayedChild(0);
		while (flipper.getChildCount() > 1)
		{
			flipper.removeViewAt(flipper.getChildCount() - 1);
		}
		setBanner(banner, maxWidth);
		scheduleFlipping();
	}

	/**
	 * Appends text pages to the flipper, each one view height tall with up to two single-line
	 * TextViews. Description lines come first, and disclaimer lines continue filling the last
	 * page.
	 */
	private void drawTextLayouts(int maxWidth)
	{
		// A zero width means layout has not happened yet; it re-measures after 100 ms until the
		// retry budget runs out, then only logs.
		if (maxWidth == 0)
		{
			if (0 < retryCount)
			{
				--retryCount;
				postDelayed(widthMeasureTask, 100L);
			}
			else
			{
				Logger2.log("failed to get banner width, unable to draw description and disclaimer properly");
			}
		}
		else if (banner == null)
		{
			Logger2.log("unable to draw description and disclaimer: no current banner");
		}
		else
		{
			// Shared by both loops, so with three description lines and two disclaimer lines the
			// pages are [d1, d2], [d3, x1], [x2].
			LinearLayout layout = null;
			ViewGroup.LayoutParams params;
			if (!TextUtils.isEmpty(banner.getDescription()))
			{
				Paint descriptionPaint = new Paint();
				// The measuring paint uses the same sp size and weight as the TextViews, so
				// wrapped lines match what is drawn.
				descriptionPaint.setTextSize(displayUtils.spToPx(textSize));
				if ((style != null) && style.isDescriptionBold())
				{
					descriptionPaint.setTypeface(Typeface.DEFAULT_BOLD);
				}
				else
				{
					descriptionPaint.setTypeface(Typeface.DEFAULT);
				}
				List<String> descriptionLines = wrapText(
						banner.getDescription(),
						maxWidth,
						descriptionPaint);
				for (String line: descriptionLines)
				{
					// each flipper page holds at most two lines
					if ((layout == null) || (layout.getChildCount() > 1))
					{
						// A page is as tall as the whole view, replacing the two half-height rows
						// of the first page while shown.
						params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, height);
						layout = new LinearLayout(getContext());
						layout.setGravity(Gravity.CENTER_VERTICAL);
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.setLayoutParams(params);
						flipper.addView(layout);
					}
					TextView view = new TextView(getContext());
					view.setGravity(Gravity.CENTER_VERTICAL);
					view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
					view.setLineSpacing(0f, lineSpacing);
					view.setLines(1);
					if (style != null)
					{
						view.setTextColor(style.getDescriptionColor());
					}
					if ((style != null) && style.isDescriptionBold())
					{
						view.setTypeface(null, Typeface.BOLD);
					}
					else
					{
						view.setTypeface(null, Typeface.NORMAL);
					}
					view.setText(line);
					layout.addView(view);
				}
			}
			// Disclaimer lines get their own paint, colour and weight from the style, but the same
			// size and page layout as the description.
			if (!TextUtils.isEmpty(banner.getDisclaimer()))
			{
				Paint disclaimerPaint = new Paint();
				disclaimerPaint.setTextSize(displayUtils.spToPx(textSize));
				if ((style != null) && style.isDisclaimerBold())
				{
					disclaimerPaint.setTypeface(Typeface.DEFAULT_BOLD);
				}
				else
				{
					disclaimerPaint.setTypeface(Typeface.DEFAULT);
				}
				List<String> disclaimerLines = wrapText(
						banner.getDisclaimer(),
						maxWidth,
						disclaimerPaint);
				for (String line: disclaimerLines)
				{
					if ((layout == null) || (layout.getChildCount() > 1))
					{
						params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, height);
						layout = new LinearLayout(getContext());
						layout.setGravity(Gravity.CENTER_VERTICAL);
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.setLayoutParams(params);
						flipper.addView(layout);
					}
					TextView view = new TextView(getContext());
					view.setGravity(Gravity.CENTER_VERTICAL);
					view.setLineSpacing(0f, lineSpacing);
					view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
					view.setLines(1);
					if (style != null)
					{
						view.setTextColor(style.getDisclaimerColor());
					}
					if ((style != null) && style.isDisclaimerBold())
					{
						view.setTypeface(null, Typeface.BOLD);
					}
					else
					{
						view.setTypeface(null, Typeface.NORMAL);
					}
					view.setText(line);
					layout.addView(view);
				}
			}
		}
	}

	/**
	 * Greedy word wrap. Each word is added to the current line until the joined text would reach
	 * maxWidth; words at least maxWidth wide are first cut into pieces. The last unfinished line
	 * is emitted at the end.
	 */
	private static List<String> wrapText(String text, float maxWidth, Paint paint)
	{
		List<String> lines = new ArrayList<String>();
		List<String> wordsInLine = new ArrayList<String>();
		// Splits on each single whitespace character, so consecutive spaces yield empty words that
		// still take a slot in the line.
		String[] words = text.split("\\s");
		for (String word: words)
		{
			// A word exactly maxWidth wide is sent to breakWord, which returns it whole, since
			// that check uses <=.
			if (paint.measureText(word) < maxWidth)
			{
				addWordToLine(maxWidth, paint, lines, wordsInLine, word);
			}
			else
			{
				List<String> lettersToBreakWith = breakWord(word, maxWidth, paint);
				for (String letter: lettersToBreakWith)
				{
					addWordToLine(maxWidth, paint, lines, wordsInLine, letter);
				}
			}
		}
		if (!wordsInLine.isEmpty())
		{
			lines.add(TextUtils.join(" ", wordsInLine));
		}
		return lines;
	}

	/**
	 * Cuts a word into pieces narrower than maxWidth. For example, "abcdef" at 10 px per letter
	 * with maxWidth 25 gives "ab", "cd" and "ef".
	 */
	private static List<String> breakWord(String word, float maxWidth, Paint paint)
	{
		// Empty words and words that fit are returned unchanged as a single piece.
		if (TextUtils.isEmpty(word) || (paint.measureText(word) <= maxWidth))
		{
			return Collections.singletonList(word);
		}
		List<String> wordBreaks = new ArrayList<String>();
		int startIndex = 0;
		for (int curIndex = 1; curIndex <= word.length(); ++curIndex)
		{
			// Once the growing piece reaches maxWidth, everything except its last character is
			// emitted, and that character starts the next piece.
			if (paint.measureText(word.substring(startIndex, curIndex)) >= maxWidth)
			{
				wordBreaks.add(word.substring(startIndex, curIndex - 1));
				startIndex = curIndex - 1;
			}
			if (curIndex == word.length())
			{
				wordBreaks.add(word.substring(startIndex, curIndex));
			}
		}
		return wordBreaks;
	}

	/**
	 * Appends word to the current line; if that makes it too wide, the line is emitted without the
	 * word and a new line starts with it.
	 */
	private static void addWordToLine(float maxWidth, Paint paint,
			List<String> lines, List<String> wordsInLine, String word)
	{
		wordsInLine.add(word);
		// Measures the line as it will be shown, with single spaces. For example, with maxWidth
		// 100, "hello world" at 90 px plus "foo" reaches 120 px, so "hello world" is emitted and
		// "foo" starts the next line.
		if (paint.measureText(TextUtils.join(" ", wordsInLine)) >= maxWidth)
		{
			wordsInLine.remove(wordsInLine.size() - 1);
			lines.add(TextUtils.join(" ", wordsInLine));
			wordsInLine.clear();
			wordsInLine.add(word);
		}
	}

	/**
	 * Removes any pending flip first so only one flipTask chain is ever queued.
	 */
	private void scheduleFlipping()
	{
		removeCallbacks(flipTask);
		postDelayed(flipTask, 4000L);
	}

	/**
	 * Host hooks consulted while wrapping text and while rotating pages.
	 */
	public interface EngineListener
	{
		/**
		 * Receives the measured flipper inner width and returns the width to wrap text against.
		 */
		int getAdjustedWidth(int maxWidth);

		/**
		 * True holds the flipper on its last page and ends the rotation chain.
		 */
		boolean isInteracting();
	}
}
