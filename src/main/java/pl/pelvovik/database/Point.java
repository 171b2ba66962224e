/*
 * Holds one point as nullable fields with getters and setters, and lets it act on the greenDAO
 * store once a DaoSession is attached. __setDaoSession or setDaoSession stores the session and its
 * PointDao; both fields are transient, so a new or deserialized point starts detached. While
 * attached, getPicturesPoint queries pictures by PointId and getPointComments queries comments by
 * Id, each caching its list until the matching reset call, and delete, update and refresh pass the
 * point to PointDao. Detached, getPicturesPoint gives an empty list, while unloaded comments and
 * the three store calls throw DaoException.
 */
package pl.pelvovik.database;

import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.pelvovik.models.Uri;

public class Point implements Serializable {

    /**
     * Key for the picture query in getPicturesPoint; comments are looked up by Id instead, so the
     * two must not be swapped.
     */
    private Long PointId;
    private Long Id;
    private Boolean Approved;
    private Integer AuthorId;
    private String MainPicture;
    private String Added;
    private String Description;
    private Integer CategoryId;
    private String Name;
    private Integer CityId;
    private Integer DistrictId;
    private String Location;
    private String Website;
    private String OpeningHours;
    private Integer Distance;
    private Boolean Encompassed;
    private Integer Favourite;
    /**
     * Primitive, so it is 0 rather than null wherever a constructor leaves it unset.
     */
    private long NewsId;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient PointDao myDao;

    /**
     * Starts as null, so the first getPicturesPoint call on an attached point queries its stored
     * pictures.
     */
    private List<Picture> PicturesPoint;

    /**
     * Null means not loaded yet; setPointComments can fill it directly so getPointComments skips
     * its query.
     */
    private List<CommentPoint> pointComments;

    /**
     * Transient, so Java serialization skips it and a deserialized point holds null here rather
     * than this empty list, because a Serializable class's own initializers do not run on read;
     * Gson also skips transient fields by default, so the JSON key Pictures never lands here.
     */
    private transient List<String> Pictures = new ArrayList<>();

    /**
     * Gson writes the JSON Pictures array here; since a public no-argument constructor exists,
     * JSON without that key leaves this empty list in place.
     */
    @SerializedName("Pictures")
    private List<String> PicturesApiList = new ArrayList<>();

    /**
     * No initializer, so getPicturesUri returns null until setPicturesUri is called.
     */
    private List<Uri> pictureUri;
    private String[] tags;

    private static final long serialVersionUID = 1L;

    public Point() {
    }

    public Point(Long PointId) {
        this.PointId = PointId;
    }

    /**
     * Only category and location are set; every other field stays null and NewsId stays 0.
     */
    public Point(int categoryId, String location) {
        this.CategoryId = categoryId;
        this.Location = location;
    }

    /**
     * Sets all eighteen scalar fields; the relation lists and the session stay unset, so the point
     * is detached until a session is attached.
     */
    public Point(Long PointId, Long Id, Boolean Approved, Integer AuthorId, String MainPicture, String Added, String Description, Integer CategoryId,
            String Name, Integer CityId, Integer DistrictId, String Location, String Website, String OpeningHours, Integer Distance, Boolean Encompassed,
            Integer Favourite, long NewsId) {
        this.PointId = PointId;
        this.Id = Id;
        this.Approved = Approved;
        this.AuthorId = AuthorId;
        this.MainPicture = MainPicture;
        this.Added = Added;
        this.Description = Description;
        this.CategoryId = CategoryId;
        this.Name = Name;
        this.CityId = CityId;
        this.DistrictId = DistrictId;
        this.Location = Location;
        this.Website = Website;
        this.OpeningHours = OpeningHours;
        this.Distance = Distance;
        this.Encompassed = Encompassed;
        this.Favourite = Favourite;
        this.NewsId = NewsId;
    }

    public Point(Long PointId, Long Id, String MainPicture, Integer CategoryId, String Name, String Location) {
        this.PointId = PointId;
        this.Id = Id;
        this.MainPicture = MainPicture;
        this.CategoryId = CategoryId;
        this.Name = Name;
        this.Location = Location;
    }


