/*
 * Builds and manages the on-device storage paths for attachments, and answers questions about
 * attachments for the mail UI. Paths are rooted in the app's external cache directory, or in the
 * external files directory for remote attachments. Lookups go through isExternalStorageAvailable
 * or getExtStorageCacheDir, which return null or throw when that directory is missing. Prefetched
 * attachments live under attachments/<login>/<sender address>/<list id>/ next to a .nomedia
 * marker, and each file is named from the attachment's hash code. Other helpers copy, delete and
 * de-duplicate files, report storage sizes, classify attachments by extension and build a
 * count-and-size label.
 */
package ru.pelraro.mailbox.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AddressListParser;
import unnamed.FileUtils;
import unnamed.MediaTypeResolver;
import unnamed.ParsedAddress;
import unnamed.StorageStateProvider;

@LogConfig(logLevel = Level.D, logTag = "AttachmentHelper")
public class AttachmentHelper {
	/**
	 * Matches a quoted run of digits and semicolons, a colon, then a quoted value starting with
	 * cid:, ending at end of input or a comma; group 1 holds the digits and group 2 the cid value,
	 * with the lazy .*? stopping at the first quote followed by such an end.
	 */
	private static final Pattern sAttachToCidPattern = Pattern.compile("\"([0-9;]+)\"\\s*:\\s*\"(cid:.*?)\"(?:$|,)");

	/**
	 * Leading and trailing slashes let these be concatenated straight onto a directory and then
	 * onto a login, e.g. cacheDir + "/attachments/" + "user".
	 */
	public static final String ATTACHMENTS_DIR = "/attachments/";
	public static final String REMOTE_ATTACHES_DIR = "/remote/";
	public static final String EXTERNAL_ATTACHMENTS_DIR = "ext_attachments";

	@Nullable
	public static String getAttachmentsDir(Context context) throws ExternalStorageUnavailableException {
		return getAttachmentsDir(context, ATTACHMENTS_DIR);
	}

	@Nullable
	public static String getAttachmentsDir(Context context, String userDir) throws ExternalStorageUnavailableException {
		// Null when the cache directory is missing or storage is not mounted read-write; otherwise
		// userDir is appended verbatim, so it must carry its own separators.
		return isExternalStorageAvailable(context) ? getExtStorageCacheDir(context) + userDir : null;
	}

	@Nullable
	public static String getExternalAttachmentsDir(Context context) throws ExternalStorageUnavailableException {
		final String attachmentsDir = getAttachmentsDir(context, File.separator + EXTERNAL_ATTACHMENTS_DIR + File.separator);
		if (attachmentsDir == null) {
			return null;
		}
		final File externalDir = new File(attachmentsDir);
		// The absolute path is returned whether or not mkdirs succeeds, so callers cannot assume
		// the directory exists.
		if (!externalDir.exists()) {
			if (!externalDir.mkdirs()) {
				// storage error
			}
		}

		return externalDir.getAbsolutePath();
	}

	public static String getAttachmentsDir(Context context, String userDir, String userLogin) throws ExternalStorageUnavailableException {
		String dir = getAttachmentsDir(context, userDir);
		// No separator is inserted here, so userDir must end with one; with ATTACHMENTS_DIR this
		// yields <cache>/attachments/<login>.
		return dir != null ? dir + userLogin : null;
	}

	public static long getCacheFolderTotalSize(Context context) throws ExternalStorageUnavailableException {
		String attachmentsDir = getAttachmentsDir(context);
		if (attachmentsDir == null) {
			// Zero stands both for unavailable storage and for an empty folder.
			return 0;
		}
		// The calculator accumulates over every file the traversal visits, and getResult reads the
		// total afterwards.
		final FileUtils.FolderCalculator<Long> sizeCalculator = new FileUtils.FolderSizeCalculator();
		FileUtils.traverseFolder(attachmentsDir, sizeCalculator);
		return sizeCalculator.getResult();
	}

	@SuppressLint("NewApi")
	public static long getTotalExternalSize(Context context) {
		if (!isExternalStorageAvailable(context)) {
			return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		// Before API 18 StatFs offers only int block getters; they are widened to long before
		// multiplying, so large volumes do not overflow int.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return stat.getTotalBytes();
		}
	}

