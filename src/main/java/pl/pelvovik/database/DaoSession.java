/*
 * Holds one DAO per entity type for a single session over the shared database. The constructor
 * clones each DaoConfig from the master's map so the session gets identity scopes of its own,
 * builds every DAO around its clone, and registers each DAO under its entity class so the
 * session's generic entity calls reach the right one. clear empties all fourteen identity caches.
 * The getters return the DAOs built here, which last as long as the session.
 */
package pl.pelvovik.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies; their identity scopes hold the entities this session has
     * loaded, and clear empties them.
     */
    private final DaoConfig newsDaoConfig;
    private final DaoConfig pointDaoConfig;
    private final DaoConfig pictureDaoConfig;
    private final DaoConfig subscriptionDaoConfig;
    private final DaoConfig subscriptionCityDaoConfig;
    private final DaoConfig cityDaoConfig;
    private final DaoConfig commentNewsDaoConfig;
    private final DaoConfig commentPointDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig noteDaoConfig;
    private final DaoConfig routeDaoConfig;
    private final DaoConfig pictureRouteDaoConfig;
    private final DaoConfig commentRouteDaoConfig;

    /**
     * Each DAO is built once in the constructor and is final, so every getter returns the same
     * instance.
     */
    private final NewsDao newsDao;
    private final PointDao pointDao;
    private final PictureDao pictureDao;
    private final SubscriptionDao subscriptionDao;
    private final SubscriptionCityDao subscriptionCityDao;
    private final CityDao cityDao;
    private final CommentNewsDao commentNewsDao;
    private final CommentPointDao commentPointDao;
    private final TagDao tagDao;
    private final UserDao userDao;
    private final NoteDao noteDao;
    private final RouteDao routeDao;
    private final PictureRouteDao pictureRouteDao;
    private final CommentRouteDao commentRouteDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The superclass keeps the database handle that all the DAOs below share.
        super(db);

        // Cloning leaves the master's DaoConfig untouched, so two sessions never share an identity
        // scope. If a DAO class is missing from the map, get returns null and the clone call
        // throws.
        newsDaoConfig = daoConfigMap.get(NewsDao.class).clone();
        // The scope type decides caching: with Session, two loads of the same key return one
        // object until clear is called.
        newsDaoConfig.initIdentityScope(type);

        pointDaoConfig = daoConfigMap.get(PointDao.class).clone();
        pointDaoConfig.initIdentityScope(type);

        pictureDaoConfig = daoConfigMap.get(PictureDao.class).clone();
        pictureDaoConfig.initIdentityScope(type);

        subscriptionDaoConfig = daoConfigMap.get(SubscriptionDao.class).clone();
        subscriptionDaoConfig.initIdentityScope(type);

        subscriptionCityDaoConfig = daoConfigMap.get(SubscriptionCityDao.class).clone();
        subscriptionCityDaoConfig.initIdentityScope(type);

        cityDaoConfig = daoConfigMap.get(CityDao.class).clone();
        cityDaoConfig.initIdentityScope(type);

        commentNewsDaoConfig = daoConfigMap.get(CommentNewsDao.class).clone();
        commentNewsDaoConfig.initIdentityScope(type);

        commentPointDaoConfig = daoConfigMap.get(CommentPointDao.class).clone();
        commentPointDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        noteDaoConfig = daoConfigMap.get(NoteDao.class).clone();
        noteDaoConfig.initIdentityScope(type);

        routeDaoConfig = daoConfigMap.get(RouteDao.class).clone();
        routeDaoConfig.initIdentityScope(type);

        pictureRouteDaoConfig = daoConfigMap.get(PictureRouteDao.class).clone();
        pictureRouteDaoConfig.initIdentityScope(type);

        commentRouteDaoConfig = daoConfigMap.get(CommentRouteDao.class).clone();
        commentRouteDaoConfig.initIdentityScope(type);

        // The DAOs are created only after every config is ready, since each needs its own cloned
        // config and this session.
        newsDao = new NewsDao(newsDaoConfig, this);
        pointDao = new PointDao(pointDaoConfig, this);
        pictureDao = new PictureDao(pictureDaoConfig, this);
        subscriptionDao = new SubscriptionDao(subscriptionDaoConfig, this);
        subscriptionCityDao = new SubscriptionCityDao(subscriptionCityDaoConfig, this);
        cityDao = new CityDao(cityDaoConfig, this);
        commentNewsDao = new CommentNewsDao(commentNewsDaoConfig, this);
        commentPointDao = new CommentPointDao(commentPointDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        noteDao = new NoteDao(noteDaoConfig, this);
        routeDao = new RouteDao(routeDaoConfig, this);
        pictureRouteDao = new PictureRouteDao(pictureRouteDaoConfig, this);
        commentRouteDao = new CommentRouteDao(commentRouteDaoConfig, this);

        // Maps each entity class to its DAO; AbstractDaoSession uses this map to route calls such
        // as insert or load that take an entity class or instance. Without a registration, those
        // calls fail for that class.
        registerDao(News.class, newsDao);
        registerDao(Point.class, pointDao);
        registerDao(Picture.class, pictureDao);
        registerDao(Subscription.class, subscriptionDao);
        registerDao(SubscriptionCity.class, subscriptionCityDao);
        registerDao(City.class, cityDao);
        registerDao(CommentNews.class, commentNewsDao);
        registerDao(CommentPoint.class, commentPointDao);
        registerDao(Tag.class, tagDao);
        registerDao(User.class, userDao);
        registerDao(Note.class, noteDao);
        registerDao(Route.class, routeDao);
        registerDao(PictureRoute.class, pictureRouteDao);
        registerDao(CommentRoute.class, commentRouteDao);
    }
    
    /**
     * Drops every cached entity so later loads read from the database again; the rows themselves
     * are untouched. Objects already handed out keep their state but are no longer the ones
     * returned for their keys.
     */
    public void clear() {
        newsDaoConfig.getIdentityScope().clear();
        pointDaoConfig.getIdentityScope().clear();
        pictureDaoConfig.getIdentityScope().clear();
        subscriptionDaoConfig.getIdentityScope().clear();
        subscriptionCityDaoConfig.getIdentityScope().clear();
        cityDaoConfig.getIdentityScope().clear();
        commentNewsDaoConfig.getIdentityScope().clear();
        commentPointDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        noteDaoConfig.getIdentityScope().clear();
        routeDaoConfig.getIdentityScope().clear();
        pictureRouteDaoConfig.getIdentityScope().clear();
        commentRouteDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the same instance on every call; its cache lives in newsDaoConfig and is emptied by
     * clear.
     */
    public NewsDao getNewsDao() {
        return newsDao;
    }

    public PointDao getPointDao() {
        return pointDao;
    }

    public PictureDao getPictureDao() {
        return pictureDao;
    }

    public SubscriptionDao getSubscriptionDao() {
        return subscriptionDao;
    }

    public SubscriptionCityDao getSubscriptionCityDao() {
        return subscriptionCityDao;
    }

    public CityDao getCityDao() {
        return cityDao;
    }

    public CommentNewsDao getCommentNewsDao() {
        return commentNewsDao;
    }

    public CommentPointDao getCommentPointDao() {
        return commentPointDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public NoteDao getNoteDao() {
        return noteDao;
    }

    public RouteDao getRouteDao() {
        return routeDao;
    }

    public PictureRouteDao getPictureRouteDao() {
        return pictureRouteDao;
    }

    /**
     * Like the other getters, this one only returns the DAO built in the constructor and does no
     * work of its own.
     */
    public CommentRouteDao getCommentRouteDao() {
        return commentRouteDao;
    }

}
