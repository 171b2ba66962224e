/*
 * Shows the news item passed in the intent inside a paged view backed by NewsPagerAdapter. A fresh
 * database session is opened on each create and handed to the adapter together with the news
 * object. onResume registers the activity with NetworkService and checks the connection. Back
 * first returns to the first page and leaves the activity only from there.
 */
package pl.pelvovik.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.pelvovik.adapters.NewsPagerAdapter;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.view.R;

public class NewsActivity extends FragmentActivity {

    private ViewPager mNewsViewPager;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tracker tracker = ((CityAnalitycsApp) getApplication()).getTracker();
		tracker.setScreenName("News_Activity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.news_activity);

		News news = (News) getIntent().getSerializableExtra("news");
		mNewsViewPager = (ViewPager) findViewById(R.id.news_view_pager);

		// This session is local to onCreate; only the adapter keeps a reference to it.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,"ogarnij-miasto-db", null);
	    SQLiteDatabase sqlDatabase = helper.getWritableDatabase();
	    DaoMaster daoMaster = new DaoMaster(sqlDatabase);
	    DaoSession daoSession = daoMaster.newSession();

		NewsPagerAdapter newsPagerAdapter = new NewsPagerAdapter(getSupportFragmentManager(), news, daoSession);
		mNewsViewPager.setAdapter(newsPagerAdapter);

	}
 
    @Override
    protected void onResume() {
     super.onResume();
     NetworkService.setActivity(this);
     NetworkService.checkNetwork(this);
    }
    
    @Override
    public void onBackPressed() {
     // Example: on page 2, Back scrolls to page 0; a second Back finishes the activity.
     if (mNewsViewPager.getCurrentItem() == 0) {
       super.onBackPressed();
     } else {
      mNewsViewPager.setCurrentItem(0, true);
     }
    }
}
