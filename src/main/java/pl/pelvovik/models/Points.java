/*
 * Holder for an array of database Points and an overall count.
 */
package pl.pelvovik.models;

import java.util.Arrays;
import java.util.List;

import pl.pelvovik.database.Point;

public class Points {
    private Point[] RouteObjects;
    private int OverallCount = 0;

    /**
     * Returns a fixed-size view over the array; if no array was set, Arrays.asList throws a
     * NullPointerException that is not caught here, unlike in Routes.getRoutes.
     */
    public List<Point> getRouteObjects() {
        return Arrays.asList(RouteObjects);
    }

    public void setRouteObjects(Point[] points) {
        this.RouteObjects = points;
    }

    public int getOverallCount() {
        return OverallCount;
    }

    public void setOverallCount(int overallCount) {
        this.OverallCount = overallCount;
    }
}
