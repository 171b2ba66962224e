/*
 * Holder for an array of Routes groups and an overall count that starts at 0.
 */
package pl.pelvovik.models;

public class RouteObjects {
    private Routes[] RouteObjects;
    private int OverallCount = 0;

    public Routes[] getRouteObjects() {
        return RouteObjects;
    }

    public void setRouteObjects(Routes[] routes) {
        this.RouteObjects = routes;
    }

    public int getOverallCount() {
        return OverallCount;
    }

    public void setOverallCount(int overallCount) {
        OverallCount = overallCount;
    }
}
