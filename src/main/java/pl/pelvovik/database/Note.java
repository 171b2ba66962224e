/*
 * Holds a note as three nullable values (an id, an integer object type and text content), each
 * read and replaced through a plain getter and setter, and can travel through Java serialization.
 */
package pl.pelvovik.database;

import java.io.Serializable;

public class Note implements Serializable {

    private Long Id;
    private Integer ObjectType;
    private String Content;

    /**
     * Fixed, so Java serialization does not derive a version from the class shape.
     */
    private static final long serialVersionUID = 1L;

    public Note() {
    }

    public Note(Long Id, Integer ObjectType, String Content) {
        this.Id = Id;
        this.ObjectType = ObjectType;
        this.Content = Content;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public Integer getObjectType() {
        return ObjectType;
    }

    public void setObjectType(Integer ObjectType) {
        this.ObjectType = ObjectType;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String Content) {
        this.Content = Content;
    }

}
