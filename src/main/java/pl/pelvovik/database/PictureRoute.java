/*
 * Holds one route picture as an id, a URL string and a route id, each with a plain getter and
 * setter; Route.getPictures loads these through PictureRouteDao by the route's Id.
 */
package pl.pelvovik.database;

import java.io.Serializable;

public class PictureRoute implements Serializable {

    private Long id;
    private String Url;
    /**
     * Primitive, so it is 0 rather than null until set, as after the one-argument constructor.
     */
    private long RouteId;

    private static final long serialVersionUID = 1L;

    public PictureRoute() {
    }

    public PictureRoute(Long id) {
        this.id = id;
    }

    public PictureRoute(Long id, String Url, long RouteId) {
        this.id = id;
        this.Url = Url;
        this.RouteId = RouteId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }

    public long getRouteId() {
        return RouteId;
    }

    public void setRouteId(long RouteId) {
        this.RouteId = RouteId;
    }

}
