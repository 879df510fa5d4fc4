/*
 * Estimates what each image attachment would weigh at every ScaleSize and collects per-scale
 * totals. The constructor queues one CalcImageSizeCommand per image and scale, and puts non-image
 * attachments unchanged into every bucket. As each child finishes, onExecuteCommand times it, and
 * recordScaling adds its size to AttachScalesData and logs an event. getResult returns that
 * AttachScalesData, whose buckets hold a size sum, the entries to use and whether any downscaling
 * happened. ScaleSize also acts as a dialog action that formats its label from a size stored on
 * the constant.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.MailAttachEntryWrapper;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;

import tormail.mail.ru.R;

import unnamed.ActionsDialogFragment;
import unnamed.AnalyticsLoggerProvider;
import unnamed.BaseMailboxCommand;
import unnamed.CalcImageSizeCommand;
import unnamed.CommandResult;
import unnamed.DetachedContext;

public class CalcImageAttachSizes extends BaseMailboxCommand {

    private final AttachScalesData scalesData = new AttachScalesData();

    public CalcImageAttachSizes(Context context, MailboxContext mailboxContext, List<MailAttacheEntry> attaches) {
        super(context, mailboxContext);
        for (MailAttacheEntry entry : attaches) {
            final String contentType = entry.getContentType();
            // An entry counts as an image when its type contains "image" anywhere; a null type
            // takes the non-image path. For example, two images and one PDF queue 8 child
            // commands.
            if (contentType != null && contentType.contains("image")) {
                for (ScaleSize scale : ScaleSize.values()) {
                    // An entry wrapped by an earlier calculation is unwrapped, so sizes are
                    // computed from the underlying attachment.
                    MailAttacheEntry wrappedEntry = entry instanceof MailAttachEntryWrapper ? ((MailAttachEntryWrapper) entry).getWrappedEntry() : entry;
                    addCommand(new CalcImageSizeCommand(context, new CalcImageSizeCommand.ImageSizeParams(wrappedEntry, scale)));
                }
            } else {
                scalesData.addNotImageAttach(entry);
            }
        }
    }

    /**
     * Returns the live object, not a copy, so later recordings show up in it.
     */
    public synchronized AttachScalesData getScalesData() {
        return scalesData;
    }

    @CheckForNull
    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        // Timing starts before super runs the child, so Processing_Time covers the whole child
        // execution in milliseconds.
        long start = new Date().getTime();
        T result = super.onExecuteCommand(cmd);
        // A null child result records nothing, and that bucket's sum then lacks this image. The
        // casts rely on every child being a CalcImageSizeCommand, which holds because the
        // constructor adds no other kind.
        if (result != null) {
            ScaleSize currentScale = ((CalcImageSizeCommand.ImageSizeParams) cmd.getParams()).getScaleSize();
            double sizeToAdd = ((CalcImageSizeCommand.ImageSizeResult) result).getSize();
            int sampleSize = ((CalcImageSizeCommand.ImageSizeResult) result).getSampleSize();
            long executionTime = new Date().getTime() - start;
            recordScaling(currentScale,
                    sizeToAdd,
                    ((CalcImageSizeCommand.ImageSizeParams) cmd.getParams()).getAttach(),
                    sampleSize,
                    executionTime);
        }
        return result;
    }

    @Override
    public Object getResult() {
        return getScalesData();
    }

    /**
     * Constants are singletons, so the scaledSize set through setAttachScalesSizeKb is shared by
     * every user of that constant until it is set again. ACTUAL has size 0.
     */
    public enum ScaleSize implements ActionsDialogFragment.AttachAction {
        SMALL(480, R.string.scale_attach_small, R.string.resize_small),
        MEDIUM(960, R.string.scale_attach_medium, R.string.resize_medium),
        BIG(1920, R.string.scale_attach_big, R.string.resize_large),
        ACTUAL(0, R.string.actual, R.string.resize_actual);

        private int size;
        private int resId;
        private int tagResId;
        private double scaledSize;

        ScaleSize(int size, int resId, int tagResId) {
            this.size = size;
            this.resId = resId;
            this.tagResId = tagResId;
        }

        public int getSize() {
            return size;
        }

        @Override
        public String toString(Context context) {
            // The number and unit both come from scaledSize. After setAttachScalesSizeKb(2048000),
            // scaledSize is 2000, shown as about 1.95 with the megabytes string. A value of 500 is
            // shown as 500 with kilobytes.
            return context.getResources().getString(resId, toDisplayUnit(scaledSize), getUnitString(context, scaledSize));
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(tagResId);
        }

        @Override
        public int getIconResId() {
            return 0;
        }

        @Override
        public int getId() {
            // Ids follow declaration order, so reordering the constants changes them.
            return ordinal();
        }

        private double toDisplayUnit(double size) {
            double result = size;
            if (size > 1024) {
                result = size / 1024;
            }
            return result;
        }

        public void setAttachScalesSizeKb(double scaledSizeKb) {
            this.scaledSize = scaledSizeKb / 1024;
        }

        private String getUnitString(Context context, double size) {
            if (size > 1024) {
                return context.getString(R.string.megobytes);
            } else {
                return context.getString(R.string.kilobytes);
            }
        }
    }

    @Analytics
    private void recordScaling(ScaleSize currentScale, double sizeToAdd, MailAttacheEntry attach, int sampleSize, long executionTime) {
        // Data is stored before the DetachedContext check, so it is kept even when no event is
        // sent.
        scalesData.addSize(currentScale, sizeToAdd, attach, sampleSize);
        final Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Quality", String.valueOf(currentScale));
        params.put("Attach_name", String.valueOf(attach.getFullName()));
        params.put("Processing_Time", String.valueOf(executionTime));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Compress_Image_State", params);
        }
    }

    public static class AttachScalesData implements Serializable {

        /**
         * All four keys are put up front, so a lookup by any ScaleSize never gets null.
         */
        Map<ScaleSize, ScaleBucket> mScaleDimensions = new HashMap<ScaleSize, ScaleBucket>() {
            {
                put(ScaleSize.SMALL, new ScaleBucket());
                put(ScaleSize.MEDIUM, new ScaleBucket());
                put(ScaleSize.BIG, new ScaleBucket());
                put(ScaleSize.ACTUAL, new ScaleBucket());
            }
        };


        public void addSize(ScaleSize scaleSize, double size, MailAttacheEntry attach, int sampleSize) {
            ScaleBucket data = mScaleDimensions.get(scaleSize);
            data.addSize(size);
            // ACTUAL keeps the original entry; the other scales store a wrapper carrying the
            // sample size and the size truncated to long.
            data.addScaleAttachments(scaleSize == ScaleSize.ACTUAL ? attach : new MailAttachEntryWrapper(attach, sampleSize, (long) size));
            // The flag is sticky and never set for ACTUAL. For example, MEDIUM with sampleSize 2
            // marks the bucket, and later sampleSize 1 results leave it marked.
            if (!data.isHasScale() && sampleSize != 1 && scaleSize != ScaleSize.ACTUAL) {
                data.setHasScale(true);
            }
        }

        public double getScaledSize(ScaleSize scaleSize) {
            return mScaleDimensions.get(scaleSize).getSize();
        }

        public List<MailAttacheEntry> getScaledAttachEntry(ScaleSize scaleSize) {
            return mScaleDimensions.get(scaleSize).getScaleAttachments();
        }

        public boolean isAttachHasScale(ScaleSize scaleSize) {
            return mScaleDimensions.get(scaleSize).isHasScale();
        }

        /**
         * Non-images count in full at every scale, so each bucket's sum and list include them.
         */
        public void addNotImageAttach(MailAttacheEntry attach) {
            for (ScaleBucket data : mScaleDimensions.values()) {
                data.addScaleAttachments(attach);
                data.addSize(attach.getSize());
            }
        }

        /**
         * Only addSize sets flags from results, and never on ACTUAL, so this reports downscaling
         * at the reduced scales.
         */
        public boolean hasScaledAttachments() {
            for (ScaleBucket data : mScaleDimensions.values()) {
                if (data.isHasScale()) {
                    return true;
                }
            }
            return false;
        }

        private static final long serialVersionUID = -7036934239628052915L;

        static class ScaleBucket implements Serializable {
            private double mSize;
            private List<MailAttacheEntry> mScaleAttachments = new ArrayList<>();
            private boolean hasScale;

            /**
             * Private, so only the enclosing AttachScalesData creates buckets.
             */
            private ScaleBucket() {
            }

            public double getSize() {
                return mSize;
            }

            public void addSize(double size) {
                mSize += size;
            }

            public boolean isHasScale() {
                return hasScale;
            }

            public void setHasScale(boolean hasScale) {
                this.hasScale = hasScale;
            }

            public List<MailAttacheEntry> getScaleAttachments() {
                return mScaleAttachments;
            }

            public void addScaleAttachments(MailAttacheEntry attach) {
                mScaleAttachments.add(attach);
            }


            private static final long serialVersionUID = -3906615153781811354L;
        }
    }
}
