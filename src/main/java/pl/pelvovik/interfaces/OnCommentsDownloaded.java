/*
 * Callback that receives the downloaded list of CommentsDetails entries.
 */
package pl.pelvovik.interfaces;

import java.util.List;

import pl.pelvovik.models.CommentsDetails;

public interface OnCommentsDownloaded {
    void onCommentsDownloaded(List<CommentsDetails> result);
}
