/*
 * Robolectric tests that drive the app's screens, adapters, network calls and database against the
 * test server, checking the rules the browsing screens keep. These rules cover rebuilding after
 * recreation, reusing list rows, loading more pages, offline and empty-category alerts, fetching
 * points and routes that are not stored, distances, failed encompass and favourite requests, and
 * note editing. Fixture state comes from the setUp of BrowsingJobsTest, and most helpers (menu,
 * pager, find, open, db, stored, idle) are static imports from that class. Work that finishes in
 * the background is awaited with TestApi.waitFor before asserting, and alert messages are read
 * from the last dialog Robolectric recorded.
 */
package pl.pelvovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.pelvovik.BrowsingJobsTest.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.pelvovik.activity.AddNoteActivity;
import pl.pelvovik.activity.LoginActivity;
import pl.pelvovik.activity.MenuActivity;
import pl.pelvovik.activity.NewsActivity;
import pl.pelvovik.activity.PointActivity;
import pl.pelvovik.activity.ProfileActivity;
import pl.pelvovik.adapters.FavouriteListAdapter;
import pl.pelvovik.adapters.MyPlaceListAdapter;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.News;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.Route;
import pl.pelvovik.fragment.MapFragment;
import pl.pelvovik.fragment.PointSketchFragment;
import pl.pelvovik.graphic.EditTextGoodBook;
import pl.pelvovik.graphic.TextViewGoodBook;
import pl.pelvovik.interfaces.OnRouteDownloaded;
import pl.pelvovik.models.AllObjects;
import pl.pelvovik.view.R;

