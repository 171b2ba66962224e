package pl.pelvovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ListView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.InputStream;
import java.net.URL;
import org.robolectric.shadows.ShadowActivity;
import pl.pelvovik.activity.AddDescriptionActivity;
import pl.pelvovik.activity.AddImageActivity;
import pl.pelvovik.utils.CategoryUtil;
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
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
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

    @Test
    public void addPointSendsItAndItsPicturesAndShowsTheMarker() throws Exception {
        signIn();
        final MapActivity map = openMap(6);
        final Clustering markers = overlay(map, Clustering.class);
        TestApi.waitFor(() -> markers.getItems().size() > 0);
        int before = markers.getItems().size();
        map.mMap.getController().setCenter(new GeoPoint(52.2400, 21.0200));
        GeoPoint here = Utils.getPoint(Utils.getLocation((GeoPoint) map.mMap.getMapCenter()));
        map.findViewById(R.id.add).performClick();
        map.findViewById(R.id.add_point).performClick();
        map.findViewById(R.id.cross).performClick();

        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        AddDescriptionActivity description = Robolectric.buildActivity(AddDescriptionActivity.class, started.intent).setup().get();
        ((EditText) description.findViewById(R.id.name_description_point)).setText("Syrenka");
        ((EditText) description.findViewById(R.id.descrition_add_description)).setText("Pomnik na Rynku");
        ((EditText) description.findViewById(R.id.tags_edittext)).setText("stare miasto");
        description.findViewById(R.id.add_tag).performClick();
        description.findViewById(R.id.category_add_description).performClick();
        ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.category_list);
        int category = CategoryUtil.getInstance(map).getCategoriesDetailsList().get(0).getId();
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        description.findViewById(R.id.accept_add_description).performClick();
        started = deliver(map, started, description);

        AddImageActivity images = Robolectric.buildActivity(AddImageActivity.class, started.intent).setup().get();
        pickFromGallery(images, "rynek.jpg");
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Camera";
        shadowOf(images.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        images.findViewById(R.id.set_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_dialog).performClick();
        Intent camera = shadowOf(images).getNextStartedActivityForResult().intent;
        writeImage(images, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(images).receiveResult(camera, Activity.RESULT_OK, null);
        images.findViewById(R.id.accept_image).performClick();
        assertEquals(images.getString(R.string.add_point_question), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_dialog).performClick();
        TestApi.waitFor(() -> images.isFinishing());
        deliver(map, started, images);

        JsonObject sent = TestApi.server().getPoints().get(TestApi.server().getPoints().size() - 1).getAsJsonObject();
        assertEquals("Syrenka", sent.get("Name").getAsString());
        assertEquals("Pomnik na Rynku", sent.get("Description").getAsString());
        assertEquals(category, sent.get("CategoryId").getAsInt());
        assertEquals(1, sent.get("AuthorId").getAsInt());
        assertEquals("staremiasto", sent.getAsJsonArray("Tags").get(0).getAsString());
        assertEquals(here, Utils.getPoint(sent.get("Location").getAsString()));
        assertEquals(2, sent.getAsJsonArray("Pictures").size());
        String main = sent.get("MainPicture").getAsString();
        assertEquals(sent.getAsJsonArray("Pictures").get(0).getAsString(), main);
        try (InputStream in = new URL(TestApi.server().getBaseAddress() + "Pictures/" + main).openStream()) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        assertEquals(before + 1, markers.getItems().size());
        assertSame(markers, overlay(map, Clustering.class));
        assertEquals(here, markers.getItems().get(before).getPosition());
        assertEquals(15, map.mMap.getZoomLevel());
    }

    // ---- helpers ----

    /** The device's media store as the gallery, the camera and MediaStore use it: row n is the image file sRows[n - 1]. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<String> sRows = new ArrayList<>();

        static synchronized Uri add(String path) {
            sRows.add(path);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sRows.size());
        }

        private static File file(Uri uri) {
            return new File(sRows.get((int) ContentUris.parseId(uri) - 1));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {file(uri).getPath()});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return add(new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "media" + sRows.size() + ".jpg").getPath());
        }
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(path));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            file(uri).getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    /** Writes a small photo to the media store row, as a camera or a download does. */
    private static void writeImage(Context context, Uri row) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = context.getContentResolver().openOutputStream(row)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Picks a new image from the gallery: the chooser's result carries the media store row. */
    private static void pickFromGallery(AddImageActivity images, String name) throws Exception {
        Uri picked = MediaStoreProvider.add(new File(images.getExternalFilesDir(Environment.DIRECTORY_DCIM), name).getPath());
        writeImage(images, picked);
        images.findViewById(R.id.set_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_dialog).performClick();
        Intent chooser = shadowOf(images).getNextStartedActivityForResult().intent;
        shadowOf(images).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Hands the finished activity's result back to the caller, as Android does, and returns what the caller starts next. */
    private static ShadowActivity.IntentForResult deliver(Activity caller, ShadowActivity.IntentForResult started, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        return shadowOf(caller).getNextStartedActivityForResult();
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString();
    }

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
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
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
