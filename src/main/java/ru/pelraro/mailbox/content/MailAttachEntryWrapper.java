/*
 * Presents an attachment as a downscaled JPEG while handing identity, naming, type and parcel data
 * to the entry it wraps. The constructor copies the wrapped entry's size, name, path and URI into
 * the base fields and adds the scale factor and scaled size. getFileSizeInBytes reports the scaled
 * size instead of the original one. getInputStreamBlocking reads the wrapped stream twice, once to
 * decode pixels and once to lift EXIF metadata, and joins both in an in-memory JPEG. Parcelling
 * writes the base fields first and the wrapped entry after them, and the parcel constructor reads
 * them back in that order.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import unnamed.StreamUtils;

public class MailAttachEntryWrapper extends MailAttacheEntry {
    private static final long serialVersionUID = -2875555723700779610L;
    /**
     * The source entry; most getters, as well as equals, hashCode and toString, forward to it.
     */
    private final MailAttacheEntry mWrapped;

    private MailAttachEntryWrapper(Parcel in) {
        super(in);
        // The base class loader lets readParcelable resolve whichever subclass of the base type
        // was written.
        mWrapped = in.readParcelable(MailAttacheEntry.class.getClassLoader());
    }

    public MailAttachEntryWrapper(MailAttacheEntry wrapped, int scaleFactor, long scaledSize) {
        super(wrapped.getFileSizeInBytes(), wrapped.getFullName(), wrapped.getFilePath(), wrapped.getUri(), scaledSize, scaleFactor);
        mWrapped = wrapped;
    }

    @Override
    public String getFilePath() {
        return mWrapped.getFilePath();
    }

    @Override
    public int hashCode() {
        return mWrapped.hashCode();
    }

    @Override
    public boolean isLocal() {
        return mWrapped.isLocal();
    }

    @Override
    public long getFileSizeInBytes() {
        // Reports the scaledSize given to the constructor, not the original size that the base
        // fields still hold.
        return getScaledSize();
    }

    @Override
    public String getContentType() {
        return mWrapped.getContentType();
    }

    @Override
    public String getCid() {
        return mWrapped.getCid();
    }

    @Override
    public boolean hasThumbnail() {
        return mWrapped.hasThumbnail();
    }

    @Override
    public Uri buildUri(Uri.Builder uriBuilder) throws UnsupportedEncodingException {
        return mWrapped.buildUri(uriBuilder);
    }

    @Override
    public String getFullName() {
        return mWrapped.getFullName();
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) throws IOException {
        // Decode the wrapped image downscaled, re-encode it as JPEG and copy the original EXIF data if present
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = getScaleFactor();
        // inSampleSize is the scale factor; for example a factor of 4 decodes a 4000x3000 image as
        // about 1000x750. The decoded bitmap is null if the stream cannot be decoded, and an
        // IOException is then thrown.
        InputStream imageStream = mWrapped.getInputStreamBlocking(context);
        Bitmap decodedBitmap;
        try {
            // The Rect only receives padding from the decoder and is then dropped; the finally
            // block closes the stream even when decoding throws.
            decodedBitmap = BitmapFactory.decodeStream(imageStream, new Rect(), options);
        } finally {
            StreamUtils.closeQuietly(imageStream);
        }
        if (decodedBitmap == null) {
            throw new IOException("Cannot decode image");
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Re-encodes at quality 100 into memory. The bitmap is recycled right after, so it must
        // not be used past this point.
        decodedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        decodedBitmap.recycle();
        // A second, fresh stream is needed because decoding consumed the first one, which is
        // already closed; EXIF is read from the original bytes because the decoded bitmap does not
        // carry it.
        InputStream exifStream = mWrapped.getInputStreamBlocking(context);
        TiffOutputSet tiffOutputSet;
        try {
            tiffOutputSet = getTiffOutputSet(exifStream);
        } finally {
            StreamUtils.closeQuietly(exifStream);
        }
        // A null output set means no EXIF was found or it could not be read, and the plain JPEG is
        // returned as is.
        if (tiffOutputSet != null) {
            final ExifRewriter exifRewriter = new ExifRewriter();
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // Inserts the original EXIF into the new JPEG without re-encoding pixels. On a
                // Sanselan read or write error the trace is printed and control falls through to
                // return the JPEG without metadata.
                exifRewriter.updateExifMetadataLossless(new ByteArrayInputStream(outputStream.toByteArray()), bos, tiffOutputSet);
                return new ByteArrayInputStream(bos.toByteArray());
            } catch (ImageReadException e) {
                e.printStackTrace();
            } catch (ImageWriteException e) {
                e.printStackTrace();
            }
        }
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    /**
     * Returns an editable copy of the EXIF directory, or null. JPEG metadata yields its embedded
     * EXIF, which may itself be null, and TIFF metadata is used directly. Any other format, or a
     * Sanselan parse error, gives null. The display name is passed as the file name hint that
     * Sanselan takes alongside the stream.
     */
    private TiffOutputSet getTiffOutputSet(InputStream inputStream) throws IOException {
        TiffOutputSet outputSet = null;
        try {
            final IImageMetadata metadata = Sanselan.getMetadata(inputStream, mWrapped.getDisplayName());

            if (metadata != null) {
                TiffImageMetadata exif = null;
                if (metadata instanceof JpegImageMetadata) {
                    final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;

                    exif = jpegMetadata.getExif();

                } else if (metadata instanceof TiffImageMetadata) {
                    exif = (TiffImageMetadata) metadata;
                }

                if (exif != null) {
                    outputSet = exif.getOutputSet();
                }
            }
        } catch (ImageReadException e) {
            e.printStackTrace();
        } catch (ImageWriteException e) {
            e.printStackTrace();
        }
        return outputSet;
    }

    @Override
    public boolean equals(Object o) {
        return mWrapped.equals(o);
    }

    @Override
    public String getUri() {
        return mWrapped.getUri();
    }

    @Override
    public String toString() {
        return mWrapped.toString();
    }

    @Override
    public String getId() {
        return mWrapped.getId();
    }

    @Override
    public void setId(String id) {
        mWrapped.setId(id);
    }

    @Override
    public String getType() {
        return mWrapped.getType();
    }

    @Override
    public SourceType getSourceType() {
        return mWrapped.getSourceType();
    }

    /**
     * Gives the unscaled source entry, whose getFileSizeInBytes still reports the original size.
     */
    public MailAttacheEntry getWrappedEntry() {
        return mWrapped;
    }

    public static final Creator<MailAttachEntryWrapper> CREATOR = new Creator<MailAttachEntryWrapper>() {
        @Override
        public MailAttachEntryWrapper createFromParcel(Parcel in) {
            return new MailAttachEntryWrapper(in);
        }

        @Override
        public MailAttachEntryWrapper[] newArray(int size) {
            return new MailAttachEntryWrapper[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The private Parcel constructor reads in this same order, base fields then the wrapped
        // entry, so the two must change together.
        dest.writeParcelable(mWrapped, flags);
    }
}
