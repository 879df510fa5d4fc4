/*
 * Receives the outcome of a photo pick: success, success with file size, or error.
 */
package unnamed;

public interface PhotoCallback {

	void onPhotoSelected(String result);

	void onPhotoSelectedWithSize(String result, long fileSize);

	void onPhotoError(String result);
}