	public static long getAttachCountForUser(Context context, String login) throws ExternalStorageUnavailableException {
		// Counts files under <cache>/attachments/<login>, which holds this user's prefetched
		// attachments for all senders and lists.
		String attachmentsDir = getAttachmentsDir(context, ATTACHMENTS_DIR, login);
		if (attachmentsDir == null) {
			return 0;
		}
		final FileUtils.FolderCalculator<Long> countCalculator = new FileUtils.FileCountCalculator();
		FileUtils.traverseFolder(attachmentsDir, countCalculator);
		return countCalculator.getResult();
	}

	@NonNull
	public static ArrayList<String> getFileNamesInFolder(String userAttachmentsFolder) {
		File folder = new File(userAttachmentsFolder);
		File[] listOfFiles = folder.listFiles();
		ArrayList<String> fileNames = new ArrayList<>();
		for (File file : listOfFiles) {
			String fileName = file.getName();
			// Skips the marker file that createNoMediaAttachDir places in every prefetch
			// directory.
			if (!fileName.equals(".nomedia")) {
				fileNames.add(fileName);
			}
		}
		return fileNames;
	}

	public static boolean isAttachPrefetched(Context context, String userLogin, String listId, String senderEmail, AttachInformation attachInformation) throws ExternalStorageUnavailableException {
		File attachFile = getAttachPrefetchedFile(context, userLogin, listId, senderEmail, attachInformation);
		// False when storage is unavailable (null file) or when the prefetched copy has not been
		// written yet.
		return attachFile != null && attachFile.exists();
	}

	public static File getAttachPrefetchedFile(Context context, String userLogin, String listId, String senderEmail, AttachInformation attachInformation) throws ExternalStorageUnavailableException {
		// Resolving the directory also creates it and its .nomedia marker as a side effect.
		String filePath = getPrefetchAttachDir(context, userLogin, senderEmail, listId);
		return getAttachPrefetchedFile(filePath, attachInformation);
	}

	public static File getAttachPrefetchedFile(String filePath, AttachInformation attachInformation) {
		File attachFile = null;
		if (filePath != null) {
			String attachFileExt = FileUtils.getExtension(attachInformation.getFullName());
			// The file name is the attachment's hash code followed directly by whatever
			// FileUtils.getExtension returns for its full name, so an attachment maps to the same
			// file for as long as its hashCode stays the same.
			String attachName = String.format("%s%s", String.valueOf(attachInformation.hashCode()), attachFileExt);
			attachFile = new File(filePath, attachName);
		}
		return attachFile;
	}

	public static void clearAttachmentsFolder(Context context, String userAttachmentsFolder) throws ExternalStorageUnavailableException {
		StringBuffer attachments = new StringBuffer();
		// Unlike the remote variant there is no availability check, so this throws
		// ExternalStorageUnavailableException when the cache directory is missing; passing a login
		// clears that user's whole prefetch tree.
		attachments.append(getExtStorageCacheDir(context)).append(ATTACHMENTS_DIR).append(userAttachmentsFolder);
		String userLink =  attachments.toString();
		deleteDir(userLink);
	}

	public static void clearRemoteAttachmentsFolder(Context context, String listId) {
		// Remote attachments live under the external files directory rather than the cache, at
		// <files>/remote/<listId>.
		String userLink = context.getExternalFilesDir(null) + REMOTE_ATTACHES_DIR + listId;
		deleteDir(userLink);
	}

