/*
 * Holds one news item, both as parsed from the API and as a NEWS row. Once NewsDao attaches it,
 * the transient session lets the relation getters query points and comments on their first call
 * and cache the lists, and lets update write the entity back. A news item made by Gson or rebuilt
 * from an Intent has no session, so those calls throw DaoException if the list is not already
 * cached.
 */
package pl.pelvovik.database;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * News entity. Gson fills it from the API (keys are the field names) and NewsDao stores it.
 * Serializable because it travels in Intents under "news"; the session fields are transient.
 */
public class News implements Serializable {

    private Long Id;
    private String Title;
    private String Content;
    private String StartDate;
    private Integer CategoryId;
    /**
     * Null until a location is known. Utils.distance takes a nullable Integer.
     */
    private Integer Distance;
    private Boolean Read;
    private Boolean Encompassed;
    /**
     * Ids of the points this news is about. JSON only, not a column.
     */
    private Long[] ObjectIds;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient NewsDao myDao;

    /**
     * Cached relation lists, null until the first getter call. The getters never replace a cached
     * list, so rows added later are not seen through the same object. They are not transient, so
     * they take part in serialization.
     */
    private List<Point> newsPoint;
    private List<CommentNews> newsComments;

    private static final long serialVersionUID = 1L;

    public News() {
    }

    public News(Long Id) {
        this.Id = Id;
    }

    public News(Long Id, String Title, String Content, String StartDate, Integer CategoryId, Integer Distance, Boolean Read,
            Boolean Encompassed) {
        this.Id = Id;
        this.Title = Title;
        this.Content = Content;
        this.StartDate = StartDate;
        this.CategoryId = CategoryId;
        this.Distance = Distance;
        this.Read = Read;
        this.Encompassed = Encompassed;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Caches the NewsDao too, so update needs no further lookup; a null session detaches both.
        myDao = daoSession != null ? daoSession.getNewsDao() : null;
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

    public String getContent() {
        return Content;
    }

    public void setContent(String Content) {
        this.Content = Content;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String StartDate) {
        this.StartDate = StartDate;
    }

    public Integer getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(Integer CategoryId) {
        this.CategoryId = CategoryId;
    }

    public Integer getDistance() {
        return Distance;
    }

    public void setDistance(Integer Distance) {
        this.Distance = Distance;
    }

    public Boolean getRead() {
        return Read;
    }

    public void setRead(Boolean Read) {
        this.Read = Read;
    }

    public Boolean getEncompassed() {
        return Encompassed;
    }

    public void setEncompassed(Boolean Encompassed) {
        this.Encompassed = Encompassed;
    }

    /**
     * Never null: an empty list when the JSON had no ObjectIds (or the news came from the DB).
     */
    public List<Long> getObjectIdsList() {
        // The empty case returns a new modifiable ArrayList, but Arrays.asList is fixed-size and
        // backed by the array, so add or remove throws UnsupportedOperationException when
        // ObjectIds was present.
        if (ObjectIds == null) {
            return new ArrayList<Long>();
        }
        return Arrays.asList(ObjectIds);
    }

    /**
     * Points whose NewsId is this news' Id (set by ApiConnect.GetNewsForCity). To-many
     * relationship, resolved on first access.
     */
    public List<Point> getNewsPoint() {
        if (newsPoint == null) {
            // The query runs outside the lock. If two threads race, the first to store its list
            // wins and the other result is dropped.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PointDao targetDao = daoSession.getPointDao();
            List<Point> newsPointNew = targetDao._queryNews_NewsPoint(Id);
            synchronized (this) {
                if (newsPoint == null) {
                    newsPoint = newsPointNew;
                }
            }
        }
        return newsPoint;
    }

    /**
     * Comments stored with NewsId equal to this news' Id. To-many relationship, resolved on first
     * access.
     */
    public List<CommentNews> getNewsComments() {
        if (newsComments == null) {
            // Id is unboxed into the long parameter of _queryNews_NewsComments, so a null Id
            // throws NullPointerException; the news must have an Id first.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CommentNewsDao targetDao = daoSession.getCommentNewsDao();
            List<CommentNews> newsCommentsNew = targetDao._queryNews_NewsComments(Id);
            synchronized (this) {
                if (newsComments == null) {
                    newsComments = newsCommentsNew;
                }
            }
        }
        return newsComments;
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context.
     */
    public void update() {
        // myDao is set only by __setDaoSession, so an object built by Gson or deserialized from an
        // Intent throws here until it is attached.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}
