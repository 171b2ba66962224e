/*
 * Profile menu screen. It routes each button to another screen, shows counts of favourite places
 * and routes and of unread news, and handles language changes and logout. onResume opens or reuses
 * the writable database handle, makes a fresh DAO session and reloads favourites and news, so the
 * counts and the session used by the language dialog are current whenever the screen returns. A
 * language change is sent to the API, saved to the local user row and to the "languages"
 * preference, and then onCreate is run again to rebuild the views. onDestroy closes the database
 * handle.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.List;

import pl.pelvovik.adapters.LanguageListAdapter;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.database.NewsDao;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.database.Route;
import pl.pelvovik.database.RouteDao;
import pl.pelvovik.database.User;
import pl.pelvovik.database.UserDao;
import pl.pelvovik.models.Languages;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class ProfileActivity extends Activity implements View.OnClickListener {

    /**
     * 1 for Polish, 2 for English; in the language dialog it equals the list position plus one.
     */
    protected Long mLanguageId;
    private Button mTutorialButton;
    private Activity mActivity;
    private SQLiteDatabase mDb;
    private DaoSession mDaoSession;
    private NewsDao mNewsDao;
    private PointDao mPointDao;
    private List<Point> mPointsList;
    private List<Route> mRouteList;
    private User mUser;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private List<News> mListNews;
    private Button mNewsButton;
    private Button mLanguageButton;
    private Button mFavouriteButton;
    /**
     * The private "PREFERENCE" file holding languages, user_id and run; the tutorial flags are
     * kept in the default preferences instead.
     */
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        String lang = mPreferences.getString("languages", "pl");
        // Only "en" maps to 2; any other stored value, including the default "pl", maps to 1. The
        // language is set up before the layout is inflated.
        mLanguageId = (lang.equals("en")) ? 2L : 1L;
        Utils.setUpLanguage(getApplicationContext());
        setContentView(R.layout.profile_activity);
        mActivity = this;

        mNewsButton = (Button) findViewById(R.id.news);
        mLanguageButton = (Button) findViewById(R.id.language);
        Button placeButton = (Button) findViewById(R.id.my_places);
        Button logoutButton = (Button) findViewById(R.id.log_out);
        Button searchButton = (Button) findViewById(R.id.search_place_route);
        Button geolocalizationButton = (Button) findViewById(R.id.geolocalization_notification);
        Button profileDataButton = (Button) findViewById(R.id.profile_data);
        geolocalizationButton.setOnClickListener(this);

        ImageButton backButton = (ImageButton) findViewById(R.id.back_profile);
        TextView profilTitle = (TextView) findViewById(R.id.profile_title);
        mFavouriteButton = (Button) findViewById(R.id.favourite);
        mTutorialButton = (Button) findViewById(R.id.tutorial);

        // Underlines the title by adding the underline flag to its existing paint flags.
        profilTitle.setPaintFlags(profilTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        profileDataButton.setOnClickListener(this);
        mNewsButton.setOnClickListener(this);
        mLanguageButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        mFavouriteButton.setOnClickListener(this);
        placeButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        mTutorialButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_profile:
                finish();
                break;
            case R.id.search_place_route:
                goToSearchActivity();
                break;
            case R.id.geolocalization_notification:
                intent = new Intent(this, OptionsActivity.class);
                startActivity(intent);
                break;
            case R.id.tutorial:
                // The three tutorial flags are cleared in the default preferences so the menu,
                // point and map tutorials show again; then the tutorial screen starts and this one
                // finishes.
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                editor = prefs.edit();
                editor.putBoolean("menu_tutorial", false);
                editor.commit();
                editor.putBoolean("point_tutorial", false);
                editor.commit();
                editor.putBoolean("map_tutorial", false);
                editor.commit();
                startActivity(new Intent(this, TutorialActivity.class));
                finish();
                break;
            case R.id.news:
                intent = new Intent(this, CityNewsActivity.class);
                startActivity(intent);
                break;
            case R.id.favourite:
                goToFavouriteActivity();
                break;
            case R.id.my_places:
                goToMyPlaceActivity();
                break;
            case R.id.profile_data:
                intent = new Intent(this, MyData.class);
                startActivity(intent);
                break;
            case R.id.language:
                languageButton();
                break;
            case R.id.log_out:
                goToMainActivity();
                break;
        }
    }

    private void languageButton() {
        if (Utils.isNetworkAvailable(this)) {
            // Looks up the logged-in user by the stored user_id, or 0 when missing, through the
            // session made in onResume. The user's language, or 1 when unset, becomes the current
            // choice before the dialog opens.
            Long id = mPreferences.getLong("user_id", 0L);
            mUser = mDaoSession.getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(id)).unique();
            mLanguageId = (mUser.getLanguageId() != null) ? mUser.getLanguageId() : 1L;
            dialogLanguage();
        } else {
            Utils.dialog(this, getString(R.string.no_internet_connection));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ProfileActivity.this,
                "ogarnij-miasto-db", null);
        // Reuses the handle while it is still open. Only the news list is reloaded here; onResume,
        // which follows onRestart, reloads the rest.
        if (mDb == null || !mDb.isOpen())
            mDb = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(mDb);
        DaoSession daoSession = daoMaster.newSession();
        mNewsDao = daoSession.getNewsDao();
        mListNews = mNewsDao.loadAll();

    }

    @Override
    protected void onDestroy() {
        // Closes the one handle behind the sessions created in onResume and onRestart.
        mDb.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkService.setActivity(this);
        // A screen view is sent to analytics on every resume, not only on creation.
        Tracker t = ((CityAnalitycsApp) getApplication()).getTracker();
        t.setScreenName("Profile_Activity");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ProfileActivity.this,
                "ogarnij-miasto-db", null);
        // A new session, on the one open handle, is opened on every resume. It feeds the favourite
        // and news counts and the language dialog.
        if (mDb == null || !mDb.isOpen())
            mDb = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(mDb);
        mDaoSession = daoMaster.newSession();
        mNewsDao = mDaoSession.getNewsDao();
        mPointDao = mDaoSession.getPointDao();
        RouteDao routeDao = mDaoSession.getRouteDao();

        mNewsDao = mDaoSession.getNewsDao();
        // Favourites are rows whose Favourite column equals 1. The two lists feed the favourite
        // count and are passed on to FavouriteActivity.
        mPointsList = mPointDao.queryBuilder()
                .where(PointDao.Properties.Favourite.eq(1)).list();
        mRouteList = routeDao.queryBuilder()
                .where(RouteDao.Properties.Favourite.eq(1)).list();
        mListNews = mNewsDao.loadAll();

        // Labels are rebuilt on each resume as the resource text followed by a count in brackets,
        // so they reflect rows changed on other screens.
        mNewsButton.setText(getResources().getString(R.string.news) + " [" + getCountUnreadNews() + "]");
        mLanguageButton.setText(getResources().getString(R.string.language));
        mFavouriteButton.setText(getResources().getString(R.string.favourite) + " [" + (mPointsList.size() + mRouteList.size()) + "]");
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the tutorial screen is brought to the front, clearing
        // activities above it if it is already in the task, and this screen finishes.
        super.onBackPressed();
        Intent i = new Intent(this, TutorialActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }

    private int getCountUnreadNews() {
        // Starts from the total and subtracts each item whose read flag is true; a null flag
        // counts as unread. With 5 items, 2 read and 1 null, the result is 3.
        int liczbaWiadomosci = mListNews.size();
        if (mListNews != null) {
            for (News news : mListNews) {
                if (news.getRead() != null && news.getRead() == true) {
                    liczbaWiadomosci--;
                }
            }
            return liczbaWiadomosci;
        }
        return 0;
    }

    private void goToFavouriteActivity() {
        // FavouriteActivity opens only when at least one favourite exists, receiving both lists as
        // Serializable extras; otherwise a dialog is shown.
        if (mPointsList.size() > 0 || mRouteList.size() > 0) {
            Intent intent = new Intent(this, FavouriteActivity.class);
            intent.putExtra("favouritepoint", (Serializable) mPointsList);
            intent.putExtra("favouriteroute", (Serializable) mRouteList);
            startActivity(intent);

        } else {
            Utils.dialog(this, getResources().getString(R.string.no_favourite));
        }
    }

    private void goToMyPlaceActivity() {
        if (Utils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, MyPlaceActivity.class);
            startActivity(intent);
        } else {
            Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
        }
    }

    private void goToMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        // Logout: the flags clear the back stack so MainActivity starts in a fresh task. run is
        // set to true and user_id to -1, and an active Facebook session, if any, has its token
        // cleared.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mPreferences.edit().putBoolean("run", true).commit();
        mPreferences.edit().putLong("user_id", -1).commit();
        startActivity(i);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    private void goToSearchActivity() {
        if (Utils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else {
            Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
        }
    }

    public void dialogLanguage() {
        final Dialog dialog = new Dialog(ProfileActivity.this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.add_category_dialog);
        ListView languageList = (ListView) dialog.findViewById(R.id.category_list);
        final List<Languages> languagesDetailList = Utils.getLanguagesList();
        languageList.setAdapter(new LanguageListAdapter(this,
                R.layout.language_list_row, languagesDetailList));
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // Only a choice different from the current language is applied. A copy of the user
                // carrying the new language id is sent to the API, the local row is updated, and
                // the languages preference becomes pl for id 1 and en otherwise.
                if (mLanguageId != (position + 1)) {
                    if (Utils.isNetworkAvailable(mActivity)) {
                        mLanguageId = Long.valueOf(position + 1);
                        ApiConnect api = new ApiConnect();
                        User user = new User();
                        user.setUsername(mUser.getUsername());
                        user.setFacebookId(mUser.getFacebookId());
                        user.setEmail(mUser.getEmail());
                        user.setId(mUser.getId());
                        user.setLanguageId(mLanguageId);
                        api.updateUserLanguage(mActivity, user);
                        mUser.setLanguageId(mLanguageId);
                        mDaoSession.getUserDao().update(mUser);
                        if (mLanguageId == 1)
                        {
                            mPreferences.edit().putString("languages", "pl").commit();
                            Log.e("ProfileActivity","put pl");
                        }
                        else
                        {
                            mPreferences.edit().putString("languages", "en").commit();
                            Log.e("ProfileActivity","put en");
                        }
                        // onCreate runs again to re-read the language and reload the layout and
                        // views. The two count labels are then refilled from the lists loaded in
                        // onResume, because the new layout does not carry them.
                        onCreate(null);
                        mFavouriteButton.setText(getResources().getString(R.string.favourite) + " [" + (mPointsList.size() + mRouteList.size()) + "]");
                        mNewsButton.setText(getResources().getString(R.string.news) + " [" + getCountUnreadNews() + "]");
                    } else {
                        Utils.dialog(mActivity,  getString(R.string.no_internet_connection));
                    }
                    // After either branch, mLanguageId takes the id of the chosen list entry, so
                    // it changes even when there is no network.
                    mLanguageId = Long.valueOf(languagesDetailList.get(position).getId());
                }
                // The dialog closes on any tap, including a tap on the current language.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
