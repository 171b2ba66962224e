/*
 * Lists the stored news, keeps an unread count in the title and updates each news's distance as
 * the location changes. onCreate opens the database, loads every news into mNewsList and wires up
 * the pull-to-refresh list. Tapping a row marks that news read, saves it and opens NewsActivity.
 * After a news was opened, onRestart reloads mNewsList from a fresh session, and the onResume that
 * follows gives the list a new adapter and recounts unread news from it. A pull to refresh hands
 * the list and its adapter to ApiConnect, and onObjectsDownload recounts the title.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.osmdroid.util.GeoPoint;

import pl.pelvovik.adapters.NewsListAdapter;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.database.NewsDao;
import pl.pelvovik.interfaces.OnLocationChange;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.utils.MyLocationProvider;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class CityNewsActivity extends Activity implements OnLocationChange,
        View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, OnObjectsDownload {

    /**
     * The news last tapped; once it is set, onRestart reloads the list from the database.
     */
    private News mLastNews;
    private NewsDao mNewsDao;
    private DaoSession mDaoSession;
    private List<News> mNewsList;
    /**
     * Number of news whose Read flag is null or false; it is recomputed in onResume and
     * onObjectsDownload and lowered by one when a tap marks a news read.
     */
    private Long mUnreadNews;
    private TextView mTitleTextView;
    /**
     * Opened in onCreate and closed in onDestroy; onRestart and onLocationChanged reuse this same
     * handle.
     */
    private SQLiteDatabase mSqlDatabase;
    private NewsListAdapter mNewsListAdapter;
    private PullToRefreshListView mNewsListView;
    private MyLocationProvider mMyLocationProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_news_activity);

        // Location updates arrive in onLocationChanged; the provider is stopped only in onDestroy.
        mMyLocationProvider = new MyLocationProvider(this);
        mMyLocationProvider.setListener(this);
        mMyLocationProvider.setLocationUpdateMinDistance(10);
        mMyLocationProvider.setLocationUpdateMinTime(10000);
        mMyLocationProvider.startLocationProvider(null);

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db", null);
        mSqlDatabase = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(mSqlDatabase);
        mDaoSession = daoMaster.newSession();
        mNewsDao = mDaoSession.getNewsDao();
        mNewsList = mNewsDao.loadAll();
        // counting news
        mUnreadNews = mNewsDao.queryBuilder()
                .where(NewsDao.Properties.Read.isNull()).count();

        // Adds the news whose Read is stored as "FALSE" to those with no Read value. onResume
        // recounts from the loaded list before the title is first shown.
        mUnreadNews = mUnreadNews
                + mNewsDao.queryBuilder()
                .where(NewsDao.Properties.Read.eq("FALSE")).count();

        mTitleTextView = (TextView) findViewById(R.id.city_news_title);
        mTitleTextView.setPaintFlags(mTitleTextView.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        ImageButton backImageButton = (ImageButton) findViewById(R.id.back_city_news);
        backImageButton.setOnClickListener(this);

        mNewsListView = (PullToRefreshListView) findViewById(R.id.news_list_view);
        mNewsListAdapter = new NewsListAdapter(this, R.layout.news_list_row, mNewsList);
        mNewsListView.setAdapter(mNewsListAdapter);

        mNewsListView.setOnRefreshListener(this);
        mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions are one ahead of mNewsList indexes, so a tap on the first news
                // arrives as position 1 and reads index 0.
                int newPosition = position - 1;

                mLastNews = mNewsList.get(newPosition);
                Intent intent = new Intent(CityNewsActivity.this,
                        NewsActivity.class);
                intent.putExtra("news", mNewsList.get(newPosition));

                // A null Read counts as unread just like false, so both branches mark the news
                // read, save it through update() and lower the count. A news already read is
                // opened unchanged.
                if (mNewsList.get(newPosition).getRead() == null) {
                    mNewsList.get(newPosition).setRead(true);
                    mNewsList.get(newPosition).update();
                    mNewsListAdapter.notifyDataSetChanged();
                    mUnreadNews--;
                } else if (!mNewsList.get(newPosition).getRead()) {
                    mNewsList.get(newPosition).setRead(true);
                    mNewsList.get(newPosition).update();
                    mNewsListAdapter.notifyDataSetChanged();
                    mUnreadNews--;
                }
                startActivity(intent);
            }
        });

        mNewsListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_label));
        mNewsListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refreshing_label));
        mNewsListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.release_label));
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkService.setActivity(this);
        NetworkService.checkNetwork(this);
        // A new adapter is built because onRestart may have replaced mNewsList with a freshly
        // loaded list that the old adapter does not hold. The count below comes from that same
        // list: three news with Read null, false and true give "( 2 )".
        mNewsListAdapter = new NewsListAdapter(this, R.layout.news_list_row,
                mNewsList);
        mNewsListView.setAdapter(mNewsListAdapter);

        mUnreadNews = 0L;
        for (News news : mNewsList) {
            if (news.getRead() == null) {
                mUnreadNews++;
            } else if (!news.getRead()) {
                mUnreadNews++;
            }
        }
        mTitleTextView.setText(getResources().getString(R.string.news).toUpperCase()
                + " ( " + mUnreadNews + " )");
    }

    @Override
    public void onLocationChanged(Location location) {
        for (News news : mNewsList) {
            try {
                // Distance runs from the first point of the news to the current location. A news
                // without points, or any failure in Utils.getPoint, throws; the error is logged
                // and skipped so the rest of the list is still updated.
                news.setDistance(Utils.getPoint(news.getNewsPoint().get(0).getLocation()).distanceTo(
                        new GeoPoint(location)));
                // The distance is written back only while the database is open, since onDestroy
                // closes it; the in-memory value is set either way.
                if (mSqlDatabase != null && mSqlDatabase.isOpen()) {
                    mNewsDao.update(news);
                }
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(),"onLocationChange exp: " + e.getMessage());
            }
        }
        mNewsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_city_news:
                onResume();
                finish();
                break;
        }
    }

    @Override
    protected void onRestart() {
        // Opens a new session on the same database on every return to this screen. The list is
        // reloaded only when a news was opened, so its new Read flag is shown.
        DaoMaster daoMaster = new DaoMaster(mSqlDatabase);
        mDaoSession = daoMaster.newSession();
        mNewsDao = mDaoSession.getNewsDao();
        if (mLastNews != null) { // checking if user tap on news and go to news
            // details activity
            mNewsList = mNewsDao.loadAll();
        }
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Closes the handle opened in onCreate.
        mMyLocationProvider.stopLocationProvider();
        mSqlDatabase.close();
        super.onDestroy();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        ApiConnect connect = new ApiConnect();
        // ApiConnect receives the list, its adapter and the list view itself rather than returning
        // data. The no-internet dialog below is shown after the request has been handed over.
        connect.getNews(this, mDaoSession.getPointDao(),
                mDaoSession.getNewsDao(), mNewsList.size(), mNewsListView, mNewsList, mNewsListAdapter);
        if (!Utils.isNetworkAvailable(this)) {
            Utils.dialog(this, getString(R.string.no_internet_connection));
        }
    }

    @Override
    public void onObjectsDownload(Boolean download) {
        // Recounts from mNewsList whatever the download flag is, so the title matches what the
        // list now holds.
        mUnreadNews = 0L;
        for (News news : mNewsList) {
            if (news.getRead() == null) {
                mUnreadNews++;
            } else if (!news.getRead()) {
                mUnreadNews++;
            }
        }
        mTitleTextView.setText(getResources().getString(R.string.news).toUpperCase()
                + " ( " + mUnreadNews + " )");
    }
}