    public Point(Long PointId, Long Id, String MainPicture, Integer CategoryId, String Name, String Location, Integer AuthorId, String Description) {
        this.PointId = PointId;
        this.Id = Id;
        this.MainPicture = MainPicture;
        this.CategoryId = CategoryId;
        this.Name = Name;
        this.Location = Location;
        this.AuthorId = AuthorId;
        this.Description = Description;
    }


    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears myDao too, detaching the point: delete, update and refresh then
        // throw, and getPointComments throws unless its list is already loaded.
        myDao = daoSession != null ? daoSession.getPointDao() : null;
    }

    public void setDaoSession(DaoSession daoSession) {
        // Same effect as __setDaoSession, for reattaching a point built by hand or deserialized.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPointDao() : null;
    }

    public Long getPointId() {
        return PointId;
    }

    public void setPointId(Long PointId) {
        this.PointId = PointId;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public Boolean getApproved() {
        return Approved;
    }

    public void setApproved(Boolean Approved) {
        this.Approved = Approved;
    }

    public Integer getAuthorId() {
        return AuthorId;
    }

    public void setAuthorId(Integer AuthorId) {
        this.AuthorId = AuthorId;
    }

    public String getMainPicture() {
        return MainPicture;
    }

    public void setMainPicture(String MainPicture) {
        this.MainPicture = MainPicture;
    }

    public String getAdded() {
        return Added;
    }

    public void setAdded(String Added) {
        this.Added = Added;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public Integer getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(Integer CategoryId) {
        this.CategoryId = CategoryId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public Integer getCityId() {
        return CityId;
    }

    public void setCityId(Integer CityId) {
        this.CityId = CityId;
    }

    public Integer getDistrictId() {
        return DistrictId;
    }

    public void setDistrictId(Integer DistrictId) {
        this.DistrictId = DistrictId;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String Location) {
        this.Location = Location;
    }

    public String getWebsite() {
        return Website;
    }

    public void setWebsite(String Website) {
        this.Website = Website;
    }

    public String getOpeningHours() {
        return OpeningHours;
    }

    public void setOpeningHours(String OpeningHours) {
        this.OpeningHours = OpeningHours;
    }

    public Integer getDistance() {
        return Distance;
    }

    public void setDistance(Integer Distance) {
        this.Distance = Distance;
    }

    public Integer getEncompassed() {
        // Null and false both map to 0 and true to 1, so an unset flag cannot be told apart from
        // false here.
        return (Encompassed != null && Encompassed) ? 1 : 0;
    }

    public boolean isEncompassed() {
        return Encompassed != null && Encompassed;
    }

    public void setEncompassed(Boolean Encompassed) {
        this.Encompassed = Encompassed;
    }

    public Integer getFavourite() {
        return Favourite;
    }

    public void setFavourite(Integer Favourite) {
        this.Favourite = Favourite;
    }

    public long getNewsId() {
        return NewsId;
    }

    public void setNewsId(long NewsId) {
        this.NewsId = NewsId;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target
     * entity.
     */
    public List<Picture> getPicturesPoint() {
        // Loads only when the cache is empty; a stored list is returned unchanged until
        // resetPicturesPoint, so later store changes are not seen.
        if (PicturesPoint == null) {
            // When detached, this returns an empty list instead of throwing, unlike
            // getPointComments. It is not kept, so a session set later still queries.
            if (daoSession == null) {
                return new ArrayList<>();
            }
            PictureDao targetDao = daoSession.getPictureDao();
            // Runs outside the lock, so two threads may both query; the recheck below keeps the
            // first stored list and both callers return it.
            List<Picture> PicturesPointNew = targetDao._queryPoint_PicturesPoint(PointId);
            synchronized (this) {
                if (PicturesPoint == null) {
                    PicturesPoint = PicturesPointNew;
                }
            }
        }
        return PicturesPoint;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetPicturesPoint() {
        // Synchronized on the point like the getter's store block, so a reset cannot fall between
        // its recheck and assignment.
        PicturesPoint = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target
     * entity.
     */

    public List<CommentPoint> getPointComments() {
        if (pointComments == null) {
            if (daoSession == null) {
                // Unlike getPicturesPoint, a detached point with no loaded comments fails here
                // instead of returning an empty list.
                throw new DaoException("Entity is detached from DAO context");
            }
            CommentPointDao targetDao = daoSession.getCommentPointDao();
            // Comments are keyed by Id, not PointId.
            List<CommentPoint> pointCommentsNew = targetDao._queryPoint_PointComments(Id);
            synchronized (this) {
                if (pointComments == null) {
                    pointComments = pointCommentsNew;
                }
            }
        }
        return pointComments;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetPointComments() {
        pointComments = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is non-null only after a non-null session was attached; update and refresh repeat
        // this check.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public List<String> getPicturesApi() {
        // Returns the list itself, so caller changes show in this point.
        return PicturesApiList;
    }

    public void setPicturesApi(List<String> pictures) {
        this.PicturesApiList = pictures;
    }


    public List<String> getPictures() {
        // Can be null after Java deserialization, because the field is transient.
        return Pictures;
    }

    public void setPictures(List<String> pictures) {
        this.Pictures = pictures;
    }

    public List<Uri> getPicturesUri() {
        return pictureUri;
    }

    public void setPicturesUri(List<Uri> pictures) {
        this.pictureUri = pictures;
    }

    /**
     * Replaces the cached comments; getPointComments then returns this list with no query, even
     * without a session, until resetPointComments. Passing null makes the next call query again.
     */
    public void setPointComments(List<CommentPoint> pointComments) {
        this.pointComments = pointComments;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public String[] getTags() {
        // Returns the array itself, null until setTags is called.
        return tags;
    }

}
