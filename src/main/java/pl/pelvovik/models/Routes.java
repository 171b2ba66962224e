/*
 * Serializable holder for an array of database Route entries and an overall count, which has no
 * setter and so stays 0 unless filled some other way.
 */
package pl.pelvovik.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.pelvovik.database.Route;

public class Routes implements Serializable {

    private static final long serialVersionUID = 1L;
    private Route[] Routes;
    private int OverallCount = 0;

    /**
     * A null array makes Arrays.asList throw; the exception is caught and logged, and a mutable
     * empty list is returned instead, so this method never returns null.
     */
    public List<Route> getRoutes() {
        List<Route> result;
        try {
            result = Arrays.asList(Routes);
        }catch(NullPointerException e){
            Log.e("Routes", "getRoutes exp: " + e.getMessage());
            result = new ArrayList<>();
        }

        return result;
    }

    public void setRoutes(Route[] routes) {
        Routes = routes;
    }

    public int getOverallCount() {
        return OverallCount;
    }
}
