/*
 * Robolectric tests that drive the app's news, comment, search, my-places and subscription screens
 * against the test server and database that TestApi provides. Before each test, setUp resets the
 * server's data and takes the shared database session. Most tests sign in first, start an activity
 * with an intent, click its views, and then follow the intents it starts, using the helpers next,
 * addComment and parcelled. Background work is never timed. Each test waits with TestApi.waitFor
 * until the stored rows, server state or dialogs it expects are present, and only then asserts on
 * the views, the database and the server.
 */
package pl.pelvovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.gson.JsonArray;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import pl.pelvovik.activity.AddDescriptionActivity;
import pl.pelvovik.activity.AddFeedbacksActivity;
import pl.pelvovik.activity.AddNoteActivity;
import pl.pelvovik.activity.BuySubscriptionActivity;
import pl.pelvovik.activity.CityNewsActivity;
import pl.pelvovik.activity.FeedbacksActivity;
import pl.pelvovik.activity.GalleryPointActivity;
import pl.pelvovik.activity.LoginActivity;
import pl.pelvovik.activity.MyPlaceActivity;
import pl.pelvovik.activity.NewsActivity;
import pl.pelvovik.activity.PointActivity;
import pl.pelvovik.activity.ProfileActivity;
import pl.pelvovik.activity.SearchActivity;
import pl.pelvovik.activity.SearchResultActivity;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.database.Route;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.view.R;

