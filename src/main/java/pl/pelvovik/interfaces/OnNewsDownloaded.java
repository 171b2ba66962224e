/*
 * Callback that reports a news download's outcome as a Boolean result.
 */
package pl.pelvovik.interfaces;

public interface OnNewsDownloaded {
	void onNewsDownloaded(Boolean result);
}
