/*
 * Fills an attachment tile from an AttachInformation. bind finds or creates the AttachmentHolder
 * cached in the view tag and passes it to bindHolder. bindHolder stores the attachment's hash on
 * the item view, resets the preview to a fixed size and fills it, then hands the holder to
 * AttachThumbnailLoader together with a ThumbnailLoadedListener. The preview step uses
 * FileTypeProvider to choose resources by extension and marks link or cloud attachments. It shows
 * either a size label or a name, size and extension block, depending on hasThumbnail.
 * isThumbnailReady lets callers ask whether an image tile already holds a loaded bitmap.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.pelraro.fragments.view.AutoRotateImageView;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.FileType;

import tormail.mail.ru.R;

public class AttachmentViewBinder {

    private final int width;
    private final int height;
    private final Context context;
    private final int maxWidth;
    /**
     * Resolves an extension to a FileType through the MediaTypeResolver hooks that
     * FileTypeProvider overrides.
     */
    private FileTypeProvider fileTypes;
    
    public AttachmentViewBinder(Context context) {
        this.context = context;
        this.fileTypes = new FileTypeProvider();
        maxWidth = context.getResources().getDimensionPixelSize(R.dimen.attachment_max_width);
        height = context.getResources().getDimensionPixelSize(R.dimen.attachment_height);
        width = context.getResources().getDimensionPixelSize(R.dimen.attachment_width);
    }

    /**
     * Creating the holder only when the tag is empty means findViewById runs once per view,
     * however many times the view is rebound.
     */
    public void bind(View view, AttachInformation information) {
        AttachmentHolder holder = (AttachmentHolder) view.getTag();
        if (holder == null) {
            holder = new AttachmentHolder(view);
            view.setTag(holder);
        }
        bindHolder(holder, information);
    }

    public void bindHolder(AttachmentHolder holder, AttachInformation information) {
        final int hash = information.hashCode();
        // The hash goes under a separate tag key, so it does not replace the holder that bind
        // keeps in the view's plain tag.
        holder.itemView.setTag(R.id.attach_hash_tag, hash);
        bindPreview(holder, information);
        loadThumbnail(holder, information);
    }

    private void bindPreview(AttachmentHolder holder, AttachInformation information) {
        // New params on each bind reset the preview to width by height; maxWidth is passed only to
        // the thumbnail loader.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        holder.attachInternal.setLayoutParams(layoutParams);
        bindFileType(holder, information);
        holder.frame.setVisibility(View.INVISIBLE);
        bindTag(holder, information);
        // Attachments with a thumbnail show only the size over the preview; the others show the
        // size, file name and extension in the info block instead.
        if (information.hasThumbnail()) {
            holder.mediaFileSize.setVisibility(View.VISIBLE);
            holder.unknownFileInfo.setVisibility(View.GONE);
            holder.mediaFileSize.setText(getFileSize(information));
        } else {
            holder.mediaFileSize.setVisibility(View.GONE);
            holder.unknownFileInfo.setVisibility(View.VISIBLE);
            holder.unknownFileSize.setText(getFileSize(information));
            holder.unknownFileName.setText(FileUtils.getFileName(information.getFullName()));
            holder.unknownFileExtension.setText(getFileExtension(information));
        }
    }

    private String getFileSize(AttachInformation information) {
        return CommonUtils.formatFileSize(context, information.getFileSizeInBytes());
    }

    private String getFileExtension(AttachInformation information) {
        return FileUtils.getExtension(information.getFullName());
    }

    private void loadThumbnail(AttachmentHolder holder, AttachInformation information) {
        // The loader gets the fixed height and the maximum width as bounds for the thumbnail it
        // produces.
        AttachThumbnailLoader.dispatchThumbnail(information, new ThumbnailLoadedListener(context, holder), context, getHeight(), getMaxWidth());
    }

    private int getHeight() {
        return height;
    }

    private int getMaxWidth() {
        return maxWidth;
    }

    private void bindTag(AttachmentHolder holder, AttachInformation information) {
        boolean isAttachLink = AttachmentHelper.isAttachLink(information);
        boolean isAttachCloud = AttachmentHelper.isCloudAttach(information);
        // An attachment that is both a link and cloud is tagged as a link, because isAttachLink is
        // tested first.
        if (!isAttachLink && !isAttachCloud) {
            holder.attachLinkIcon.setTag("");
            holder.attachLinkIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.attachLinkIcon.setTag(context.getString(isAttachLink ? R.string.tag_attach_link : R.string.tag_attach_cloud));
            holder.attachLinkIcon.setVisibility(View.VISIBLE);
        }
    }

    private void bindFileType(AttachmentHolder holder, AttachInformation information) {
        // The cast holds because every FileTypeProvider factory returns a FileType.
        final FileType type = (FileType) fileTypes.resolveType(AttachmentHelper.getExtension(information), context);
        holder.thumbnail.setBackgroundResource(type.getBackground());
        // Clearing the image means a reused view does not keep showing the previous attachment's
        // thumbnail while the new one loads.
        holder.thumbnail.setImageDrawable(null);
        holder.unknownFileInfo.setBackgroundResource(type.getTextInfoBackground());
        // For unsupported formats the extension text takes the icon's place; INVISIBLE keeps the
        // hidden view's space, so the layout does not shift.
        if (AttachmentHelper.isUnsupportedAttachFormat(context, information)) {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.previewDefaultExtension.setVisibility(View.VISIBLE);
            holder.previewDefaultExtension.setText(getExtension(information));
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(type.getRes());
            holder.previewDefaultExtension.setVisibility(View.INVISIBLE);
        }
    }

    public static String getExtension(AttachInformation information) {
        // Only the first dot is removed, wherever it occurs: ".pdf" becomes "pdf" and ".tar.gz"
        // becomes "tar.gz".
        return  AttachmentHelper.getExtension(information).replaceFirst("\\.", "");
    }

    /**
     * Non-image attachments always count as ready. An image counts as ready only once its
     * thumbnail view holds a bitmap.
     */
    public boolean isThumbnailReady(View itemView, AttachInformation item) {
        if (AttachmentHelper.isImage(item)) {
            ImageView thumbnailView = (ImageView) itemView.findViewById(R.id.attachment_thumbnail);
            Drawable drawable = thumbnailView.getDrawable();
            if (drawable == null) {
                return false;
            }
            // During a fade-in transition the loaded image is the second layer
            return drawable instanceof TransitionDrawable && ((TransitionDrawable) drawable).getNumberOfLayers() == 2 ?
                    isBitmapLoaded(((TransitionDrawable) drawable).getDrawable(1)) :
                    isBitmapLoaded(drawable);
        }
        return true;
    }

    /**
     * A drawable that is not a BitmapDrawable, such as a resource placeholder, counts as not
     * loaded.
     */
    private boolean isBitmapLoaded(Drawable drawable) {
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    /**
     * Child views of one attachment tile, looked up once in the constructor and reused on every
     * bind.
     */
    public static class AttachmentHolder extends RecyclerView.ViewHolder {

        public final AutoRotateImageView thumbnail;
        public final ImageView icon;
        public final ImageView attachLinkIcon;
        public final TextView mediaFileSize;
        public final ViewGroup unknownFileInfo;
        public final TextView unknownFileSize;
        public final TextView unknownFileName;
        public final TextView unknownFileExtension;
        public final TextView previewDefaultExtension;
        public final ViewGroup attachInternal;
        public final View frame;

        public AttachmentHolder(View itemView) {
            super(itemView);
            thumbnail = (AutoRotateImageView) itemView.findViewById(R.id.attachment_thumbnail);
            icon = (ImageView) itemView.findViewById(R.id.attachment_icon);
            attachLinkIcon = (ImageView) itemView.findViewById(R.id.attachment_attachlink_icon);
            mediaFileSize = (TextView) itemView.findViewById(R.id.media_file_size);
            unknownFileInfo = (ViewGroup) itemView.findViewById(R.id.unknown_file_info_container);
            unknownFileSize = (TextView) itemView.findViewById(R.id.unknown_file_size);
            unknownFileName = (TextView) itemView.findViewById(R.id.unknown_file_name);
            unknownFileExtension = (TextView) itemView.findViewById(R.id.unknown_file_extension);
            previewDefaultExtension = (TextView) itemView.findViewById(R.id.preview_default_extension);
            attachInternal = (ViewGroup) itemView.findViewById(R.id.attach_internal);
            frame = itemView.findViewById(R.id.attachment_frame);
        }
    }
}
