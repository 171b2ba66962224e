/*
 * Serializable value holder for a comment attached to a point. It carries an id, an added text, an
 * author id, the content and the owning point id, exposed through plain getters and setters, and
 * it is registered as an entity in the greenDAO session.
 */
package pl.pelvovik.database;

import java.io.Serializable;

public class CommentPoint implements Serializable {

    /**
     * A fixed value keeps deserialization from failing on a recomputed class hash after unrelated
     * edits.
     */
    private static final long serialVersionUID = 1L;
    private Long Id;
    private String Added;
    private Long AuthorId;
    private String Content;
    /**
     * This field is primitive, unlike the nullable Id and AuthorId, so it is 0 after the
     * no-argument constructor.
     */
    private long PointId;

    public CommentPoint() {
    }

    /**
     * Sets only the id; every other field stays null or 0.
     */
    public CommentPoint(Long id) {
        this.Id = id;
    }

    public CommentPoint(Long Id, String Added, Long AuthorId, String Content, long PointId) {
        this.Id = Id;
        this.Added = Added;
        this.AuthorId = AuthorId;
        this.Content = Content;
        this.PointId = PointId;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getAdded() {
        return Added;
    }

    public void setAdded(String Added) {
        this.Added = Added;
    }

    public Long getAuthorId() {
        return AuthorId;
    }

    public void setAuthorId(Long AuthorId) {
        this.AuthorId = AuthorId;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String Content) {
        this.Content = Content;
    }

    public long getPointId() {
        return PointId;
    }

    public void setPointId(long PointId) {
        this.PointId = PointId;
    }

}
