/*
 * Serializable record for one listed object: its id, title, image URI, location text, category,
 * distance, short description and type, plus an optional author and city. Most fields are public
 * and also have getters and setters, so both paths read and write the same state.
 */
package pl.pelvovik.models;

import java.io.Serializable;

public class AllObjects implements Serializable{

    /**
     * Kept at 1 so that serialized copies stay readable; a renamed field is not restored from
     * older serialized data.
     */
    private static final long serialVersionUID = 1L;
    public Long ObjectId;
    public String Title;
    public String ImageUri;
    public String Location;
    public int CategoryId;
    public int Distance;
    public String ShortDescription;
    public int ObjectType;
    /**
     * Boxed, so it stays null until setAuthorId is called, because neither constructor sets it.
     */
    public Integer AuthorId;

    /**
     * Private, unlike the other fields, so only getCityId and setCityId reach it; both
     * constructors leave it null.
     */
    private Integer CityId;

    /**
     * Fills every field except AuthorId and CityId; CategoryId, Distance and ObjectType are plain
     * ints and can never be null.
     */
    public AllObjects(Long ObjectId, String Title, String ImageUri, String Location, int CategoryId, int Distance, String ShortDescription, int ObjectType) {
        this.ObjectId = ObjectId;
        this.Title = Title;
        this.ImageUri = ImageUri;
        this.Location = Location;
        this.CategoryId = CategoryId;
        this.Distance = Distance;
        this.ShortDescription = ShortDescription;
        this.ObjectType = ObjectType;
    }

    /**
     * Leaves every reference null and every int at 0, for code that fills the object through its
     * setters.
     */
    public AllObjects() {}

    public Long getObjectId() {
        return ObjectId;
    }

    public void setObjectId(Long objectId) {
        this.ObjectId = objectId;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public String getImageUri() {
        return ImageUri;
    }

    public void setImageUri(String imageUri) {
        this.ImageUri = imageUri;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        this.Location = location;
    }

    public int getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(int categoryId) {
        this.CategoryId = categoryId;
    }

    public int getDistance() {
        return this.Distance;
    }

    public void setDistance(int distance) {
        this.Distance = distance;
    }

    public String getShortDescription() {
        return ShortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.ShortDescription = shortDescription;
    }

    public int getObjectType() {
        return ObjectType;
    }

    public void setObjectType(int objectType) {
        this.ObjectType = objectType;
    }

    public Integer getAuthorId() {
        return AuthorId;
    }

    public void setAuthorId(Integer authorId) {
        this.AuthorId = authorId;
    }

    public Integer getCityId() {
        return CityId;
    }

    public void setCityId(Integer CityId) {
        this.CityId = CityId;
    }
}
