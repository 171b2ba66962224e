/*
 * Drives the browsing screens after a real sign-in against the replacement API server: the menu
 * pager and its category panel, point and route pages, favourites, encompass marks, notes, sharing
 * and the picture gallery. Its static helpers are shared with other tests: next waits for a
 * started intent and brings the target screen up, find and all search a view tree for an id and
 * text, locate feeds a GPS location, and the pull helpers drive the pager's refresh. Work after a
 * download is polled with TestApi.waitFor, while main-looper work is flushed with idle or drawn
 * frames. Database checks open their own session through db, whose connection lives for one test.
 */
package pl.pelvovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.android.Facebook;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import pl.pelvovik.activity.AddNoteActivity;
import pl.pelvovik.activity.FavouriteActivity;
import pl.pelvovik.activity.GalleryPointActivity;
import pl.pelvovik.activity.LoginActivity;
import pl.pelvovik.activity.MenuActivity;
import pl.pelvovik.activity.MyPlaceActivity;
import pl.pelvovik.activity.PointActivity;
import pl.pelvovik.activity.ProfileActivity;
import pl.pelvovik.adapters.GalleryAdapter;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Note;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.models.CommentsDetails;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.MarkerPointText;
import pl.pelvovik.utils.PullToRefreshViewPager;
import pl.pelvovik.view.R;

