/*
 * Callback that receives the downloaded list of AllObjects records.
 */
package pl.pelvovik.interfaces;

import java.util.List;

import pl.pelvovik.models.AllObjects;

public interface OnAllObjectsDownloaded {
   void onAllObjectsDownloaded(List<AllObjects> result);
}
