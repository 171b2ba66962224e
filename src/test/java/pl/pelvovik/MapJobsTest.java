package pl.pelvovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.GridMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;

import pl.pelvovik.activity.GalleryPointActivity;
import pl.pelvovik.activity.LoginActivity;
import pl.pelvovik.activity.MapActivity;
import pl.pelvovik.activity.MenuActivity;
import pl.pelvovik.activity.PointActivity;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.utils.Clustering;
import pl.pelvovik.utils.MarkerPointText;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/** The map jobs of issue 7, each run from its screen against the API replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    @Before
    public void startServer() throws Exception {
        TestApi.server().reset();
    }

    @Test
    public void categoryMapShowsClusteredMarkersAndOpensAPointDialog() throws Exception {
        signIn();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.map_btn).performClick();
        final MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        final Clustering clusterer = overlay(map, Clustering.class);
        TestApi.waitFor(() -> clusterer.getItems().size() == TestApi.server().getPoints().size());
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2300);
        here.setLongitude(21.0100);
        shadowOf(locations).simulateLocation(here);

        draw(map);
        StaticCluster single = null, group = null;
        for (StaticCluster c : clusters(clusterer)) {
            if (c.getSize() == 1 && single == null) single = c;
            if (c.getSize() > 1) group = c;
        }
        MarkerPointText marker = (MarkerPointText) single.getMarker();
        JsonObject shown = serverPoint(marker.getPosition());
        assertEquals(shown.get("CategoryId").getAsString(), marker.getSnippet());
        assertSame(Utils.getCategoryImage(map).get(shown.get("CategoryId").getAsInt()).getConstantState(),
                ((Drawable) field(marker, Marker.class, "mIcon")).getConstantState());
        tap(map, marker.getPosition());
        TestApi.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.point_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(shown.get("Name").getAsString().toUpperCase(), ((TextView) dialog.findViewById(R.id.point_title)).getText().toString());

        dialog.findViewById(R.id.info_button).performClick();
        Intent info = shadowOf(map).getNextStartedActivity();
        assertEquals(PointActivity.class.getName(), info.getComponent().getClassName());
        Point point = (Point) info.getSerializableExtra("point");
        assertEquals(shown.get("Id").getAsLong(), (long) point.getId());
        assertEquals(new GeoPoint(here).distanceTo(marker.getPosition()), (int) point.getDistance());
        dialog.findViewById(R.id.camera_button).performClick();
        assertEquals(GalleryPointActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        int zoom = map.mMap.getZoomLevel();
        tap(map, group.getMarker().getPosition());
        assertEquals(zoom + 1, map.mMap.getZoomLevel());
    }

    @Test
    public void routesOverviewShowsOneMarkerPerRouteAndItsNumberedPoints() throws Exception {
        final MapActivity map = openMap(6);
        map.findViewById(R.id.route).performClick();
        final Clustering routes = overlay(map, Clustering.class);
        TestApi.waitFor(() -> routes.getItems().size() == TestApi.server().getRoutes().size());
        JsonObject first = TestApi.server().getRoutes().get(0).getAsJsonObject();
        PointDao points = session(map).getPointDao();
        List<GeoPoint> stops = new ArrayList<>();
        for (com.google.gson.JsonElement id : first.getAsJsonArray("Segments")) {
            Point stored = points.queryBuilder().where(PointDao.Properties.Id.eq(id.getAsLong())).unique();
            stops.add(Utils.getPoint(stored.getLocation()));
        }

        map.mMap.getController().setZoom(16);
        draw(map);
        tap(map, stops.get(0));
        Clustering shown = overlay(map, Clustering.class);
        assertNotSame(routes, shown);
        TextView title = (TextView) map.findViewById(R.id.route_name_textview);
        assertEquals(first.get("Title").getAsString(), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(stops.size(), shown.getItems().size());
        for (int i = 0; i < stops.size(); i++) {
            assertEquals(stops.get(i), shown.getItems().get(i).getPosition());
            assertEquals(String.valueOf(i), ((MarkerPointText) shown.getItems().get(i)).getNumber());
        }

        map.onBackPressed();
        assertSame(routes, overlay(map, Clustering.class));
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.add).getVisibility());
        assertFalse(map.isFinishing());
    }

    // ---- helpers ----

    private static MapActivity openMap(int category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("category", category);
        return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
    }

    /** Signs jan in through the login screen, as a user would. */
    private static void signIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.name_login)).setText("jan");
        ((EditText) login.findViewById(R.id.password_login)).setText("haslo123");
        login.findViewById(R.id.ok_login).performClick();
        TestApi.waitFor(() -> login.isFinishing());
    }

    private static DaoSession session(Context context) {
        return new DaoMaster(new DaoMaster.DevOpenHelper(context, "ogarnij-miasto-db", null).getWritableDatabase()).newSession();
    }

    private static <T extends Overlay> T overlay(MapActivity map, Class<T> type) {
        for (Overlay o : map.mMap.getOverlays()) {
            if (type.isInstance(o)) return type.cast(o);
        }
        return null;
    }

    /** Draws the map once, as the screen would: the clusterers group their markers while drawing. */
    private static void draw(MapActivity map) {
        map.mMap.draw(new Canvas(Bitmap.createBitmap(map.mMap.getWidth(), map.mMap.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @SuppressWarnings("unchecked")
    private static List<StaticCluster> clusters(GridMarkerClusterer clusterer) throws Exception {
        return (List<StaticCluster>) field(clusterer, GridMarkerClusterer.class, "mClusters");
    }

    private static Object field(Object o, Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A single tap just above the projected position (a marker's icon stands on its position). */
    private static void tap(MapActivity map, GeoPoint position) {
        android.graphics.Point p = map.mMap.getProjection().toPixels(position, null);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 2, 0);
        map.mMap.getOverlayManager().onSingleTapConfirmed(event, map.mMap);
    }

    private static JsonObject serverPoint(GeoPoint position) throws Exception {
        for (com.google.gson.JsonElement e : TestApi.server().getPoints()) {
            if (Utils.getPoint(e.getAsJsonObject().get("Location").getAsString()).equals(position)) return e.getAsJsonObject();
        }
        return null;
    }
}
