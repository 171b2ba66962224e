package pl.pelvovik.database;

import de.greenrobot.dao.DaoException;

import java.util.Arrays;
import java.util.List;

/**
 * Subscription entity. Unlike the other entities here, it does not implement Serializable. City
 * links load lazily as SubscriptionCity rows.
 */
public class Subscription {

    private Long Id;
    private Long OwnerId;
    private Boolean IsActive;
    private String SubscriptionStart;
    private Integer SubscriptionDefinitionId;
    /**
     * No constructor or setter in this class assigns CityIds.
     */
    private Long[] CityIds;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient SubscriptionDao myDao;

    private List<SubscriptionCity> subscriptionCity;

    public Subscription() {
    }

    public Subscription(Long Id) {
        this.Id = Id;
    }

    public Subscription(Long Id, Long OwnerId, Boolean IsActive, String SubscriptionStart, Integer SubscriptionDefinitionId) {
        this.Id = Id;
        this.OwnerId = OwnerId;
        this.IsActive = IsActive;
        this.SubscriptionStart = SubscriptionStart;
        this.SubscriptionDefinitionId = SubscriptionDefinitionId;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getSubscriptionDao() : null;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public Long getOwnerId() {
        return OwnerId;
    }

    public void setOwnerId(Long OwnerId) {
        this.OwnerId = OwnerId;
    }

    public Boolean getIsActive() {
        return IsActive;
    }

    public void setIsActive(Boolean IsActive) {
        this.IsActive = IsActive;
    }

    public String getSubscriptionStart() {
        return SubscriptionStart;
    }

    public void setSubscriptionStart(String SubscriptionStart) {
        this.SubscriptionStart = SubscriptionStart;
    }

    public Integer getSubscriptionDefinitionId() {
        return SubscriptionDefinitionId;
    }

    public void setSubscriptionDefinitionId(Integer SubscriptionDefinitionId) {
        this.SubscriptionDefinitionId = SubscriptionDefinitionId;
    }

    public List<Long> getCityIds() {
        // Throws NullPointerException when CityIds is null. Otherwise the result is a fixed-size
        // view backed by the array.
        return Arrays.asList(CityIds);
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target
     * entity.
     */

    public List<SubscriptionCity> getSubscriptionCity() {
        if (subscriptionCity == null) {
            // When detached with nothing cached, this throws DaoException.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionCityDao targetDao = daoSession.getSubscriptionCityDao();
            // Id is unboxed into the DAO's long parameter, so a null Id throws
            // NullPointerException here.
            List<SubscriptionCity> subscriptionCityNew = targetDao._querySubscription_SubscriptionCity(Id);
            synchronized (this) {
                // Checked again under the lock so an already stored list is kept.
                if (subscriptionCity == null) {
                    subscriptionCity = subscriptionCityNew;
                }
            }
        }
        return subscriptionCity;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetSubscriptionCity() {
        subscriptionCity = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context.
     */
    public void delete() {
        // The entity must be attached, otherwise DaoException is thrown.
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

}