/** The rules and error paths that the browsing jobs of issue 6 rest on. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingRulesTest {

    /**
     * Runs the setUp of BrowsingJobsTest on a throwaway instance, so only the static and global
     * state it prepares carries over; that instance's own fields are discarded.
     */
    @Before
    public void setUp() throws Exception {
        new BrowsingJobsTest().setUp();
    }

    /**
     * Reads the message of the newest AlertDialog Robolectric has recorded; callers that might run
     * before any alert has appeared first check that one exists, as the encompass test does.
     */
    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Returns the Serializable argument stored under key by the first attached fragment of the
     * given type, cast unchecked to T; it is null when the key is absent and an AssertionError
     * when no such fragment is attached.
     */
    private static <T> T argument(PointActivity activity, Class<? extends Fragment> type, String key) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                @SuppressWarnings("unchecked")
                T value = (T) fragment.getArguments().getSerializable(key);
                return value;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void pointAndNewsScreensAreRebuiltWithTheirPages() throws Exception {
        // The place is opened by clicking the parent of its label, which is the clickable row, not
        // the label itself.
        MenuActivity menu = menu();
        ((View) find(pager(menu), R.id.place_label, PKIN).getParent()).performClick();
        // The click may start the point screen only after other work finishes, so the test polls
        // until an intent has been queued.
        TestApi.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        ActivityController<PointActivity> point = Robolectric.buildActivity(PointActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        // recreate destroys and rebuilds the activity, so the title must be restored from the
        // intent or saved state rather than from the first onCreate alone.
        point.recreate();
        assertEquals(PKIN, text(point.get(), R.id.title_point));

        // Takes the first stored news, so the fixture must have saved at least one before this
        // runs.
        News stored = db().getNewsDao().loadAll().get(0);
        ActivityController<NewsActivity> news = Robolectric.buildActivity(NewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("news", stored)).setup();
        news.recreate();
        assertEquals(stored.getTitle(), text(news.get(), R.id.title_news));
    }

    /**
     * Native graphics mode loads real typefaces, so isBold reflects the font file actually applied
     * by each view.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bookFacesAreDrawnInTheirOwnWeight() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(new TextViewGoodBook(context).getTypeface().isBold());
        assertFalse(new EditTextGoodBook(context).getTypeface().isBold());
    }

    @Test
    public void listRowsShowWhatTheirOwnObjectHas() throws Exception {
        // A bare Activity serves only as the context and parent for inflating the adapters' rows.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(screen);
        // A favourite row reused for an object not measured yet keeps no distance of the last one.
        FavouriteListAdapter favourites = new FavouriteListAdapter(screen, R.layout.favourite_row, Arrays.asList(
                new AllObjects(1L, PKIN, "", "52.2318;21.0060", 6, 482, "", 1),
                new AllObjects(2L, ROUTE, "", "52.2318;21.0060", 6, 0, "", 0)));
        View row = favourites.getView(0, null, list);
        assertEquals(meters(screen, 482), ((TextView) row.findViewById(R.id.distance)).getText().toString());
        // Passing the first row back as convertView makes the adapter refill the same view; the
        // second object carries 0 where the first has 482, and the text must come out empty.
        assertEquals("", ((TextView) favourites.getView(1, row, list).findViewById(R.id.distance)).getText().toString());

        // A place whose main picture is empty shows its next picture.
        Point place = new Point(5L, 5L, "", 14, "Teatr Wielki", "52.2436;21.0107", 2, "Opera");
        String picture = TestApi.server().getBaseAddress() + "Pictures/teatr.png";
        place.setPicturesApi(Arrays.asList(picture));
        View placeRow = new MyPlaceListAdapter(screen, R.layout.my_places_row, Arrays.asList(place), TestApi.db()).getView(0, null, list);
        // Asks the image loader which address it is loading into the row's image view, and passes
        // it as the assertion message so a mismatch shows the actual value.
        String loading = ImageLoader.getInstance().getLoadingUriForView((ImageView) placeRow.findViewById(R.id.news_image));
        assertTrue(loading, loading != null && loading.startsWith(picture));
    }

    @Test
    public void pullInAllSkipsTheLoadedOnesAndMovesOnToTheNext() throws Exception {
        MenuActivity menu = menu();
        ViewPager pager = pager(menu);
        // Item 9 is the last of the 10 pages the menu starts with, as the offline test confirms.
        pager.setCurrentItem(9, false);
        // After the pull, pages already loaded are skipped and one new page is appended: the count
        // goes from 10 to 11 and the pager moves to index 10.
        pullAndDownload(menu);
        TestApi.waitFor(() -> pager.getCurrentItem() == 10);
        assertEquals(11, pager.getAdapter().getCount());
        find(pager, R.id.place_label, "Zielona Warszawa");
    }

    @Test
    public void offlinePullAndEmptyCategoryAreReported() throws Exception {
        MenuActivity menu = menu();
        ConnectivityManager network = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Clearing the active network makes the app see no connection; the original info is kept
        // so it can be restored before the category request.
        shadowOf(network).setActiveNetworkInfo(null);
        pager(menu).setCurrentItem(9, false);
        pull(menu.findViewById(R.id.news_view_pager));
        idle();
        assertEquals(menu.getString(R.string.no_internet_connection), latestAlert());
        // A refused pull must leave the page count at 10, with nothing appended.
        assertEquals(10, pager(menu).getAdapter().getCount());

        // The connection is restored first, otherwise the category request would also fail with
        // the offline alert instead of the empty-category one.
        shadowOf(network).setActiveNetworkInfo(online);
        pickCategory(menu, R.string.cat_installations);
        TestApi.waitFor(() -> menu.getString(R.string.no_points_in_current_category).equals(latestAlert()));
        assertEquals(0, pager(menu).getAdapter().getCount());
    }

    @Test
    public void pointMissingFromTheDatabaseIsDownloadedById() throws Exception {
        MenuActivity menu = menu();
        // Every page's point is stored by the sign-in and the pager; without its row the page
        // must fetch it.
        db().getPointDao().delete(stored(3));
        PointActivity point = open(menu, 2, "Zachęta");
        // The screen ends up with point id 3 in its intent, filled by the download by id.
        assertEquals(Long.valueOf(3), ((Point) point.getIntent().getSerializableExtra("point")).getId());
        assertEquals("Zachęta", text(point, R.id.title_point));
    }

    @Test
    public void routeNotStoredGetsItsPointsOneByOneAndIsStoredWhenMarked() throws Exception {
        LoginActivity login = TestApi.logIn("jan", "haslo123");
        List<Route> downloaded = new ArrayList<>();
        // The route is fetched directly through ApiConnect, and the callback adds it to the list
        // that the next line polls.
        new ApiConnect().getRoute(login, 1L, (OnRouteDownloaded) downloaded::add);
        TestApi.waitFor(() -> !downloaded.isEmpty());
        // The route is not in the database, so the point screen must build its point list from the
        // server.
        assertNull(db().getRouteDao().load(1L));
        Intent intent = new Intent(login, PointActivity.class).putExtra("route", downloaded.get(0)).putExtra("can_download", true);
        PointActivity activity = Robolectric.buildActivity(PointActivity.class, intent).setup().get();
        // The sketch fragment's route argument fills in as points arrive one at a time, so the
        // wait lasts until all 3 are present.
        TestApi.waitFor(() -> argument(activity, PointSketchFragment.class, "route") != null
                && ((Route) argument(activity, PointSketchFragment.class, "route")).getPointList().size() == 3);
        List<String> names = new ArrayList<>();
        for (Point p : ((Route) argument(activity, PointSketchFragment.class, "route")).getPointList()) {
            names.add(p.getName());
        }
        // The points must come in the route's order, not in the order their downloads finish.
        assertEquals(Arrays.asList("Pałac Kultury i Nauki", "Zachęta", "Teatr Wielki"), names);

        // Marking the route as favourite is what first writes it to the database, with favourite 1
        // and the route's location.
        find(activity, R.id.favourite_point).performClick();
        Route stored = db().getRouteDao().load(1L);
        assertEquals(Integer.valueOf(1), stored.getFavourite());
        assertEquals("52.2318;21.0060", stored.getLocation());
    }

    @Test
    public void mapPageComputesThePointDistanceItself() throws Exception {
        MenuActivity menu = menu();
        // With geolocation off only the map page listens for fixes.
        menu.getSharedPreferences("geolocalization", Context.MODE_PRIVATE).edit().putBoolean("geolocalization", false).commit();
        PointActivity point = open(menu, 0, PKIN);
        // This fix yields 482 for the point, which the map fragment writes into its own point
        // argument.
        locate(52.2297, 21.0122);
        assertEquals(Integer.valueOf(482), ((Point) argument(point, MapFragment.class, "point")).getDistance());
    }

    @Test
    public void refusedEncompassShowsErrorAndKeepsTheState() throws Exception {
        PointActivity point = open(menu(), 0, PKIN);
        // An expired token makes the server refuse the request, which drives the error path.
        point.getSharedPreferences(ApiConnect.AUTH_TOKEN, Context.MODE_PRIVATE).edit().putString(ApiConnect.AUTH_TOKEN, "expired").commit();
        find(point, R.id.embrace_point).performClick();
        // The existence check comes first because latestAlert cannot read a message before any
        // alert has been shown.
        TestApi.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && point.getString(R.string.error_sending_info).equals(latestAlert()));
        // Refusal must leave the server, the stored point and the button icon all unchanged.
        assertFalse(TestApi.server().isEncompassed(1, "RouteObject", 1));
        assertFalse(stored(1).isEncompassed());
        assertEquals(R.drawable.ogarnij_to, imageOf(point, R.id.embrace_point));
    }

    @Test
    public void unmarkedFavouriteIsRemovedAndNoneLeftIsReported() throws Exception {
        PointActivity point = open(menu(), 0, PKIN);
        // Two clicks set the favourite and then unset it; idle between them lets the first click's
        // work finish before the second toggles.
        find(point, R.id.favourite_point).performClick();
        idle();
        find(point, R.id.favourite_point).performClick();
        idle();
        assertEquals(Integer.valueOf(0), stored(1).getFavourite());
        assertEquals(R.drawable.ulubione_01, imageOf(point, R.id.favourite_point));
        find(point, R.id.profile_point).performClick();
        ProfileActivity profile = next(point, ProfileActivity.class);
        // The profile counts 0 favourites, so opening the list only shows an alert and starts no
        // screen.
        assertEquals(profile.getString(R.string.favourite) + " [0]", text(profile, R.id.favourite));
        profile.findViewById(R.id.favourite).performClick();
        assertEquals(profile.getString(R.string.no_favourite), latestAlert());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void emptyNoteIsRefusedUnsavedTextIsAskedAboutAndRouteNotesAreApart() throws Exception {
        // objecttype 1 opens the note screen for a point, and 0 for a route, each with id 1.
        Intent forPoint = new Intent(RuntimeEnvironment.getApplication(), AddNoteActivity.class).putExtra("objecttype", 1).putExtra("id", 1L);
        AddNoteActivity note = Robolectric.buildActivity(AddNoteActivity.class, forPoint).setup().get();
        // Accepting with no text shows the empty-note alert and keeps the screen open.
        note.findViewById(R.id.accept_add_note).performClick();
        assertEquals(note.getString(R.string.empty_note), latestAlert());
        assertFalse(note.isFinishing());

        ((EditText) note.findViewById(R.id.note_edit_text)).setText("Bilety w kasie");
        // With unsaved text, back asks for confirmation in a custom dialog, and answering no keeps
        // the screen open.
        note.findViewById(R.id.back_add_note).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(note.getString(R.string.back_from_add_note), ((TextView) ask.findViewById(R.id.text_dialog)).getText().toString());
        ask.findViewById(R.id.no_dialog).performClick();
        assertFalse(note.isFinishing());
        // Accepting with text saves the note and closes the screen.
        note.findViewById(R.id.accept_add_note).performClick();
        assertTrue(note.isFinishing());

        Intent forRoute = new Intent(RuntimeEnvironment.getApplication(), AddNoteActivity.class).putExtra("objecttype", 0).putExtra("id", 1L);
        AddNoteActivity routeNote = Robolectric.buildActivity(AddNoteActivity.class, forRoute).setup().get();
        // The route's screen shows child 1 and an empty editor even though the point with the same
        // id now has a note, so notes are kept apart by object type.
        assertEquals(1, ((ViewSwitcher) routeNote.findViewById(R.id.note_view_switcher)).getDisplayedChild());
        assertEquals("", ((EditText) routeNote.findViewById(R.id.note_edit_text)).getText().toString());
        // Exactly one note is stored, the point's.
        assertEquals(1, db().getNoteDao().loadAll().size());
    }
}
