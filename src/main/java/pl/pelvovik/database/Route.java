/*
 * Holds one route as nullable fields with getters and setters, plus relation lists that greenDAO
 * loads once a DaoSession is attached through __setDaoSession or setDaoSession. Both session
 * fields are transient, so a new or deserialized route starts detached. While attached,
 * getPictures and getRouteComments each query by Id and cache their list until the matching reset
 * call, and delete, update and refresh pass the route to RouteDao; detached, these throw
 * DaoException unless the list is already loaded. Segments, comment details and points are plain
 * values set by callers.
 */
package pl.pelvovik.database;

import android.util.Log;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.pelvovik.models.CommentsDetails;
import pl.pelvovik.models.Segments;

public class Route implements Serializable {

    private Long Id;
    private String Title;
    private String Description;
    private Long AuthorId;
    private Integer CategoryId;
    private Integer CityId;
    private String MainPicture;
    private Boolean Encompassed;
    private Integer Favourite;
    private String Location;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient RouteDao myDao;

    /**
     * Null until getPictures loads it, and again after resetPictures.
     */
    private List<PictureRoute> Pictures;
    /**
     * Kept as an array; getSegments wraps it as a list and getArraySegments returns it as is.
     */
    private Segments[] Segments;
    private List<CommentRoute> RouteComments;
    /**
     * Start as empty lists rather than null, though the setters below can still store null.
     */
    private List<CommentsDetails> CommentsDetailsList = new ArrayList<>();
    private List<Point> pointList = new ArrayList<>();

    private static final long serialVersionUID = 1L;

    public Route() {
    }

    public Route(Long Id) {
        this.Id = Id;
    }

    public Route(Long Id, String Title, String Description, Long AuthorId, Integer CategoryId, Integer CityId, String MainPicture, Boolean Encompassed,
            Integer Favourite, String Location) {
        this.Id = Id;
        this.Title = Title;
        this.Description = Description;
        this.AuthorId = AuthorId;
        this.CategoryId = CategoryId;
        this.CityId = CityId;
        this.MainPicture = MainPicture;
        this.Encompassed = Encompassed;
        this.Favourite = Favourite;
        this.Location = Location;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears myDao too, so delete, update and refresh then throw.
        myDao = daoSession != null ? daoSession.getRouteDao() : null;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public Long getAuthorId() {
        return AuthorId;
    }

    public void setAuthorId(Long AuthorId) {
        this.AuthorId = AuthorId;
    }

    public Integer getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(Integer CategoryId) {
        this.CategoryId = CategoryId;
    }

    public Integer getCityId() {
        return CityId;
    }

    public void setCityId(Integer CityId) {
        this.CityId = CityId;
    }

    public String getMainPicture() {
        return MainPicture;
    }

    public void setMainPicture(String MainPicture) {
        this.MainPicture = MainPicture;
    }

    public Integer getEncompassed() {
        // Null and false both map to 0, true to 1.
        return (Encompassed != null && Encompassed) ? 1 : 0;
    }

    public void setEncompassed(Boolean Encompassed) {
        this.Encompassed = Encompassed;
    }

    public boolean isEncompassed() {
        return Encompassed != null && Encompassed;
    }

    public Integer getFavourite() {
        return Favourite;
    }

    public void setFavourite(Integer Favourite) {
        this.Favourite = Favourite;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String Location) {
        this.Location = Location;
    }

    public List<PictureRoute> getPictures() {
        // Loads only when empty; the list is then reused until resetPictures, so later store
        // changes are not seen.
        if (Pictures == null) {
            if (daoSession == null) {
                // Unlike Point.getPicturesPoint, a detached route with no loaded pictures throws
                // instead of returning an empty list.
                throw new DaoException("Entity is detached from DAO context");
            }
            PictureRouteDao targetDao = daoSession.getPictureRouteDao();
            // Query runs outside the lock; if two threads race, the recheck keeps the first result
            // and both return it.
            List<PictureRoute> PicturesNew = targetDao._queryRoute_Pictures(Id);
            synchronized (this) {
                if (Pictures == null) {
                    Pictures = PicturesNew;
                }
            }
        }
        return Pictures;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetPictures() {
        // Shares the route's monitor with the getter's store block, so a reset cannot fall between
        // its recheck and assignment.
        Pictures = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target
     * entity.
     */

    public List<CommentRoute> getRouteComments() {
        if (RouteComments == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CommentRouteDao targetDao = daoSession.getCommentRouteDao();
            // Comments are looked up by Id, as pictures are.
            List<CommentRoute> RouteCommentsNew = targetDao._queryRoute_RouteComments(Id);
            synchronized (this) {
                if (RouteComments == null) {
                    RouteComments = RouteCommentsNew;
                }
            }
        }
        return RouteComments;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetRouteComments() {
        RouteComments = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context.
     */
    public void delete() {
        // Holds only after a non-null session was attached; update and refresh repeat this check.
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

    public pl.pelvovik.models.Segments[] getArraySegments() {
        // Returns the array itself, which may be null.
        return Segments;
    }

    public List<pl.pelvovik.models.Segments> getSegments() {
        List<pl.pelvovik.models.Segments> segments;
        try {
            // Arrays.asList wraps without copying: a three-element array gives a fixed-size list
            // of three that writes through to the array, and add on it throws
            // UnsupportedOperationException.
            segments = Arrays.asList(Segments);
        } catch (NullPointerException e) {
            Log.e("Route", "getSegments() exp: " + e.getMessage());
            segments = new ArrayList<>();
        }
        return segments;
    }

    public void setSegments(pl.pelvovik.models.Segments[] segments) {
        // Stores the array itself, without copying.
        this.Segments = segments;
    }

    public List<CommentsDetails> getCommentsDetailsList() {
        return CommentsDetailsList;
    }

    public void setCommentsDetailsList(List<CommentsDetails> commentsDetailsList) {
        this.CommentsDetailsList = commentsDetailsList;
    }

    public List<Point> getPointList() {
        // Returns the live list, so caller edits change this route.
        return pointList;
    }

    public void setPointList(List<Point> pointList) {
        this.pointList = pointList;
    }

    public void setDaoSession(DaoSession daoSession) {
        // Same effect as __setDaoSession, for reattaching a route built by hand or deserialized.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getRouteDao() : null;
    }


}
