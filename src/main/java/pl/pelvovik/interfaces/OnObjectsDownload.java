/*
 * Callback that reports an objects download's outcome as a Boolean result.
 */
package pl.pelvovik.interfaces;

public interface OnObjectsDownload {
	void onObjectsDownload(Boolean result);
}
