/*
 * Holder for an array of CommentsDetails and an overall count; the count has no initializer, so
 * Java starts it at 0.
 */
package pl.pelvovik.models;

public class Comments{
    private int OverallCount;
    private CommentsDetails[] Comments;

    public CommentsDetails[] getComments() {
        return Comments;
    }

    public void setComments(CommentsDetails[] comments) {
        this.Comments = comments;
    }

    public int getOverallCount() {
        return OverallCount;
    }

    public void setOverallCount(int overallCount) {
        this.OverallCount = overallCount;
    }
}