/** Issue 8: city news, news pages, comments, search, my places and the subscription screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsPlacesJobsTest {
    /**
     * The Robolectric application, taken again in every setUp; it gives the connectivity and
     * location services that offline and locate change, and the started-activity queue that signIn
     * clears.
     */
    private Application app;
    /**
     * Session for the local tables; the news and point helpers clear it before loading, so every
     * load reads from the database and not from objects the session already holds.
     */
    private DaoSession db;

    /** The platform geocoder: places near Warsaw's centre are in Warsaw. */
    @Implements(Geocoder.class)
    public static class WarsawGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.ENGLISH);
            // The box is 0.15 degrees of latitude by 0.2 of longitude around the centre. For the
            // fix used by locate(52.2297, 21.0122): |52.2297 - 52.23| = 0.0003 < 0.15 and |21.0122
            // - 21.01| = 0.0022 < 0.2, so the locality is Warsaw; any point outside the box gets
            // Gdansk.
            address.setLocality(Math.abs(lat - 52.23) < 0.15 && Math.abs(lng - 21.01) < 0.2 ? "Warsaw" : "Gdansk");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resetting the server first means each test starts from the same seeded users, points,
        // news, comments and cities, whatever earlier tests sent.
        TestApi.server().reset();
        app = RuntimeEnvironment.getApplication();
        db = TestApi.db();
    }

    /**
     * setup() runs create, start, postCreate, resume and makes the activity visible, so the
     * returned activity has its views inflated and its onResume work begun.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that from has just started, checking its class. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees the
        // following start. If nothing was started it returns null, and the next line fails the
        // test with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Fresh from the database, past this session's cache. */
    private News news(long id) {
        // Without clear, load could return the object cached from an earlier read and miss the
        // flags and names the activities wrote in the meantime.
        db.clear();
        return db.getNewsDao().load(id);
    }

    private Point point(long id) {
        db.clear();
        // unique() gives null when no point has this id; the query reads the table directly after
        // the clear above.
        return db.getPointDao().queryBuilder().where(PointDao.Properties.Id.eq(id)).unique();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position, int id) {
        // Asks the adapter for a brand-new row with no view to recycle, so rows that are off
        // screen or not yet laid out can be read. The position is an adapter position and so
        // counts any header rows of the list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last, once no progress dialog is the last one. */
    private static String dialogText() throws Exception {
        // ProgressDialog extends AlertDialog, so without the second check a spinner still showing
        // would be read as the message. The wait covers dialogs that appear only after a
        // background call returns.
        TestApi.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static int icon(Activity a, int id) {
        // Reads the resource id that the shadow recorded for the button's drawable, so tests can
        // check which image the button shows without comparing pixels.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void offline() {
        // With no active network info the app's connectivity checks see no connection; the change
        // stays in force for the rest of the test.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Signs in through LoginActivity, whose Utils.update stores the user, points, news, tags and cities. */
    private void signIn(String name, String password) throws Exception {
        TestApi.logIn(name, password);
        // Three cities and one user are the seed data that a finished login leaves in the tables;
        // waiting on both makes sure the stored update has ended before the test goes on.
        TestApi.waitFor(() -> db.getCityDao().count() == 3 && db.getUserDao().count() == 1);
        // Clears the whole application's queue of started activities, so the next
        // getNextStartedActivity in a test belongs to the screen the test starts.
        shadowOf(app).clearNextStartedActivities(); // the menu that the login opens
    }

    private static <T> List<T> minus(List<T> all, List<T> gone) {
        // Works on a copy, so neither list passed in changes. removeAll drops every element equal
        // to one in gone, so duplicates disappear as well.
        List<T> left = new ArrayList<>(all);
        left.removeAll(gone);
        return left;
    }

    /** A finger pulls the view down from its top and lets go. */
    private static void pull(View view) {
        // Touch goes down at y 10, moves through 30, 60 and 2000, and is lifted at 2000: a
        // downward drag of 1990 pixels in total at the fixed x of 50.
        float[] ys = {10, 30, 60, 2000, 2000};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times are i * 50, that is 0, 50, 100, 150 and 200 ms after down time 0, so the
            // drag reads as one continuous gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, action, 50, ys[i], 0));
        }
    }

    /** The intent as the other activity gets it: Android hands intents on in parcels. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Serializable extras such as News, Point and Route are written out and read back here.
        // The receiver therefore gets new objects, and an extra that cannot be serialised fails at
        // this point, as it would when the app runs.
        intent.writeToParcel(parcel, 0);
        // The read must start at the beginning; after writing, the position sits at the end of the
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy no longer depends on the parcel once createFromParcel has returned, so the
        // parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }

    /** Presses "+" on the host, writes the comment in AddFeedbacksActivity, confirms it and hands the result back. */
    private static void addComment(Activity host, String comment) throws Exception {
        host.findViewById(R.id.plus_imagebutton).performClick();
        // The "+" button starts the adding screen for a result; IntentForResult keeps the request
        // code and intent that the reply must match.
        IntentForResult add = shadowOf(host).getNextStartedActivityForResult();
        AddFeedbacksActivity adding = start(AddFeedbacksActivity.class, add.intent);
        ((TextView) adding.findViewById(R.id.feedback_edittext)).setText(comment);
        adding.findViewById(R.id.accept_imagebutton).performClick();
        // The accept button opens a yes/no confirmation, and the comment is sent only after yes is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_dialog).performClick();
        // Sending happens in the background, and the activity finishes only once it is done, after
        // setting its result code and intent.
        TestApi.waitFor(adding::isFinishing);
        // Hands the adding screen's result to the host's onActivityResult, as the system would, so
        // the host updates its comment list.
        shadowOf(host).receiveResult(add.intent, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
    }

    private void locate(double lat, double lng) {
        // A GPS fix with 5 m accuracy, stamped with the current time.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // Delivers the fix to every listener registered with the location manager, then runs
        // whatever those listeners posted to the main thread.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the focused search field and presses the search button. */
    private static void search(SearchActivity search, String what) throws Exception {
        // The search field is given focus through the shadow before its text is set.
        shadowOf(search).setCurrentFocus(search.findViewById(R.id.text_search));
        ((TextView) search.findViewById(R.id.text_search)).setText(what);
        search.findViewById(R.id.plus_search_imagebutton).performClick();
        // Waits until no progress dialog is showing, which ends with the search request.
        TestApi.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    // ---- job 1: city news ----

    @Test
    public void cityNewsListsUnreadMarksReadAndPullsNextPage() throws Exception {
        // Fetches all news without signing in, then waits for the four seeded items to be stored.
        new ApiConnect().getNews(app, db.getPointDao(), db.getNewsDao());
        TestApi.waitFor(() -> db.getNewsDao().count() == 4);
        // With only news 4 stored, the screen starts with one item, and a pull then has older news
        // to load.
        db.getNewsDao().deleteByKeyInTx(1L, 2L, 3L); // only the newest news is stored yet
        ProfileActivity profile = start(ProfileActivity.class, new Intent());
        profile.findViewById(R.id.news).performClick();
        Intent opening = shadowOf(profile).getNextStartedActivity();
        assertEquals(CityNewsActivity.class.getName(), opening.getComponent().getClassName());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Snapshot of the listeners before the screen exists, so that minus afterwards gives only
        // the ones CityNewsActivity registered.
        List<LocationListener> own = new ArrayList<>(locations.getLocationUpdateListeners());
        ActivityController<CityNewsActivity> screen = Robolectric.buildActivity(CityNewsActivity.class, opening).setup();
        own = minus(locations.getLocationUpdateListeners(), own);
        assertFalse(own.isEmpty());
        CityNewsActivity cityNews = screen.get();
        String title = cityNews.getString(R.string.news).toUpperCase();
        // The title is the upper-cased news string followed by the count in parentheses, with a
        // space on each side of the number; one item is stored here.
        assertEquals(title + " ( 1 )", text(cityNews, R.id.city_news_title));
        PullToRefreshListView pullView = (PullToRefreshListView) cityNews.findViewById(R.id.news_list_view);
        ListView list = pullView.getRefreshableView();
        // Position 0 is the pull view's header row, so the first news item is at position 1.
        assertEquals("Festiwal kawy", row(list, 1, R.id.title));

        shadowOf(list).performItemClick(1);
        NewsActivity opened = next(cityNews, NewsActivity.class);
        // The clicked row opens news 4, handed over as a serialised extra, and is marked read in
        // the database.
        assertEquals(Long.valueOf(4), ((News) opened.getIntent().getSerializableExtra("news")).getId());
        assertTrue(news(4).getRead());

        pull(pullView);
        // The count stays at four because the deleted items are stored again; the wait also
        // requires the refresh to have finished.
        TestApi.waitFor(() -> db.getNewsDao().count() == 4 && !pullView.isRefreshing());
        assertEquals(4 + 2, list.getCount()); // the news after the one shown, between the pull view's header and footer
        assertEquals("Premiera w Teatrze Wielkim", row(list, 2, R.id.title));
        // After the pull the title shows 3.
        assertEquals(title + " ( 3 )", text(cityNews, R.id.city_news_title));

        // Back on the list and then closed: its database handle and location updates end with it.
        Field handle = CityNewsActivity.class.getDeclaredField("mSqlDatabase");
        // The field is private, so reflection is the only way to check that the handle gets
        // closed.
        handle.setAccessible(true);
        SQLiteDatabase database = (SQLiteDatabase) handle.get(cityNews);
        // Going away and coming back (stop, restart) and then destroying checks both the restart
        // path and the final teardown, with the assertions made after destroy.
        screen.pause().stop().restart().start().resume().pause().stop().destroy();
        assertFalse(database.isOpen());
        // minus(own, current) equals own only if none of the screen's listeners is still
        // registered after destroy.
        assertEquals(own, minus(own, locations.getLocationUpdateListeners()));
    }

    // ---- job 2: a news page ----

    @Test
    public void newsPageShowsEncompassesNotesSharesAndLeadsToComments() throws Exception {
        signIn("jan", "haslo123");
        NewsActivity news = start(NewsActivity.class, new Intent().putExtra("news", news(1)));
        assertEquals("Noc Muzeów", text(news, R.id.title_news));
        // The category shown is item 12 of CategoryUtil's category text resources, resolved to a
        // string.
        assertEquals(news.getString(CategoryUtil.getInstance(news).getCategoriesText().get(12)), text(news, R.id.category_news));
        assertEquals("0 " + news.getString(R.string.meters), text(news, R.id.distance_news));
        assertEquals("W sobotę muzea i galerie otwarte do późna.", text(news, R.id.description_news));

        news.findViewById(R.id.embrace_news).performClick();
        // The first click marks news 1 encompassed in the database and on the server and shows the
        // black icon; the second click undoes all three.
        TestApi.waitFor(() -> Boolean.TRUE.equals(news(1).getEncompassed()));
        assertTrue(TestApi.server().isEncompassed(1, "News", 1));
        assertEquals(R.drawable.ogarnij_to_black, icon(news, R.id.embrace_news));
        news.findViewById(R.id.embrace_news).performClick();
        TestApi.waitFor(() -> Boolean.FALSE.equals(news(1).getEncompassed()));
        assertFalse(TestApi.server().isEncompassed(1, "News", 1));
        assertEquals(R.drawable.ogarnij_to, icon(news, R.id.embrace_news));

        news.findViewById(R.id.note_news_image_button).performClick();
        Intent note = shadowOf(news).getNextStartedActivity();
        assertEquals(AddNoteActivity.class.getName(), note.getComponent().getClassName());
        // AddNoteActivity gets the news id under "id"; the default of -1 would show that the extra
        // is missing.
        assertEquals(1L, note.getLongExtra("id", -1));

        news.findViewById(R.id.facebook_news).performClick();
        // The share dialog's positive button posts to Facebook, and idling the main looper runs
        // the posting so the last post can be read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Noc Muzeów", Facebook.getLastPosted().getString("name"));

        ((ViewPager) news.findViewById(R.id.news_view_pager)).setCurrentItem(1);
        ListView comments = (ListView) news.findViewById(R.id.feedback_listview);
        TestApi.waitFor(() -> comments.getCount() == 1);
        assertEquals("Byłem w zeszłym roku, polecam.", row(comments, 0, R.id.textTextview));
    }

    // ---- job 3: comments of a news item, with authors' names, and adding one ----

    @Test
    public void newsCommentsShowAuthorsAndTakeANewComment() throws Exception {
        signIn("anna", "tajne456");
        NewsActivity news = start(NewsActivity.class, new Intent().putExtra("news", news(1)));
        ((ViewPager) news.findViewById(R.id.news_view_pager)).setCurrentItem(1);
        ListView comments = (ListView) news.findViewById(R.id.feedback_listview);
        // The condition includes the author's name as well as the count, so the check does not
        // pass while the row is still without its name.
        TestApi.waitFor(() -> comments.getCount() == 1 && row(comments, 0, R.id.titleTextview).equals("Jan Kowalski"));
        assertEquals(View.GONE, news.findViewById(R.id.no_comments_TextView).getVisibility());

        addComment(news, "Będę na pewno");
        // Confirms the dialog first, then checks the list: the new comment is at row 0, above the
        // seeded one, with the signed-in user as author.
        assertEquals(news.getString(R.string.added_comment), dialogText());
        assertEquals(2, comments.getCount());
        assertEquals("Będę na pewno", row(comments, 0, R.id.textTextview));
        assertEquals("Anna Nowak", row(comments, 0, R.id.titleTextview));
        // On the server the new comment comes after the seeded one, at index 1, and carries
        // AuthorId 2.
        JsonArray sent = TestApi.server().getComments("News", 1);
        assertEquals("Będę na pewno", sent.get(1).getAsJsonObject().get("Content").getAsString());
        assertEquals(2, sent.get(1).getAsJsonObject().get("AuthorId").getAsInt());
        // The comment is also stored locally; it is the only row in the news comment table.
        assertEquals("Będę na pewno", db.getCommentNewsDao().loadAll().get(0).getContent());
    }

    @Test
    public void pointAndRouteCommentsNameTheirAuthorsAndTakeNewOnes() throws Exception {
        signIn("jan", "haslo123");
        Point point = point(1);
        PointActivity page = start(PointActivity.class, new Intent().putExtra("point", point));
        ListView comments = (ListView) page.findViewById(R.id.feedback_listview);
        // Waits for two comments and three users, so the authors of the point's comments are in
        // the user table before their names are read.
        TestApi.waitFor(() -> comments.getCount() == 2 && db.getUserDao().count() == 3);
        assertEquals("Mike Smith", row(comments, 0, R.id.titleTextview));
        assertEquals("Anna Nowak", row(comments, 1, R.id.titleTextview));
        assertEquals("Piękny widok z tarasu!", row(comments, 1, R.id.textTextview));
        addComment(page, "Polecam zachód słońca");
        // Point comments are kept on the server under "RouteObject"; the new one follows the two
        // seeded ones at index 2.
        assertEquals("Polecam zachód słońca", TestApi.server().getComments("RouteObject", 1).get(2).getAsJsonObject().get("Content").getAsString());
        TestApi.waitFor(() -> {
            ListView shown = (ListView) page.findViewById(R.id.feedback_listview); // the pages are rebuilt
            return shown.getCount() == 3 && row(shown, 0, R.id.textTextview).equals("Polecam zachód słońca");
        });

        Route[] route = new Route[1];
        // The callback stores the route in a one-element array, because the lambda can only change
        // a local variable through an effectively final reference.
        new ApiConnect().getRoute(page, 1L, r -> route[0] = r);
        TestApi.waitFor(() -> route[0] != null);
        PointActivity routePage = start(PointActivity.class, new Intent().putExtra("route", route[0]));
        ListView routeComments = (ListView) routePage.findViewById(R.id.feedback_listview);
        TestApi.waitFor(() -> routeComments.getCount() == 1);
        assertEquals("Anna Nowak", row(routeComments, 0, R.id.titleTextview));
        assertEquals("Świetna trasa na popołudnie.", row(routeComments, 0, R.id.textTextview));
        addComment(routePage, "Idziemy w sobotę");
        // Route comments are kept under "Route", and the new one follows the seeded one at index
        // 1.
        assertEquals("Idziemy w sobotę", TestApi.server().getComments("Route", 1).get(1).getAsJsonObject().get("Content").getAsString());
    }

    @Test
    public void commentNeedsTextAndNetwork() throws Exception {
        signIn("jan", "haslo123");
        NewsActivity news = start(NewsActivity.class, new Intent().putExtra("news", news(2)));
        // News 2 starts with no comments, so the placeholder text is visible.
        assertEquals(View.VISIBLE, news.findViewById(R.id.no_comments_TextView).getVisibility());
        news.findViewById(R.id.plus_imagebutton).performClick();
        AddFeedbacksActivity adding = start(AddFeedbacksActivity.class, shadowOf(news).getNextStartedActivity());
        // Accepting with an empty field gives the empty-comment dialog and sends nothing.
        adding.findViewById(R.id.accept_imagebutton).performClick();
        assertEquals(adding.getString(R.string.empty_comment), dialogText());
        offline();
        ((TextView) adding.findViewById(R.id.feedback_edittext)).setText("Bez sieci");
        // With text but no network, accepting gives the no-connection dialog instead.
        adding.findViewById(R.id.accept_imagebutton).performClick();
        assertEquals(adding.getString(R.string.no_internet_connection), dialogText());
        news.findViewById(R.id.plus_imagebutton).performClick();
        // While offline, "+" starts no adding screen at all.
        assertNull(shadowOf(news).getNextStartedActivity());
        assertEquals(0, TestApi.server().getComments("News", 2).size());
        assertEquals(0, db.getCommentNewsDao().count());
    }

    // ---- job 4: FeedbacksActivity ----

    @Test
    public void feedbacksListStoredCommentsAndAddToNewsAndPoints() throws Exception {
        signIn("anna", "tajne456");
        FeedbacksActivity feedbacks = start(FeedbacksActivity.class, new Intent().putExtra("news", news(2)));
        // The header shows the description of the news item the comments belong to.
        assertEquals("Co niedzielę koncerty chopinowskie przy pomniku.", text(feedbacks, R.id.comment_description_news));
        addComment(feedbacks, "Idę");
        ListView comments = (ListView) feedbacks.findViewById(R.id.feedback_listview);
        assertEquals("Idę", row(comments, 0, R.id.textTextview));
        assertEquals("Anna Nowak", row(comments, 0, R.id.titleTextview));
        assertEquals("Idę", TestApi.server().getComments("News", 2).get(0).getAsJsonObject().get("Content").getAsString());

        // A second screen for the same news shows the comment from storage, without adding it
        // again.
        FeedbacksActivity again = start(FeedbacksActivity.class, new Intent().putExtra("news", news(2)));
        ListView stored = (ListView) again.findViewById(R.id.feedback_listview);
        assertEquals(1, stored.getCount());
        assertEquals("Idę", row(stored, 0, R.id.textTextview));

        // With a "point" extra instead, the screen shows the point's description and sends
        // comments under "RouteObject".
        FeedbacksActivity ofPoint = start(FeedbacksActivity.class, new Intent().putExtra("point", point(2)));
        assertEquals("Mural na Pradze", text(ofPoint, R.id.comment_description_news));
        addComment(ofPoint, "Ładny");
        assertEquals("Anna Nowak", row((ListView) ofPoint.findViewById(R.id.feedback_listview), 0, R.id.titleTextview));
        assertEquals("Ładny", TestApi.server().getComments("RouteObject", 2).get(0).getAsJsonObject().get("Content").getAsString());
    }

    // ---- job 5: search ----

    @Test
    @Config(shadows = WarsawGeocoder.class)
    public void searchListsHitsAndOpensDownloadedPointAndRoute() throws Exception {
        ProfileActivity profile = start(ProfileActivity.class, new Intent());
        profile.findViewById(R.id.search_place_route).performClick();
        SearchActivity search = next(profile, SearchActivity.class);
        // The fix lies inside WarsawGeocoder's box, so the result screen is titled with the
        // in-my-district text.
        locate(52.2297, 21.0122);
        search(search, "kultury");
        SearchResultActivity result = next(search, SearchResultActivity.class);
        assertEquals(result.getString(R.string.in_my_district).toUpperCase(), text(result, R.id.search_text_view));
        ListView hits = (ListView) result.findViewById(R.id.search_list_view);
        // Both hits match the text: the point comes first and the route second.
        assertEquals(2, hits.getCount());
        assertEquals("Pałac Kultury i Nauki", row(hits, 0, R.id.title));
        assertEquals("Szlak kultury", row(hits, 1, R.id.title));

        shadowOf(hits).performItemClick(0);
        // A click downloads the item before opening it, so the test peeks, which leaves the intent
        // in the queue, until the start happens.
        TestApi.waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
        Intent point = shadowOf(result).getNextStartedActivity();
        assertEquals(PointActivity.class.getName(), point.getComponent().getClassName());
        assertEquals("Pałac Kultury i Nauki", ((Point) point.getSerializableExtra("point")).getName());
        shadowOf(hits).performItemClick(1);
        TestApi.waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
        assertEquals("Szlak kultury", ((Route) shadowOf(result).getNextStartedActivity().getSerializableExtra("route")).getTitle());
    }

    @Test
    @Config(shadows = WarsawGeocoder.class)
    public void searchWantsTextSearchesNearbyOnlyInWarsawAndOpensStoredPoints() throws Exception {
        signIn("jan", "haslo123");
        SearchActivity search = start(SearchActivity.class, new Intent());
        View noResults = search.findViewById(R.id.search_result_search_ativity);
        // Searching for empty text gives a dialog and no request.
        search(search, "");
        assertEquals(search.getString(R.string.no_text_to_search), dialogText());
        search(search, "kultury"); // no location: not in Warsaw, so another city is searched
        // The no-results view shows and no result screen is started.
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertNull(shadowOf(search).getNextStartedActivity());
        locate(52.2297, 21.0122);
        // Inside Warsaw, text that matches nothing also leaves the no-results view shown.
        search(search, "xyzzy");
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertNull(shadowOf(search).getNextStartedActivity());

        Point stored = point(1);
        // Marking the stored point favourite shows which copy the result opens: a favourite of 1
        // in the started intent means the stored point was used.
        stored.setFavourite(1);
        db.getPointDao().update(stored);
        search(search, "Nauki");
        SearchResultActivity result = next(search, SearchResultActivity.class);
        shadowOf((ListView) result.findViewById(R.id.search_list_view)).performItemClick(0);
        assertEquals(Integer.valueOf(1), ((Point) shadowOf(result).getNextStartedActivity().getSerializableExtra("point")).getFavourite());
    }

    @Test
    public void searchWhereTheGeocoderFindsNoAddressSearchesAnotherCity() throws Exception {
        SearchActivity search = start(SearchActivity.class, new Intent());
        locate(52.2297, 21.0122); // the platform's geocoder here knows no address
        search(search, "kultury");
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_result_search_ativity).getVisibility());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    // ---- job 6: my places ----

    @Test
    public void myPlacesListOnlyTheUsersPointsWhichOpenAndEditThemselves() throws Exception {
        // Sign-in stores the user's places for the my-places screen.
        signIn("anna", "tajne456"); // anna authored points 2, 5 and 8 and route 2
        ProfileActivity profile = start(ProfileActivity.class, new Intent());
        profile.findViewById(R.id.my_places).performClick();
        MyPlaceActivity places = next(profile, MyPlaceActivity.class);
        ListView list = (ListView) places.findViewById(R.id.list_view_my_place);
        // Waits until the list has laid out rows, because list.getChildAt is used below; the
        // adapter holds three points and no route.
        TestApi.waitFor(() -> list.getChildCount() > 0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Mural na Pradze", row(list, 0, R.id.title));
        assertEquals("Teatr Wielki", row(list, 1, R.id.title));
        assertEquals("Kawiarnia na Nowym Świecie", row(list, 2, R.id.title));

        shadowOf(list).performItemClick(2);
        Intent open = shadowOf(places).getNextStartedActivity();
        assertEquals(PointActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Long.valueOf(8), ((Point) open.getSerializableExtra("point")).getId());
        // The point page started from the parcelled intent shows the point's name.
        assertEquals("Kawiarnia na Nowym Świecie", text(start(PointActivity.class, parcelled(open)), R.id.title_point));

        list.getChildAt(0).findViewById(R.id.camera).performClick();
        Intent gallery = shadowOf(places).getNextStartedActivity();
        assertEquals(GalleryPointActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery gets the point with its picture path turned into a full address on the test
        // server.
        assertEquals(Collections.singletonList(TestApi.server().getBaseAddress() + "Pictures/mural.png"),
                ((Point) gallery.getSerializableExtra("point")).getPictures());

        list.getChildAt(1).findViewById(R.id.sketch).performClick();
        IntentForResult edit = shadowOf(places).getNextStartedActivityForResult();
        AddDescriptionActivity description = start(AddDescriptionActivity.class, parcelled(edit.intent));
        assertEquals("Teatr Wielki", text(description, R.id.name_description_point));
        ((TextView) description.findViewById(R.id.name_description_point)).setText("Teatr Wielki (opera)");
        ((TextView) description.findViewById(R.id.tags_edittext)).setText("balet");
        // The typed tag is added to the place before accepting.
        description.findViewById(R.id.add_tag).performClick();
        description.findViewById(R.id.accept_add_description).performClick();
        // The result intent is parcelled too, as the list screen would receive it.
        shadowOf(places).receiveResult(edit.intent, shadowOf(description).getResultCode(), parcelled(shadowOf(description).getResultIntent()));
        // Waits until the renamed point, the fifth in the server's list, reaches the server.
        TestApi.waitFor(() -> TestApi.server().getPoints().get(4).getAsJsonObject().get("Name").getAsString().equals("Teatr Wielki (opera)"));
        // Runs the main-thread work that refreshes the row title.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Teatr Wielki (opera)", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Teatr Wielki (opera)", point(5).getName());

        // The tag shows again on the next edit, and taking it off leaves the place without tags.
        list.getChildAt(1).findViewById(R.id.sketch).performClick();
        description = start(AddDescriptionActivity.class, parcelled(shadowOf(places).getNextStartedActivityForResult().intent));
        // The first child of the tag container is the tag saved on the last edit; clicking it
        // removes the tag.
        TextView tag = (TextView) ((ViewGroup) description.findViewById(R.id.scrollview_linearlayout)).getChildAt(0);
        assertEquals("balet", tag.getText().toString());
        tag.performClick();
        description.findViewById(R.id.accept_add_description).performClick();
        // The point in the result has an empty tag array, not the earlier tag.
        assertEquals(0, ((Point) parcelled(shadowOf(description).getResultIntent()).getSerializableExtra("point")).getTags().length);
    }

    @Test
    public void myPlacesFallBackToStoredOnesOrSayThereAreNone() throws Exception {
        MyPlaceActivity none = start(MyPlaceActivity.class, new Intent()); // nobody signed in: no places anywhere
        // With no places stored and none on the server, the dialog says there are none.
        assertEquals(none.getString(R.string.no_myplaces), dialogText());

        signIn("mike", "secret789");
        // Going offline after signing in makes the screen read this user's three stored points.
        offline();
        MyPlaceActivity offline = start(MyPlaceActivity.class, new Intent());
        ListView list = (ListView) offline.findViewById(R.id.list_view_my_place);
        assertEquals(3, list.getCount());
        assertEquals("Kino Muranów", row(list, 1, R.id.title));
    }

    // ---- job 7: the subscription screen ----

    @Test
    public void buySubscriptionShowsTheCityAndLeads() throws Exception {
        // Only the cities are fetched; no one signs in for this test.
        new ApiConnect().getCities(app, db.getCityDao());
        TestApi.waitFor(() -> db.getCityDao().count() == 3);
        Intent intent = new Intent().putExtra("city", db.getCityDao().load(2L));
        BuySubscriptionActivity buy = start(BuySubscriptionActivity.class, intent);
        assertEquals("Kraków", text(buy, R.id.city_name));
        buy.findViewById(R.id.profile_buy_subscription).performClick();
        Intent profile = shadowOf(buy).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Going to the profile brings the existing ProfileActivity to the front with
        // REORDER_TO_FRONT and finishes this screen.
        assertTrue((profile.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(buy.isFinishing());
        BuySubscriptionActivity back = start(BuySubscriptionActivity.class, intent);
        // The back button also finishes the screen; the same intent is reused.
        back.findViewById(R.id.back_buy_subscription).performClick();
        assertTrue(back.isFinishing());
    }

    // ---- rules the news page rests on ----

    @Test
    public void newsButtonsReportFailuresAndKeepTheirState() throws Exception {
        new ApiConnect().getNews(app, db.getPointDao(), db.getNewsDao());
        TestApi.waitFor(() -> db.getNewsDao().count() == 4);
        NewsActivity news = start(NewsActivity.class, new Intent().putExtra("news", news(3)));
        // The failure dialog appears, the icon keeps its plain state, and the stored flag stays
        // false.
        news.findViewById(R.id.embrace_news).performClick(); // nobody signed in: the server refuses
        assertEquals(news.getString(R.string.error_sending_info), dialogText());
        assertEquals(R.drawable.ogarnij_to, icon(news, R.id.embrace_news));
        assertFalse(news(3).getEncompassed());
        offline();
        // While offline, sharing gives the no-connection dialog before anything is posted.
        news.findViewById(R.id.facebook_news).performClick();
        assertEquals(news.getString(R.string.no_internet_connection), dialogText());
        // Without this reset, dialogText would read the earlier dialog with the same message, and
        // the next assertion would pass even if embracing showed no dialog.
        ShadowAlertDialog.reset();
        news.findViewById(R.id.embrace_news).performClick();
        // The embrace button checks the network too.
        assertEquals(news.getString(R.string.no_internet_connection), dialogText());
    }
}
