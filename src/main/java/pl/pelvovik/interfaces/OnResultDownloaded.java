/*
 * Callback that receives a download's result as a raw String.
 */
package pl.pelvovik.interfaces;

public interface OnResultDownloaded {
	void onResultDownloaded(String result);
}