/**
 * The browsing jobs of issue 6, each from its screen after a real sign-in (jan), against the API
 * replacement server: the menu pager, opening objects, point pages, favourites, encompass, notes,
 * share and gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest {

    /**
     * Titles of the first pager page and of the page at index 9; pages are found by these texts,
     * so they must match the server's seed.
     */
    static final String PKIN = "Pałac Kultury i Nauki";
    static final String ROUTE = "Szlak kultury";

    /**
     * One connection per test: setUp drops it and db opens it again on first use.
     */
    private static SQLiteDatabase sDatabase;

    @Before
    public void setUp() throws Exception {
        TestApi.server().reset();
        sDatabase = null;
    }

    // ---- helpers, shared with BrowsingRulesTest ----

    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // getNextStartedActivity consumes the intent after the wait; the screen is built with the
        // full setup so its views exist, and the class check fails at once if another screen was
        // started.
        TestApi.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The menu after a sign-in, its pager filled with the first ten objects of "all". */
    static MenuActivity menu() throws Exception {
        // The objects arrive after the menu opens, so the pager is polled until it holds ten
        // pages.
        MenuActivity menu = next(TestApi.logIn("jan", "haslo123"), MenuActivity.class);
        TestApi.waitFor(() -> pager(menu).getAdapter().getCount() == 10);
        return menu;
    }

    static ViewPager pager(MenuActivity menu) {
        // The pull-to-refresh wrapper holds the pager; the tests work on the pager inside it.
        return ((PullToRefreshViewPager) menu.findViewById(R.id.news_view_pager)).getRefreshableView();
    }

    /** Taps the title box of the pager page with this title and returns the PointActivity it opens. */
    static PointActivity open(MenuActivity menu, int page, String title) throws Exception {
        // The page is made current first; the click goes to the title's parent, the box that opens
        // the point.
        pager(menu).setCurrentItem(page);
        ((View) find(pager(menu), R.id.place_label, title).getParent()).performClick();
        return next(menu, PointActivity.class);
    }

    /**
     * Depth-first walk appending every view with the id and, when text is given, that text; with a
     * text, views carrying this id must be TextViews because of the cast. Matches come in tree
     * order, so the first is the earliest in the layout.
     */
    static List<View> all(View v, int id, String text, List<View> out) {
        if (v.getId() == id && (text == null || text.equals(((TextView) v).getText().toString()))) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all(((ViewGroup) v).getChildAt(i), id, text, out);
        }
        return out;
    }

    /** The first shown view with this id (and text, if given), waiting for it to appear. */
    static View find(View root, int id, String text) throws Exception {
        // The walk is run again after the wait rather than kept from the condition, so the view
        // returned is from the tree as it stands now.
        TestApi.waitFor(() -> !all(root, id, text, new ArrayList<View>()).isEmpty());
        return all(root, id, text, new ArrayList<View>()).get(0);
    }

    static View find(Activity activity, int id) throws Exception {
        return find(activity.getWindow().getDecorView(), id, null);
    }

    static String text(Activity activity, int id) throws Exception {
        return ((TextView) find(activity, id)).getText().toString();
    }

    /**
     * The drawable's source resource id, so icon changes can be compared with R.drawable
     * constants.
     */
    static int imageOf(Activity activity, int id) throws Exception {
        return shadowOf(((ImageView) find(activity, id)).getDrawable()).getCreatedFromResId();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, including callbacks posted by background work
        // that has finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A location fix from the GPS provider. */
    static void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        // idle delivers the location to the screens' listeners before the caller reads distances.
        idle();
    }

    /** Paused without being stopped, as under a dialog-style screen, and resumed: the screen listens for the location as before. */
    static void pauseAndResumeListeningAsBefore(Activity screen) {
        pauseAndResumeListeningAsBefore(screen, false);
    }

    /** The same, with geolocation switched off while the screen is shown and on again while it is paused. */
    static void pauseAndResumeListeningAsBefore(Activity screen, boolean geolocationOffOverThePause) {
        ShadowLocationManager locations = shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE));
        SharedPreferences geolocation = screen.getSharedPreferences("geolocalization", Context.MODE_PRIVATE);
        // Counts the listeners before the pause; after resume the count must be the same, so a
        // screen that registers twice or stays unregistered fails. With the flag set, geolocation
        // reads false during onPause and true again before onResume.
        int listening = locations.getLocationUpdateListeners().size();
        geolocation.edit().putBoolean("geolocalization", !geolocationOffOverThePause).commit();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        geolocation.edit().putBoolean("geolocalization", true).commit();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        idle(); // a FragmentActivity resumes its fragments from the main looper
        assertEquals(listening, locations.getLocationUpdateListeners().size());
    }

    /** Robolectric draws nothing itself; drawing frames lets the sliding panel settle. */
    static void frames(Activity activity, Callable<Boolean> until) throws Exception {
        // A 1x1 bitmap is enough, as only the drawing passes matter; up to 200 frames of 16 ms
        // move the clock by at most 3.2 seconds before the last check fails.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && !until.call(); i++) {
            activity.getWindow().getDecorView().draw(canvas);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        assertTrue(until.call());
    }

    /** Opens the category panel, taps the category with this label and lets the panel close. */
    static void pickCategory(MenuActivity menu, int label) throws Exception {
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) menu.findViewById(R.id.sliding_layout);
        // Waits for full expansion before tapping and for collapse afterwards, so the next step
        // sees the panel at rest.
        panel.expandPane();
        frames(menu, panel::isExpanded);
        GridView grid = (GridView) menu.findViewById(R.id.menu_content);
        // The grid item is the parent of its label; clicking through the grid with its position
        // runs the grid's item handler as a tap would.
        View item = (View) find(grid, R.id.menu_item_label, menu.getString(label)).getParent();
        grid.performItemClick(item, grid.getPositionForView(item), 0);
        frames(menu, () -> !panel.isExpanded());
    }

    /** A finger dragged from the right of the screen far to the left, past the end of the pager. */
    static void pull(View view) {
        // All events share one time; moving from 280 down to -900 in steps of 20 makes 60 move
        // events, ending far left of the pager.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int x = 280; x >= -900; x -= 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -900, 200, 0));
    }

    /**
     * Pulls the menu's pager online. The looper runs one task at a time until the pull starts its
     * download, which then runs at once: each frame of the refresh spinner moves the clock on, and
     * a whole idle could pass the ten seconds after which the menu cancels a download.
     */
    static void pullAndDownload(MenuActivity menu) {
        // If the pull never starts a download, the loop ends after 1000 tasks and the count check
        // fails instead of hanging.
        List<Runnable> held = TestApi.holdTasks();
        pull(menu.findViewById(R.id.news_view_pager));
        for (int i = 0; i < 1000 && held.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, held.size());
        TestApi.runHeld(held);
    }

    /** A fresh session (so nothing cached) on one connection to the app's database per test. */
    static DaoSession db() {
        if (sDatabase == null) {
            // The database name is the app's own, so the session sees what the screens wrote.
            sDatabase = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "ogarnij-miasto-db", null).getWritableDatabase();
        }
        // A new session per call has an empty entity cache, so each read reflects the stored row.
        return new DaoMaster(sDatabase).newSession();
    }

    static Point stored(long id) {
        // unique gives null when no row has this id.
        return db().getPointDao().queryBuilder().where(PointDao.Properties.Id.eq(id)).unique();
    }

    static String meters(Activity activity, int meters) {
        // The distance text the screens show: 482 gives 482, a space and the localized meters
        // word.
        return meters + " " + activity.getString(R.string.meters);
    }

    /** The position of the marker on the map page. */
    static GeoPoint markerOf(Activity activity) throws Exception {
        MarkerPointText marker = null;
        // Keeps the last MarkerPointText among the overlays, so with several markers the last one
        // in the overlay list is returned.
        for (Overlay overlay : ((MapView) find(activity, R.id.map_fragment)).getOverlays()) {
            marker = overlay instanceof MarkerPointText ? (MarkerPointText) overlay : marker;
        }
        return marker.getPosition();
    }

    // ---- the jobs ----

    @Test
    public void menuPagerShowsCategorySwitchesAndPullsTheNextOnes() throws Exception {
        MenuActivity menu = menu();
        ViewPager pager = pager(menu);
        // The page view is two levels above its title; its category label and picture are checked
        // on that page.
        View title = find(pager, R.id.place_label, PKIN);
        View page = (View) title.getParent().getParent();
        assertEquals(menu.getString(R.string.cat_architecture),
                ((TextView) page.findViewById(R.id.category_label)).getText().toString());
        ImageView picture = (ImageView) page.findViewById(R.id.background_route_object);
        // The picture downloads in the background, so the drawable is polled.
        TestApi.waitFor(() -> picture.getDrawable() != null);

        // After the pick only one stored object stays in the pager; index 6 of each colour list
        // belongs to this category, and the handle, map button and user button all take it.
        pickCategory(menu, R.string.cat_architecture);
        assertEquals(1, pager.getAdapter().getCount());
        CategoryUtil colours = CategoryUtil.getInstance(menu);
        assertEquals(colours.getColors().get(6), ((ColorDrawable) menu.findViewById(R.id.menu_handler).getBackground()).getColor());
        Drawable map = menu.findViewById(R.id.map_btn).getBackground().getCurrent();
        assertEquals(colours.getMapButtons().get(6), shadowOf(map).getCreatedFromResId());
        Drawable user = menu.findViewById(R.id.user_btn).getBackground().getCurrent();
        assertEquals(colours.getUserButtons().get(6), shadowOf(user).getCreatedFromResId());

        // The only stored object of the category is excluded, so the pull brings the route of it.
        pullAndDownload(menu);
        // The pulled object becomes the second page and the pager moves to it.
        TestApi.waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(2, pager.getAdapter().getCount());
        find(pager, R.id.place_label, ROUTE);
        pauseAndResumeListeningAsBefore(menu);
    }

    @Test
    public void menuLoadsItsObjectsInTheBackgroundAndKeepsTheirDatabaseOverAPause() throws Exception {
        LoginActivity login = TestApi.logIn("jan", "haslo123");
        // Tasks are held before the menu starts, so its object loading cannot run; the menu must
        // still come up within ten seconds, so its setup does not wait on that load.
        List<Runnable> held = TestApi.holdTasks();
        long start = System.nanoTime();
        MenuActivity menu = next(login, MenuActivity.class);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu); // the user leaves while it loads
        // The held load runs while the menu is paused and must still fill the pager, which the
        // resumed menu then shows.
        TestApi.runHeld(held);
        TestApi.waitFor(() -> pager(menu).getAdapter().getCount() == 10);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        find(pager(menu), R.id.place_label, PKIN);
    }

    @Test
    public void pagerPagesOpenTheirPointOrRoute() throws Exception {
        MenuActivity menu = menu();
        // The intent carries the point as a serializable extra; the first page holds the object
        // with id 1.
        PointActivity point = open(menu, 0, PKIN);
        assertEquals(Long.valueOf(1), ((Point) point.getIntent().getSerializableExtra("point")).getId());
        assertEquals(PKIN, text(point, R.id.title_point));

        // Page 9 holds the route; the opened screen shows the same title as the page.
        PointActivity route = open(menu, 9, ROUTE);
        assertEquals(ROUTE, text(route, R.id.title_point));
        assertEquals("Od Pałacu Kultury przez Zachętę do Teatru Wielkiego.", text(route, R.id.description_point));
        // The route stands at its first point, the Palace.
        locate(52.2297, 21.0122);
        // 482 m is the distance from the simulated location to the marker position asserted next.
        assertEquals(meters(route, 482), text(route, R.id.distance_point));
        assertEquals(new GeoPoint(52.2318, 21.0060), markerOf(route));
    }

    @Test
    public void pointPagesShowSketchMapCommentsAndPicture() throws Exception {
        PointActivity point = open(menu(), 0, PKIN);
        locate(52.2297, 21.0122);
        assertEquals(PKIN, text(point, R.id.title_point));
        assertEquals(point.getString(R.string.cat_architecture), text(point, R.id.category_point));
        assertEquals("Najwyższy budynek w Polsce, z tarasem widokowym na 30. piętrze.", text(point, R.id.description_point));
        assertEquals(meters(point, 482), text(point, R.id.distance_point));

        assertEquals(new GeoPoint(52.2318, 21.0060), markerOf(point));

        // Comments come from the server, so the list is polled until its adapter holds both.
        ListView comments = (ListView) find(point, R.id.feedback_listview);
        TestApi.waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2);
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            contents.add(((CommentsDetails) comments.getAdapter().getItem(i)).getContent());
        }
        assertTrue(contents.contains("Piękny widok z tarasu!") && contents.contains("Worth the queue."));

        ImageView background = (ImageView) point.findViewById(R.id.background_point);
        TestApi.waitFor(() -> background.getDrawable() != null);
        // Listening over a pause is checked twice: as is, and with geolocation off until the
        // pause.
        pauseAndResumeListeningAsBefore(point);
        pauseAndResumeListeningAsBefore(point, true);
    }

    @Test
    public void favouritePointAndRouteAreListedWithDistanceAndOpen() throws Exception {
        MenuActivity menu = menu();
        PointActivity point = open(menu, 0, PKIN);
        find(point, R.id.favourite_point).performClick();
        // idle lets the icon change posted to the main looper run; the flag is already 1 in the
        // point table.
        idle();
        assertEquals(Integer.valueOf(1), stored(1).getFavourite());
        assertEquals(R.drawable.ulubione_02, imageOf(point, R.id.favourite_point));
        PointActivity route = open(menu, 9, ROUTE);
        find(route, R.id.favourite_point).performClick();
        idle();
        // Favouriting the route stores its location as lat;lng text, the same place as the point's
        // marker, so both favourites later show 482 m.
        assertEquals("52.2318;21.0060", db().getRouteDao().load(1L).getLocation());

        find(route, R.id.profile_point).performClick();
        ProfileActivity profile = next(route, ProfileActivity.class);
        assertEquals(profile.getString(R.string.favourite) + " [2]", text(profile, R.id.favourite));
        profile.findViewById(R.id.favourite).performClick();
        FavouriteActivity favourites = next(profile, FavouriteActivity.class);
        assertFalse(favourites.isFinishing());
        View root = favourites.getWindow().getDecorView();
        // The list fills in the background, so rows are polled until both titles exist; the point
        // comes before the route.
        TestApi.waitFor(() -> all(root, R.id.title, null, new ArrayList<View>()).size() == 2);
        List<View> titles = all(root, R.id.title, null, new ArrayList<View>());
        assertEquals(PKIN, ((TextView) titles.get(0)).getText().toString());
        assertEquals(ROUTE, ((TextView) titles.get(1)).getText().toString());
        // Listening is checked before the location comes, so the distances below show that the
        // resumed listener still delivers.
        pauseAndResumeListeningAsBefore(favourites);
        locate(52.2297, 21.0122);
        List<View> distances = all(root, R.id.distance, null, new ArrayList<View>());
        assertEquals(2, distances.size());
        for (View distance : distances) {
            assertEquals(meters(favourites, 482), ((TextView) distance).getText().toString());
        }

        ListView list = (ListView) favourites.findViewById(R.id.favourite_list_view);
        // Tapping the first row starts a PointActivity with the point as extra; the intent is read
        // directly instead of through next, which would also build the screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(favourites).getNextStartedActivity();
        assertEquals(PointActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(PKIN, ((Point) opened.getSerializableExtra("point")).getName());
    }

    @Test
    public void encompassIsPostedAndDeletedForPointAndRoute() throws Exception {
        MenuActivity menu = menu();
        PointActivity point = open(menu, 0, PKIN);
        find(point, R.id.embrace_point).performClick();
        // The mark is polled in the local table, then checked on the server under the kind
        // RouteObject, the kind used for a point; a route is checked under Route below.
        TestApi.waitFor(() -> stored(1).isEncompassed());
        assertTrue(TestApi.server().isEncompassed(1, "RouteObject", 1));
        // idle lets the icon update posted to the main looper run before its resource is read.
        idle();
        assertEquals(R.drawable.ogarnij_to_black, imageOf(point, R.id.embrace_point));
        // A second tap removes the mark on both sides and brings back the plain icon.
        find(point, R.id.embrace_point).performClick();
        TestApi.waitFor(() -> !stored(1).isEncompassed());
        assertFalse(TestApi.server().isEncompassed(1, "RouteObject", 1));
        idle();
        assertEquals(R.drawable.ogarnij_to, imageOf(point, R.id.embrace_point));

        PointActivity route = open(menu, 9, ROUTE);
        find(route, R.id.embrace_point).performClick();
        TestApi.waitFor(() -> db().getRouteDao().load(1L).isEncompassed());
        assertTrue(TestApi.server().isEncompassed(1, "Route", 1));
        idle();
        assertEquals(R.drawable.ogarnij_to_black, imageOf(route, R.id.embrace_point));
    }

    @Test
    public void noteIsWrittenReadAgainAndEdited() throws Exception {
        PointActivity point = open(menu(), 0, PKIN);
        find(point, R.id.note_image_button).performClick();
        AddNoteActivity note = next(point, AddNoteActivity.class);
        ((EditText) note.findViewById(R.id.note_edit_text)).setText("Taras o zachodzie");
        note.findViewById(R.id.accept_add_note).performClick();
        // Accepting closes the note screen.
        assertTrue(note.isFinishing());

        // Opening again shows the saved text in a view; tapping it switches to editing.
        find(point, R.id.note_image_button).performClick();
        AddNoteActivity again = next(point, AddNoteActivity.class);
        assertEquals("Taras o zachodzie", text(again, R.id.note_text_view));
        again.findViewById(R.id.note_text_view).performClick();
        ((EditText) again.findViewById(R.id.note_edit_text)).setText("Taras o wschodzie");
        again.findViewById(R.id.accept_add_note).performClick();
        assertTrue(again.isFinishing());
        // Editing replaces the note instead of adding one: a single row, id 1, object type 1 as
        // written for this point, holding the new text.
        List<Note> notes = db().getNoteDao().loadAll();
        assertEquals(1, notes.size());
        assertEquals("Taras o wschodzie", notes.get(0).getContent());
        assertEquals(Long.valueOf(1), notes.get(0).getId());
        assertEquals(Integer.valueOf(1), notes.get(0).getObjectType());
    }

    @Test
    public void shareHandsNameDescriptionAndPictureToTheDialog() throws Exception {
        PointActivity point = open(menu(), 0, PKIN);
        find(point, R.id.facebook_profile_point).performClick();
        // The dialog's message lists name, description and picture on separate lines, the picture
        // as a full address under the server base.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String picture = TestApi.server().getBaseAddress() + "Pictures/pkin.png";
        assertEquals("name: " + PKIN + "\ndescription: Najwyższy budynek w Polsce, z tarasem widokowym na 30. piętrze.\npicture: "
                + picture, shadowOf(dialog).getMessage().toString());
        // Confirming posts after the main looper runs; the last posted bundle carries the same
        // name and picture.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PKIN, Facebook.getLastPosted().getString("name"));
        assertEquals(picture, Facebook.getLastPosted().getString("picture"));
    }

    @Test
    public void galleryFromMyPlacesShowsThePicturesAsPages() throws Exception {
        MenuActivity menu = menu();
        menu.findViewById(R.id.user_btn).performClick();
        ProfileActivity profile = next(menu, ProfileActivity.class);
        profile.findViewById(R.id.my_places).performClick();
        MyPlaceActivity places = next(profile, MyPlaceActivity.class);
        // Walks up from the title until a parent holds the camera button, so the depth of the row
        // layout need not be known.
        View row = (View) find(places.getWindow().getDecorView(), R.id.title, PKIN).getParent();
        while (row.findViewById(R.id.camera) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.camera).performClick();
        GalleryPointActivity gallery = next(places, GalleryPointActivity.class);
        ViewPager pages = (ViewPager) gallery.findViewById(R.id.gallery_view_pager);
        GalleryAdapter adapter = (GalleryAdapter) pages.getAdapter();
        // Two pictures in the server's order; the first page loads its image in the background, so
        // the drawable is polled.
        assertEquals(2, adapter.getCount());
        assertEquals(TestApi.server().getBaseAddress() + "Pictures/pkin.png", adapter.getPictureList().get(0).getUrl());
        assertEquals(TestApi.server().getBaseAddress() + "Pictures/zacheta.png", adapter.getPictureList().get(1).getUrl());
        ImageView shown = (ImageView) find(gallery, R.id.gallery_image);
        TestApi.waitFor(() -> shown.getDrawable() != null);
    }
}
