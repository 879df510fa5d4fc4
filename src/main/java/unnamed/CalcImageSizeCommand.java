/*
 * Estimates how large an image attachment will be after scaling to the requested size, and returns
 * that size with the sample factor used. ACTUAL keeps the file size with factor 1. Otherwise the
 * image bounds are read first, a power-of-two factor is chosen from the longer side and the target
 * size, and only a factor above 1 leads to a decode at that factor and a JPEG re-encode to count
 * its bytes. The smaller of that estimate and the file size is reported.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.content.MailAttacheEntry;

public class CalcImageSizeCommand extends CommandResult
{
	/**
	 * Used to open the attachment stream, which is read twice: once for bounds and once for
	 * pixels.
	 */
	private final Context context;

	@Override
	protected Object onExecute()
	{
		return calculateImageSize();
	}

	public CalcImageSizeCommand(Context context, ImageSizeParams params)
	{
		super(params);
		this.context = context;
	}

	protected ImageSizeResult calculateImageSize()
	{
		ImageSizeResult result;
		// Kept as a double because the compressed byte count is compared against it.
		double fileSize = ((ImageSizeParams) getParams()).attach.getFileSizeInBytes();

		if (((ImageSizeParams) getParams()).scaleSize == CalcImageAttachSizes.ScaleSize.ACTUAL)
		{
			result = new ImageSizeResult(fileSize, 1);
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the image bounds
			options.inJustDecodeBounds = true;

			try
			{
				InputStream boundsStream = ((ImageSizeParams) getParams()).attach.getInputStreamBlocking(context);
				try
				{
					BitmapFactory.decodeStream(boundsStream, new Rect(), options);
				}
				finally
				{
					StreamUtils.closeQuietly(boundsStream);
				}
				// outWidth and outHeight are filled only by the bounds pass above. The longer side
				// is used so that both sides end up within the target.
				options.inSampleSize = ImageResizeUtils.calculatePowerOfTwoSample(Math.max(options.outHeight, options.outWidth), ((ImageSizeParams) getParams()).scaleSize.getSize());
				// Switches back to a full decode so the second pass returns pixels instead of only
				// bounds.
				options.inJustDecodeBounds = false;

				// A factor of 1 means no downscaling, so decoding and recompressing would change
				// nothing; the file size is reported as is.
				if (options.inSampleSize == 1)
				{
					result = new ImageSizeResult(fileSize, options.inSampleSize);
				}
				else
				{
					Bitmap bitmap;
					InputStream imageStream = ((ImageSizeParams) getParams()).attach.getInputStreamBlocking(context);
					try
					{
						bitmap = BitmapFactory.decodeStream(imageStream, new Rect(), options);
					}
					finally
					{
						StreamUtils.closeQuietly(imageStream);
					}
					// A failed decode returns null, which falls back to the original file size.
					double approximateAttachSize = bitmap == null ? fileSize : compressedSize(bitmap);
					// A quality-100 re-encode can exceed the original. For example, an estimate of
					// 900000 against a file of 800000 reports (800000, 1), so the unscaled file
					// wins.
					if (approximateAttachSize < fileSize)
					{
						result = new ImageSizeResult(approximateAttachSize, options.inSampleSize);
					}
					else
					{
						result = new ImageSizeResult(fileSize, 1);
					}
				}
			}
			catch (IOException e)
			{
				// An unreadable stream reports the unscaled file size with factor 1.
				result = new ImageSizeResult(fileSize, 1);
			}
		}


		return result;
	}

	/**
	 * Counts the bytes of a quality-100 JPEG encoding without keeping them. It then recycles the
	 * bitmap, so callers must not use the bitmap afterwards.
	 */
	private double compressedSize(Bitmap bitmap)
	{
		ByteCountingOutputStream stream = new ByteCountingOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		bitmap.recycle();

		return stream.getCount();
	}

	/**
	 * Request key made of the attachment and the scale size; equals and hashCode both use the two
	 * fields, so equal requests hash alike.
	 */
	public static class ImageSizeParams
	{
		private final MailAttacheEntry attach;
		private final CalcImageAttachSizes.ScaleSize scaleSize;

		public ImageSizeParams(MailAttacheEntry attach, CalcImageAttachSizes.ScaleSize scaleSize)
		{
			this.attach = attach;
			this.scaleSize = scaleSize;
		}

		public CalcImageAttachSizes.ScaleSize getScaleSize()
		{
			return scaleSize;
		}

		public MailAttacheEntry getAttach()
		{
			return attach;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (!(o instanceof ImageSizeParams))
			{
				return false;
			}

			ImageSizeParams that = (ImageSizeParams) o;

			if (!attach.equals(that.attach))
			{
				return false;
			}
			if (scaleSize != that.scaleSize)
			{
				return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = attach.hashCode();
			result = 31 * result + scaleSize.hashCode();
			return result;
		}
	}

	/**
	 * Estimated byte size plus the sample factor to decode with; factor 1 means the original file
	 * is sent.
	 */
	public static class ImageSizeResult
	{
		private final double size;
		private final int sampleSize;

		public ImageSizeResult(double size, int sampleSize)
		{
			this.size = size;
			this.sampleSize = sampleSize;
		}

		public double getSize()
		{
			return size;
		}

		public int getSampleSize()
		{
			return sampleSize;
		}
	}
}