	private static void deleteDir(String dir) {
		File userAttachments = new File(dir);
		if (userAttachments.exists()) {
			try {
				// An IOException is only printed, so deletion is best effort.
				delete(userAttachments);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Depth-first: children go first, and a directory is removed only if it ended up empty;
	 * File.delete results are not checked, so anything that could not be removed stays in place
	 * silently.
	 */
	public static void delete(File f) throws IOException {
		if (f.isDirectory()) {
			if (f.list().length == 0) {
				f.delete();
			} else {
				for (String c : f.list()) {
					delete(new File(f, c));
				}
				if (f.list().length == 0) {
					f.delete();
				}
			}
		} else {
			f.delete();
		}
	}

	public static void copyStreamToStream(InputStream in, OutputStream out) throws IOException {
		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;
		try {
			bin = new BufferedInputStream(in);
			bout = new BufferedOutputStream(out);
			// Copies in 4096-byte chunks until read reports end of stream (-1) or zero bytes.
			byte[] buffer = new byte[4096];

			while (true) {
				int len = bin.read(buffer, 0, buffer.length);
				if (len <= 0) {
					break;
				}
				out.write(buffer, 0, len);
			}
			bout.flush();
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException ignore) {
				}
			}

			if (bout != null) {
				try {
					bout.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	private static String getAttachSubPath(String userLogin, String mailsListId, String senderEmail) {
		senderEmail = extractEmail(senderEmail);
		StringBuffer dir = new StringBuffer();
		dir.append(userLogin).append("/").append(senderEmail).append("/").append(mailsListId).append("/");
		return dir.toString();
	}

	private static String extractEmail(String senderEmail) {
		ParsedAddress[] parsedAddresses = AddressListParser.parseToken(senderEmail);
		if (parsedAddresses != null && parsedAddresses.length > 0) {
			final ParsedAddress parsedAddress = parsedAddresses[0];
			senderEmail = parsedAddress.getAddress();
		} else {
			senderEmail = "";
		}
		return senderEmail;
	}

	public static String getNumberFileName(String name, int count) {
		// The counter goes before the last dot: ("photo.jpg", 2) → "photo(2).jpg", ("a.tar.gz", 1)
		// → "a.tar(1).gz"; a name without a dot gets it appended, ("README", 3) → "README(3)"; a
		// leading-dot name such as ".nomedia" becomes "(1).nomedia".
		final int position = name.lastIndexOf(".");
		if (position != -1) {
			String before = name.substring(0, position);
			String after = name.substring(position, name.length());
			String duplicateName = before + "(" + count + ")" + after;
			name = duplicateName;

		} else {
			String countStr = "(" + count + ")";
			String duplicateName = name + countStr;
			name = duplicateName;
		}
		return name;
	}

	public static String getPrefetchAttachDir(Context context, String userLogin, String senderEmail, String mailsListId) throws ExternalStorageUnavailableException {
		// Returns null instead of throwing when storage is unavailable, and null again if the
		// directory cannot be created.
		if (!isExternalStorageAvailable(context)) {
			return null;
		}
		StringBuffer attachments = new StringBuffer();
		attachments.append(getExtStorageCacheDir(context)).append(ATTACHMENTS_DIR);
		String userLink = attachments.toString();

		File attachPath = new File(userLink, AttachmentHelper.getAttachSubPath(userLogin, mailsListId, senderEmail));

		return createNoMediaAttachDir(attachPath);
	}

	@Nullable
	private static String createNoMediaAttachDir(File prefetchDir) {
		String absoluteFilePath = null;
		// A mkdirs failure returns null, but a failure to create .nomedia is only printed and the
		// path is still returned.
		if (!prefetchDir.exists()) {
			if (!prefetchDir.mkdirs()) {
				return null;
			}
		}
		File noMedia = new File(prefetchDir, ".nomedia");
		if (!noMedia.exists()) {
			try {
				noMedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		absoluteFilePath = prefetchDir.getAbsolutePath();
		return absoluteFilePath;
	}

	public static String getTempRemoteAttachDir(Context context, String listId) {
		if (isExternalStorageAvailable(context)) {
			StringBuffer attachments = new StringBuffer();
			attachments.append(context.getExternalFilesDir(null)).append(REMOTE_ATTACHES_DIR).append(listId).append(File.separator);
			File userFiles = new File(attachments.toString());
			return createNoMediaAttachDir(userFiles);
		}

		return null;
	}

	public static boolean isExternalStorageAvailable(Context context) {
		// Requires a non-null external cache directory and a mounted read-write state.
		return !isExternalStorageNull(context) && isStorageAwailable();
	}

	public static boolean isImage(AttachInformation attachInformation) {
		// Despite the variable name, this holds the lowercase extension; extensions whose MIME
		// type mentions photoshop are rejected even when the resolver treats them as images.
		String mimeType = getExtension(attachInformation);
		return !isPhotoshopFile(mimeType) && MediaTypeResolver.isImageMime(mimeType);
	}

	private static boolean isPhotoshopFile(String extension) {
		String mimeType = MediaTypeResolver.getMimeType(extension);
		return (mimeType != null && mimeType.contains("photoshop"));
	}

	public static boolean isImageFile(String path) {
		String mimeType = FileUtils.getExtension(path).toLowerCase();
		return MediaTypeResolver.isImageMime(mimeType);
	}

	@SuppressLint("NewApi")
	private static boolean isExternalStorageNull(Context context) {
		return context.getExternalCacheDir() == null;
	}

	private static boolean isStorageAwailable() {
		// The state is read twice; it must equal MEDIA_MOUNTED and differ from "mounted_ro".
		return Environment.MEDIA_MOUNTED.equals(StorageStateProvider.getExternalStorageState())
				&& !"mounted_ro".equals(StorageStateProvider.getExternalStorageState());
	}

	/**
	 * Возвращает доступное кол-во байт на SDCard
	 *
	 * @return количество байт
	 */
	public static long getSDCardAvailableSpace(Context context) throws ExternalStorageUnavailableException {
		// Measures the volume holding the external cache directory and throws when that directory
		// is missing; availableBlocks is long, so the product is computed in long.
		final StatFs statFs = new StatFs(getExtStorageCacheDir(context));
		long availableBlocks = statFs.getAvailableBlocks();
		return statFs.getBlockSize() * availableBlocks;
	}

	@SuppressLint("NewApi")
	public static String getExtStorageCacheDir(Context context) throws ExternalStorageUnavailableException {
		File file = context.getExternalCacheDir();
		if (file == null) {
			throw new ExternalStorageUnavailableException("external cache folder is null");
		}
		return file.getAbsolutePath();
	}

	public static String getDefaultAttachDirectory() {
		// The public Download folder on primary external storage, with a trailing slash.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
	}

	public static boolean isAttachLink(AttachInformation attachInformation) {
		return attachInformation instanceof AttachLink;
	}

	public static boolean isCloudAttach(AttachInformation attachInformation) {
		return attachInformation instanceof AttachCloud;
	}

	public static String getExtension(AttachInformation attachInformation) {
		return FileUtils.getExtension(attachInformation.getFullName()).toLowerCase();
	}

	public static boolean isUnsupportedAttachFormat(Context context, AttachInformation attachInformation) {
		return MediaTypeResolver.isOther(getExtension(attachInformation), context);
	}

	public static String getAttachmentsLabelText(Context context, Collection<? extends AttachInformation> collection) {
		// Fills R.string.attachments_label with the count phrase and the formatted total size.
		return context.getString(R.string.attachments_label, getAttachmentsCountText(context, collection), getFormattedAttachmentsSize(context, collection));
	}

	private static String getFormattedAttachmentsSize(Context context, Collection<? extends AttachInformation> attachments) {
		return Attach.getFormattedSize(getAttachmentsSize(context, attachments), context);
	}

	private static long getAttachmentsSize(Context context, Collection<? extends AttachInformation> attachments) {
		// Sums the reported sizes; an empty collection gives 0.
		long sizeInBytes = 0;
		for (AttachInformation attachment : attachments) {
			sizeInBytes = sizeInBytes + attachment.getFileSizeInBytes();
		}
		return sizeInBytes;
	}

	private static String getAttachmentsCountText(Context context, Collection<? extends AttachInformation> attachments) {
		int unitRes = R.string.mapp_file5; // файлов
		int size = attachments.size();
		// The unit is picked by the last digit: 3 or 23 → mapp_file2, 1 or 21 → mapp_file1, and 0,
		// 7 or 11 → mapp_file5.
		if (size % 10 > 1 && (size % 10 < 5)) {
			unitRes = R.string.mapp_file2; // файла
		} else if (size % 10 == 1 && size != 11) {
			unitRes = R.string.mapp_file1; // файл
		}
		return size + " " + context.getString(unitRes);
	}

	public static void saveAttach(File source, File dirToSaveAttach) throws IOException {
		// dirToSaveAttach is the full target file path; while a file exists there, name(1),
		// name(2) and so on are tried, each built from the original name in the same parent.
		int duplicateFileCount = 1;
		File dest = new File(dirToSaveAttach.getAbsolutePath());
		while (dest.exists()) {
			String fileDir = dirToSaveAttach.getParentFile().getAbsolutePath();
			String fileName = dirToSaveAttach.getName();
			String newFileName = getNumberFileName(fileName, duplicateFileCount);
			dest = new File(fileDir, newFileName);
			duplicateFileCount++;
		}
		// The copy happens only if createNewFile claims the free name; otherwise nothing is
		// written and no error is raised.
		if (dest.createNewFile()) {
			FileUtils.copyFile(source, dest);
		}
	}
}
