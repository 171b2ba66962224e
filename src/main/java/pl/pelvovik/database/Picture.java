/*
 * A plain serializable holder for one picture's Url, with an Id and the PointId of its point;
 * PictureDao writes and reads it by column position.
 */
package pl.pelvovik.database;

import java.io.Serializable;

/**
 * Picture of a point, linked through PointId. Serializable because it is put in a Bundle as "uri".
 */
public class Picture implements Serializable {

    private Long Id;
    private String Url;
    private Long PointId;

    /**
     * Fixed, so a serialized Picture still reads back after changes to the class that keep its
     * fields compatible.
     */
    private static final long serialVersionUID = 1L;

    public Picture() {
    }

    /**
     * A picture that is only shown, never stored: Id and PointId stay null.
     */
    public Picture(String Url) {
        this.Url = Url;
    }

    public Picture(Long Id, String Url, Long PointId) {
        this.Id = Id;
        this.Url = Url;
        this.PointId = PointId;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }

    public Long getPointId() {
        return PointId;
    }

    public void setPointId(Long PointId) {
        this.PointId = PointId;
    }

}
