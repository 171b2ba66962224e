/*
 * Robolectric tests that drive the map screens from end to end against the server reached through
 * TestApi. They cover the category map with its clustered markers and point dialogs, the routes
 * overview, adding a point, adding a route, and the checks of the point and route editors.
 * Activities are built one at a time and wired by hand: open builds the activity a shadow recorded
 * as started, with its intent copied through a Parcel, and deliver hands a finished activity's
 * result back to its caller. MediaStoreProvider serves the MediaStore authority from a static list
 * of file paths, so gallery picks and camera photos become real JPEG files.
 */
package pl.pelvovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;

import pl.pelvovik.activity.AddDescriptionActivity;
import pl.pelvovik.activity.AddImageActivity;
import pl.pelvovik.activity.AddRouteActivity;
import pl.pelvovik.activity.GalleryPointActivity;
import pl.pelvovik.activity.MapActivity;
import pl.pelvovik.activity.MenuActivity;
import pl.pelvovik.activity.PointActivity;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.Clustering;
import pl.pelvovik.utils.MarkerPointText;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/** The map jobs of issue 7, each run from its screen against the API replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * This runs before every test. The server is reset and the provider is registered again, but
     * its static sRows list is never cleared, so row ids keep growing from test to test.
     */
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
        // The map is built from the intent that the menu's button started, so it receives exactly
        // the extras the menu put there.
        final MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // markers waits until the clusterer holds at least as many items as the server has points;
        // the next line then requires the counts to be equal.
        Clustering clusterer = markers(map, TestApi.server().getPoints().size());
        assertEquals(TestApi.server().getPoints().size(), clusterer.getItems().size());
        assertInsideMap(map, clusterer);
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // This position is later used to check the distance carried to PointActivity, through
        // GeoPoint.distanceTo.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2300);
        here.setLongitude(21.0100);
        shadowOf(locations).simulateLocation(here);

        // The clusterer groups markers only while drawing, so mClusters is filled only after this
        // draw.
        draw(map);
        // single keeps the first one-marker cluster and group keeps the last cluster of several.
        // The server data must yield at least one of each, or the calls on them below throw
        // NullPointerException.
        StaticCluster single = null, group = null;
        for (StaticCluster c : clusters(clusterer)) {
            if (c.getSize() == 1 && single == null) single = c;
            if (c.getSize() > 1) group = c;
        }
        MarkerPointText marker = (MarkerPointText) single.getMarker();
        JsonObject shown = serverPoint(marker.getPosition());
        // The marker's snippet carries the category id as text.
        assertEquals(shown.get("CategoryId").getAsString(), marker.getSnippet());
        // Comparing constant states matches two Drawables built from the same image even when they
        // are distinct objects. mIcon is declared on Marker, so it is read from that class.
        assertSame(Utils.getCategoryImage(map).get(shown.get("CategoryId").getAsInt()).getConstantState(),
                ((Drawable) field(marker, Marker.class, "mIcon")).getConstantState());
        tap(map, marker.getPosition());
        // The dialog shows up after asynchronous work, so the test waits until a dialog with a
        // point_title view is the latest one.
        TestApi.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.point_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the point's name in upper case.
        assertEquals(shown.get("Name").getAsString().toUpperCase(), ((TextView) dialog.findViewById(R.id.point_title)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.rounded_imageview)).getDrawable()).getBitmap());

        dialog.findViewById(R.id.info_button).performClick();
        Intent info = shadowOf(map).getNextStartedActivity();
        assertEquals(PointActivity.class.getName(), info.getComponent().getClassName());
        Point point = (Point) info.getSerializableExtra("point");
        // The Point travels as the serializable "point" extra and keeps the server's Id.
        assertEquals(shown.get("Id").getAsLong(), (long) point.getId());
        // The stored distance, cut to an int, must equal distanceTo measured from the simulated
        // location.
        assertEquals(new GeoPoint(here).distanceTo(marker.getPosition()), (int) point.getDistance());
        dialog.findViewById(R.id.camera_button).performClick();
        assertEquals(GalleryPointActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        // Tapping a cluster of several markers must zoom in by exactly one level, for example from
        // 14 to 15.
        int zoom = map.mMap.getZoomLevel();
        tap(map, group.getMarker().getPosition());
        assertEquals(zoom + 1, map.mMap.getZoomLevel());
    }

    @Test
    public void mapTakesALocationBeforeItsPointsAndListensOnlyWhileShown() throws Exception {
        // While the download is held, the simulated location can be handled on the main looper
        // first; only then do the held tasks run.
        List<Runnable> held = TestApi.holdTasks(); // the points download waits
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("category", 6);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2300);
        here.setLongitude(21.0100);
        shadowOf(manager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        TestApi.runHeld(held);
        // At least one marker must appear once the held download has run.
        markers(controller.get(), 1);

        // The count is taken after setup, so listeners registered by anything else cancel out of
        // the comparison. Pausing must drop exactly two listeners, and resuming must add the same
        // two back.
        int listening = shadowOf(manager).getLocationUpdateListeners().size();
        controller.pause();
        assertEquals(listening - 2, shadowOf(manager).getLocationUpdateListeners().size()); // its provider and its location overlay
        controller.resume();
        assertEquals(listening, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void routesOverviewShowsOneMarkerPerRouteAndItsNumberedPoints() throws Exception {
        final MapActivity map = openMap(6);
        // The route button switches the map to the routes overview, which has one marker per
        // server route.
        map.findViewById(R.id.route).performClick();
        Clustering routes = markers(map, TestApi.server().getRoutes().size());
        assertInsideMap(map, routes);
        JsonObject first = TestApi.server().getRoutes().get(0).getAsJsonObject();
        PointDao points = TestApi.db().getPointDao();
        List<GeoPoint> stops = new ArrayList<>();
        // Segments holds point ids in route order. Each id is looked up in the local PointDao, so
        // the map must already have stored those points; otherwise unique() returns null and
        // getLocation throws.
        for (com.google.gson.JsonElement id : first.getAsJsonArray("Segments")) {
            Point stored = points.queryBuilder().where(PointDao.Properties.Id.eq(id.getAsLong())).unique();
            stops.add(Utils.getPoint(stored.getLocation()));
        }

        // The zoom is fixed and the map drawn so that the tap below is projected onto a laid-out
        // map. The route's marker is expected at its first stop.
        map.mMap.getController().setZoom(16);
        draw(map);
        tap(map, stops.get(0));
        // After the tap, the first Clustering overlay is a new one that holds the route's own
        // points, not the overview.
        Clustering shown = overlay(map, Clustering.class);
        assertNotSame(routes, shown);
        TextView title = (TextView) map.findViewById(R.id.route_name_textview);
        assertEquals(first.get("Title").getAsString(), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(stops.size(), shown.getItems().size());
        for (int i = 0; i < stops.size(); i++) {
            assertEquals(stops.get(i), shown.getItems().get(i).getPosition());
            // Markers are numbered from 0 in segment order, so the first stop shows "0".
            assertEquals(String.valueOf(i), ((MarkerPointText) shown.getItems().get(i)).getNumber());
        }

        // Back leaves the route view: the same overview clusterer object returns, the title hides,
        // the add button reappears and the activity stays open.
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
        Clustering markers = markers(map, 1);
        int before = markers.getItems().size();
        // Passing the centre through Utils.getLocation and back through getPoint gives the
        // position exactly as the Location string stores it, so it can be compared with what the
        // server keeps.
        map.mMap.getController().setCenter(new GeoPoint(52.2400, 21.0200));
        GeoPoint here = Utils.getPoint(Utils.getLocation((GeoPoint) map.mMap.getMapCenter()));
        map.findViewById(R.id.add).performClick();
        map.findViewById(R.id.add_point).performClick();
        // With add and then add_point chosen, the cross puts the new point at the map centre and
        // starts the description screen for a result.
        map.findViewById(R.id.cross).performClick();

        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        AddDescriptionActivity description = open(AddDescriptionActivity.class, started);
        ((EditText) description.findViewById(R.id.tags_edittext)).setText("stare miasto");
        // The tag entered as "stare miasto" reaches the server as "staremiasto" (checked below),
        // without its space.
        description.findViewById(R.id.add_tag).performClick();
        describe(description, "Syrenka");
        // deliver hands the description result to the map and returns the next screen it starts,
        // the image screen.
        started = deliver(map, started, description);

        AddImageActivity images = open(AddImageActivity.class, started);
        pickFromGallery(images, "rynek.jpg");
        Intent camera = takePhoto(images);
        // The camera writes to its EXTRA_OUTPUT row, so its result is delivered with no data
        // intent.
        shadowOf(images).receiveResult(camera, Activity.RESULT_OK, null);
        images.findViewById(R.id.accept_image).performClick();
        assertEquals(images.getString(R.string.add_point_question), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_dialog).performClick();
        // Answering yes sends the point; the screen finishes only after sending, so the test waits
        // for that.
        TestApi.waitFor(() -> images.isFinishing());
        deliver(map, started, images);

        // The new point is the last one in the server's list.
        JsonObject sent = TestApi.server().getPoints().get(TestApi.server().getPoints().size() - 1).getAsJsonObject();
        assertEquals("Syrenka", sent.get("Name").getAsString());
        assertEquals("Opis: Syrenka", sent.get("Description").getAsString());
        // describe picks category item 0, so the server must hold the id of the first category
        // detail.
        assertEquals(CategoryUtil.getInstance(map).getCategoriesDetailsList().get(0).getId(), sent.get("CategoryId").getAsInt());
        // AuthorId 1 belongs to the user that signIn logged in.
        assertEquals(1, sent.get("AuthorId").getAsInt());
        assertEquals("staremiasto", sent.getAsJsonArray("Tags").get(0).getAsString());
        assertEquals(here, Utils.getPoint(sent.get("Location").getAsString()));
        // One gallery pick plus one camera photo makes two pictures. With no main picture chosen,
        // the first picture is the main one.
        assertEquals(2, sent.getAsJsonArray("Pictures").size());
        String main = sent.get("MainPicture").getAsString();
        assertEquals(sent.getAsJsonArray("Pictures").get(0).getAsString(), main);
        // The main picture is fetched back from the server by name and must begin with the bytes
        // that JPEG compression in writeImage writes first.
        try (InputStream in = new URL(TestApi.server().getBaseAddress() + "Pictures/" + main).openStream()) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // The new marker is appended to the same clusterer at index before, and the map zooms to
        // level 15.
        assertEquals(before + 1, markers.getItems().size());
        assertSame(markers, overlay(map, Clustering.class));
        assertEquals(here, markers.getItems().get(before).getPosition());
        assertEquals(15, map.mMap.getZoomLevel());
    }

    @Test
    public void addRouteSendsItsPointsThenTheRouteAndShowsIt() throws Exception {
        signIn();
        final MapActivity map = openMap(6);
        map.findViewById(R.id.add).performClick();
        map.findViewById(R.id.add_route).performClick();
        String[] names = {"Start", "Meta"};
        List<GeoPoint> stops = new ArrayList<>();
        AddRouteActivity editor = null;
        ShadowActivity.IntentForResult started = null;
        // Each pass places one stop. From the second pass on, the previous editor's row i
        // add-point button returns to the map first. deliver's return value is unused, because the
        // cross below starts the editor again.
        for (int i = 0; i < names.length; i++) {
            if (editor != null) {
                row(editor, i).findViewById(R.id.add_point_route).performClick();
                deliver(map, started, editor);
            }
            // Each stop lies 0.01 degrees further north: 52.2400 for i = 0 and 52.2500 for i = 1.
            map.mMap.getController().setCenter(new GeoPoint(52.2400 + i / 100.0, 21.0200));
            stops.add(Utils.getPoint(Utils.getLocation((GeoPoint) map.mMap.getMapCenter())));
            map.findViewById(R.id.cross).performClick();
            started = shadowOf(map).getNextStartedActivityForResult();
            editor = open(AddRouteActivity.class, started);

            // Every row gets a description and one gallery picture. Both child screens return to
            // the editor, not to the map.
            row(editor, i).findViewById(R.id.add_description_route).performClick();
            ShadowActivity.IntentForResult edit = shadowOf(editor).getNextStartedActivityForResult();
            AddDescriptionActivity description = open(AddDescriptionActivity.class, edit);
            describe(description, names[i]);
            deliver(editor, edit, description);
            row(editor, i).findViewById(R.id.add_image_route).performClick();
            edit = shadowOf(editor).getNextStartedActivityForResult();
            AddImageActivity images = open(AddImageActivity.class, edit);
            pickFromGallery(images, names[i] + ".jpg");
            images.findViewById(R.id.accept_image).performClick();
            deliver(editor, edit, images);
        }
        // The server refuses a blank title; the screen stays open and sends the whole route again.
        ((EditText) editor.findViewById(R.id.title_edittext)).setText(" ");
        editor.findViewById(R.id.accept_image_route).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_dialog).performClick();
        // The error alert arrives asynchronously, and the editor stays open to send again.
        TestApi.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && map.getString(R.string.error_sending_info).equals(alertText()));
        ((EditText) editor.findViewById(R.id.title_edittext)).setText("Spacer");
        editor.findViewById(R.id.accept_image_route).performClick();
        assertEquals(editor.getString(R.string.add_route_question), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_dialog).performClick();
        final AddRouteActivity sending = editor;
        // With a valid title the editor sends the route and finishes once sending is done.
        TestApi.waitFor(() -> sending.isFinishing());
        deliver(map, started, editor);

        JsonObject route = TestApi.server().getRoutes().get(TestApi.server().getRoutes().size() - 1).getAsJsonObject();
        assertEquals("Spacer", route.get("Title").getAsString());
        assertEquals(1, route.get("AuthorId").getAsInt());
        assertEquals(names.length, route.getAsJsonArray("Segments").size());
        // Segment i must be the server id of the point created at stop i, named after names[i] and
        // carrying its single picture.
        for (int i = 0; i < names.length; i++) {
            JsonObject point = serverPoint(stops.get(i));
            assertEquals(point.get("Id"), route.getAsJsonArray("Segments").get(i));
            assertEquals(names[i], point.get("Name").getAsString());
            assertEquals(1, point.getAsJsonArray("Pictures").size());
        }
        final TextView title = (TextView) map.findViewById(R.id.route_name_textview);
        // After sending, the map shows the new route; its title appears asynchronously.
        TestApi.waitFor(() -> "Spacer".equals(title.getText().toString()));
        // Any progress dialog shown while sending must be closed by now.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        Clustering shown = overlay(map, Clustering.class);
        assertEquals(names.length, shown.getItems().size());
        assertEquals(stops.get(1), shown.getItems().get(1).getPosition());
    }

    @Test
    public void markerDialogOfAPointWithoutPicturesSaysSo() throws Exception {
        signIn();
        // A point with no pictures is created straight through the API. The PUT carries the token
        // that signIn left under "TOKEN" in the TOKEN preferences, and it must answer 200.
        HttpURLConnection put = (HttpURLConnection) new URL(ApiConnect.API_PUT_ROUTE_OBJECT).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("AUTH_TOKEN", RuntimeEnvironment.getApplication().getSharedPreferences("TOKEN", 0).getString("TOKEN", null));
        put.getOutputStream().write("{\"Name\":\"Ławka\",\"Description\":\"d\",\"CategoryId\":6,\"Location\":\"52.3000;21.1000\"}".getBytes("UTF-8"));
        assertEquals(200, put.getResponseCode());
        final MapActivity map = openMap(6);
        // Category 6 now has two markers, the original one and the new one at 52.3, 21.1.
        assertEquals(2, markers(map, 2).getItems().size());
        draw(map);
        tap(map, new GeoPoint(52.3, 21.1));
        TestApi.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.camera_button) != null);
        // For a point without pictures, the camera button shows the no_pictures alert instead of
        // starting a screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_button).performClick();
        assertEquals(map.getString(R.string.no_pictures), alertText());
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void pointScreensAskForMissingDataAndPictures() throws Exception {
        MapActivity map = openMap(6);
        map.findViewById(R.id.add).performClick();
        map.findViewById(R.id.add_point).performClick();
        map.findViewById(R.id.cross).performClick();
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        AddDescriptionActivity description = open(AddDescriptionActivity.class, started);
        ((EditText) description.findViewById(R.id.name_description_point)).setText("Syrenka");
        description.findViewById(R.id.accept_add_description).performClick();
        assertEquals(map.getString(R.string.missing_data_for_point_description), alertText());
        assertFalse(description.isFinishing());
        describe(description, "Syrenka");
        started = deliver(map, started, description);

        AddImageActivity images = open(AddImageActivity.class, started);
        // Accepting with no pictures shows no_image_selected.
        images.findViewById(R.id.accept_image).performClick();
        assertEquals(map.getString(R.string.no_image_selected), alertText());
        pickFromGallery(images, "a.jpg");
        pickFromGallery(images, "b.jpg");
        // The bin button of position 0 is pressed, and the next acceptance reports that no main
        // picture is chosen.
        choose(images, 0, R.id.bin_button);
        images.findViewById(R.id.accept_image).performClick();
        assertEquals(map.getString(R.string.no_main_image_selected), alertText());
        // The ok button of the picture now at position 0 marks it as main, so acceptance reaches
        // the confirmation question. The screen stays open until that question is answered.
        choose(images, 0, R.id.ok_button);
        images.findViewById(R.id.accept_image).performClick();
        assertEquals(map.getString(R.string.add_point_question), dialogText());
        assertFalse(images.isFinishing());
    }

    @Test
    public void imageScreenRecreatedKeepsItsPicturesThePendingPhotoAndTheOpenChooser() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddImageActivity.class).putExtra("point", new Point());
        // The intent is parceled, as Android would deliver it, so the screen reads a copy of the
        // empty Point.
        ActivityController<AddImageActivity> controller = Robolectric.buildActivity(AddImageActivity.class, parceled(intent)).setup();
        pickFromGallery(controller.get(), "a.jpg");
        pickFromGallery(controller.get(), "b.jpg");
        // The camera is started but its result is held back until after recreation.
        Intent camera = takePhoto(controller.get());
        GridView grid = grid(controller.get());
        // Clicking item 1 opens that picture's dialog fragment, tagged "1"; idling lets its
        // transaction commit.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Recreation must keep the two pictures, the pending photo's output row and the open
        // dialog fragment.
        controller.recreate();
        AddImageActivity images = controller.get();
        // The camera result reaches the new instance, which must add the photo from the saved
        // output row: 2 picks plus 1 photo gives 3.
        shadowOf(images).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(3, grid(images).getCount());
        ((DialogFragment) images.getFragmentManager().findFragmentByTag("1")).getView().findViewById(R.id.ok_button).performClick();
        images.findViewById(R.id.accept_image).performClick();
        // The result carries all three pictures, and b.jpg is main because the restored fragment's
        // ok button marked it.
        Point back = (Point) shadowOf(images).getResultIntent().getSerializableExtra("point");
        assertEquals(3, back.getPicturesUri().size());
        assertTrue(back.getMainPicture().endsWith("b.jpg"));
    }

    @Test
    public void routeEditorAsksForATitleAndFinishedPoints() throws Exception {
        MapActivity map = openMap(6);
        map.findViewById(R.id.add).performClick();
        map.findViewById(R.id.add_route).performClick();
        map.findViewById(R.id.cross).performClick();
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        AddRouteActivity editor = open(AddRouteActivity.class, started);
        // Row 1's add-point button hands the editor back to the map. The next cross, at a new
        // centre, reopens the editor with a second point.
        row(editor, 1).findViewById(R.id.add_point_route).performClick();
        deliver(map, started, editor);
        map.mMap.getController().setCenter(new GeoPoint(52.25, 21.02));
        map.findViewById(R.id.cross).performClick();
        started = shadowOf(map).getNextStartedActivityForResult();
        editor = open(AddRouteActivity.class, started);

        row(editor, 0).findViewById(R.id.add_description_route).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(editor).getNextStartedActivityForResult();
        AddDescriptionActivity description = open(AddDescriptionActivity.class, edit);
        describe(description, "Start");
        deliver(editor, edit, description);
        // The image screen hands back the point with its pictures; here the main one is not the first.
        row(editor, 0).findViewById(R.id.add_image_route).performClick();
        edit = shadowOf(editor).getNextStartedActivityForResult();
        Point pictured = new Point();
        pictured.setPicturesUri(new ArrayList<>(Arrays.asList(new pl.pelvovik.models.Uri("/sdcard/a.jpg", true),
                new pl.pelvovik.models.Uri("/sdcard/b.jpg", true, true))));
        // The result is parceled as a real one would be; "position" 0 names the row it belongs to.
        shadowOf(editor).receiveResult(edit.intent, Activity.RESULT_OK, parceled(new Intent().putExtra("point", pictured).putExtra("position", 0)));

        editor.findViewById(R.id.accept_image_route).performClick();
        // With no title, acceptance asks whether to abandon the route; "no" keeps the editor open.
        assertEquals(map.getString(R.string.no_title) + "\n" + map.getString(R.string.abandon_route), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.no_dialog).performClick();
        ((EditText) editor.findViewById(R.id.title_edittext)).setText("Spacer");
        editor.findViewById(R.id.accept_image_route).performClick();
        // The second point has neither a description nor pictures, so it is reported with its
        // one-based number, "(2)".
        assertEquals(map.getString(R.string.unfinished_route_point) + " (2).\n" + map.getString(R.string.abandon_route), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.no_dialog).performClick();
        assertFalse(editor.isFinishing());

        // The add-point button of row 2 sets the editor's result. Parceling it shows what the map
        // would receive: three points, the first keeping its name and the picture marked main.
        row(editor, 2).findViewById(R.id.add_point_route).performClick();
        @SuppressWarnings("unchecked")
        List<Point> points = (List<Point>) parceled(shadowOf(editor).getResultIntent()).getSerializableExtra("points");
        assertEquals("/sdcard/b.jpg", points.get(0).getMainPicture());
        assertEquals("Start", points.get(0).getName());
        assertEquals(3, points.size());
    }

    // ---- helpers ----

    /** Taps the picture at this position of the image screen's grid and then a button of the dialog it opens. */
    private static void choose(AddImageActivity images, int position, int button) {
        // The first idle commits the dialog fragment, so findFragmentByTag finds it under the
        // position as its tag. The second idle runs whatever the button posts.
        GridView grid = grid(images);
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) images.getFragmentManager().findFragmentByTag("" + position)).getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling first finishes pending layout and posted work, so the adapter view's children are
     * present. It is the first child of the grid_view_add_image container, on the image screen as
     * well as in the route editor.
     */
    private static GridView grid(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) ((ViewGroup) activity.findViewById(R.id.grid_view_add_image)).getChildAt(0);
    }

    private static String alertText() {
        // This reads the latest AlertDialog; it throws if none has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The row of the route editor's grid that shows the point at this position. */
    private static View row(Activity editor, int position) {
        GridView grid = grid(editor);
        // setSelection brings the row into view. Children exist only for visible rows, so the
        // index is offset: position 5 with row 3 first visible gives child 2.
        grid.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** Fills the description screen with a name, a description and the first category, and accepts it. */
    private static void describe(AddDescriptionActivity description, String name) {
        ((EditText) description.findViewById(R.id.name_description_point)).setText(name);
        ((EditText) description.findViewById(R.id.descrition_add_description)).setText("Opis: " + name);
        // The category button opens a dialog with category_list. Item 0's view is taken from the
        // adapter, so the click does not depend on the list's children being laid out.
        description.findViewById(R.id.category_add_description).performClick();
        ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.category_list);
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        description.findViewById(R.id.accept_add_description).performClick();
    }

    /** The device's media store as the gallery, the camera and MediaStore use it: row n is the image file sRows[n - 1]. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * This list is static and shared by all tests; row id n always means index n - 1.
         */
        static final List<String> sRows = new ArrayList<>();

        /**
         * synchronized keeps the append and the size read together, so the id returned is the row
         * just added: the first path gets id 1.
         */
        static synchronized Uri add(String path) {
            sRows.add(path);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sRows.size());
        }

        private static File file(Uri uri) {
            // Ids are parsed from the URI's last segment; 0 or an id past the list throws.
            return new File(sRows.get((int) ContentUris.parseId(uri) - 1));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Every query, whatever its selection, answers with one row holding only the DATA
            // column, the file path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {file(uri).getPath()});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new file is named after the row count before adding: with 2 rows it is
            // media2.jpg, which becomes row 3.
            return add(new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "media" + sRows.size() + ".jpg").getPath());
        }
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // This registers the given path as a new row and returns its URI under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, add(path));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Parent folders are created first, so writing to a new row's file works even before
            // its folder exists.
            file(uri).getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Updates always report one row changed, deletes report none, and every row is typed as
         * JPEG.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    /** Writes a small photo to the media store row, as a camera or a download does. */
    private static void writeImage(Context context, Uri row) throws Exception {
        // The photo is a 40 by 30 red bitmap compressed to JPEG at quality 90. It is written
        // through the content resolver, so it lands in the file that openFile maps the row to.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = context.getContentResolver().openOutputStream(row)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Opens the camera from the image screen and lets it write its photo; returns the camera's intent. */
    private static Intent takePhoto(AddImageActivity images) throws Exception {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Camera";
        // Resolving ACTION_IMAGE_CAPTURE to this activity lets the image screen find an app for
        // its camera intent.
        shadowOf(images.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        images.findViewById(R.id.set_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_dialog).performClick();
        Intent camera = shadowOf(images).getNextStartedActivityForResult().intent;
        // The photo is written to the row the screen put in EXTRA_OUTPUT. The result is not
        // delivered here, so the caller chooses when it arrives.
        writeImage(images, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        return camera;
    }

    /** Picks a new image from the gallery: the chooser's result carries the media store row. */
    private static void pickFromGallery(AddImageActivity images, String name) throws Exception {
        // The file is registered and written before the chooser runs, so the row's data already
        // exists when the screen reads it.
        Uri picked = MediaStoreProvider.add(new File(images.getExternalFilesDir(Environment.DIRECTORY_DCIM), name).getPath());
        writeImage(images, picked);
        images.findViewById(R.id.set_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_dialog).performClick();
        Intent chooser = shadowOf(images).getNextStartedActivityForResult().intent;
        shadowOf(images).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Starts the activity that the caller asked for, with the intent copied as Android copies it between activities. */
    private static <T extends Activity> T open(Class<T> type, ShadowActivity.IntentForResult started) {
        // This fails early if the caller started a different screen than expected.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, parceled(started.intent)).setup().get();
    }

    private static Intent parceled(Intent intent) {
        // Writing to a Parcel and reading back gives a new Intent whose extras are deserialised
        // copies, so sender and receiver share no objects. The finally block recycles the parcel
        // even when reading fails.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Hands the finished activity's result back to the caller, as Android does, and returns what the caller starts next. */
    private static ShadowActivity.IntentForResult deliver(Activity caller, ShadowActivity.IntentForResult started, Activity done) {
        // Only a finished activity has a result to hand back.
        assertTrue(done.isFinishing());
        Intent result = shadowOf(done).getResultIntent();
        // A missing result intent stays null; any other result reaches the caller as a parceled
        // copy.
        shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), result == null ? null : parceled(result));
        // This is null when the caller starts nothing for a result.
        return shadowOf(caller).getNextStartedActivityForResult();
    }

    private static String dialogText() {
        // text_dialog is the message view of the app's own yes/no dialogs, unlike alertText's
        // AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString();
    }

    /** Opens the map of a category, as the menu's map button does, and waits for its markers. */
    private static MapActivity openMap(int category) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("category", category);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        markers(map, 1);
        return map;
    }

    /** Signs jan in through the login screen, as a user would. */
    private static void signIn() throws Exception {
        TestApi.logIn("jan", "haslo123");
        // Intents started during login are cleared, so later getNextStartedActivity calls see only
        // the screens under test.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Waits until the map shows at least count markers and returns their clusterer. */
    private static Clustering markers(final MapActivity map, final int count) throws Exception {
        // The overlay is looked up on each poll. The count is a minimum, so more items also
        // satisfy it.
        TestApi.waitFor(() -> overlay(map, Clustering.class) != null && overlay(map, Clustering.class).getItems().size() >= count);
        return overlay(map, Clustering.class);
    }

    private static <T extends Overlay> T overlay(MapActivity map, Class<T> type) {
        // This returns the first overlay of the type in the map's overlay order, or null when
        // there is none.
        for (Overlay o : map.mMap.getOverlays()) {
            if (type.isInstance(o)) return type.cast(o);
        }
        return null;
    }

    /** The map is centred as MapActivity sets it: each marker's screen position lies inside the MapView. */
    private static void assertInsideMap(MapActivity map, Clustering clusterer) {
        for (Marker marker : clusterer.getItems()) {
            // toPixels gives view coordinates; a position counts as inside from 0 up to, but not
            // including, the width and height.
            android.graphics.Point p = map.mMap.getProjection().toPixels(marker.getPosition(), null);
            assertTrue(p + " outside the map", p.x >= 0 && p.y >= 0 && p.x < map.mMap.getWidth() && p.y < map.mMap.getHeight());
        }
    }

    /** Draws the map once, as the screen would: the clusterers group their markers while drawing. */
    private static void draw(MapActivity map) {
        // The off-screen bitmap matches the map's size, so drawing covers the same area the
        // projection uses.
        map.mMap.draw(new Canvas(Bitmap.createBitmap(map.mMap.getWidth(), map.mMap.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @SuppressWarnings("unchecked")
    private static List<StaticCluster> clusters(GridMarkerClusterer clusterer) throws Exception {
        // mClusters is private to GridMarkerClusterer and is filled by the last draw.
        return (List<StaticCluster>) field(clusterer, GridMarkerClusterer.class, "mClusters");
    }

    private static Object field(Object o, Class<?> owner, String name) throws Exception {
        // getDeclaredField looks only in owner, so owner must be the declaring class, such as
        // Marker for a MarkerPointText's mIcon.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A single tap just above the projected position (a marker's icon stands on its position). */
    private static void tap(MapActivity map, GeoPoint position) {
        android.graphics.Point p = map.mMap.getProjection().toPixels(position, null);
        long now = SystemClock.uptimeMillis();
        // The event's down time equals its event time, and y is raised by 2 pixels. It goes
        // straight to the overlay manager's onSingleTapConfirmed, without gesture detection.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 2, 0);
        map.mMap.getOverlayManager().onSingleTapConfirmed(event, map.mMap);
    }

    /** The newest point at this position on the server. */
    private static JsonObject serverPoint(GeoPoint position) throws Exception {
        JsonObject found = null;
        for (com.google.gson.JsonElement e : TestApi.server().getPoints()) {
            // Later matches overwrite earlier ones, so the last in server order wins; the result
            // is null when none matches.
            if (Utils.getPoint(e.getAsJsonObject().get("Location").getAsString()).equals(position)) found = e.getAsJsonObject();
        }
        return found;
    }
}
