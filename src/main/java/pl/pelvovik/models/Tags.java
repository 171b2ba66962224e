/*
 * Holder for a list of Tags and an overall count; getTags and setTags pass the same list reference
 * through without copying it.
 */
package pl.pelvovik.models;

import java.util.List;

import pl.pelvovik.database.Tag;

public class Tags {
    private List<Tag> Tags;
    private int OverallCount = 0;

    public List<Tag> getTags() {
        return Tags;
    }

    public void setTags(List<Tag> tagsList) {
        this.Tags = tagsList;
    }

    public int getOverallCount() {
        return OverallCount;
    }

    public void setOverallCount(int overallCount) {
        OverallCount = overallCount;
    }
}
