/*
 * Pairs a nullable city id with a subscription id; SubscriptionCityDao stores them in the CITY_ID
 * and SUBSCRIPTION_ID columns.
 */
package pl.pelvovik.database;

public class SubscriptionCity {

    private Long CityId;
    /**
     * Primitive to match the NOT NULL column; it is 0 until set.
     */
    private long SubscriptionId;

    public SubscriptionCity() {
    }

    public SubscriptionCity(Long CityId, long SubscriptionId) {
        this.CityId = CityId;
        this.SubscriptionId = SubscriptionId;
    }

    public Long getCityId() {
        return CityId;
    }

    public void setCityId(Long CityId) {
        this.CityId = CityId;
    }

    public long getSubscriptionId() {
        return SubscriptionId;
    }

    public void setSubscriptionId(long SubscriptionId) {
        this.SubscriptionId = SubscriptionId;
    }

}
