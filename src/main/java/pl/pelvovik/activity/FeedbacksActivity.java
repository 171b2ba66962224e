/*
 * Shows a news or a point from the intent together with its comments, and lets the user add one.
 * onCreate fills the header from the intent's object, then reloads that object by id from the
 * database and collects its comments as CommentsDetails: news comments through getNewsComments,
 * point comments by a query on PointId. The plus button starts AddFeedbacksActivity with request
 * code 0, and onActivityResult puts the returned comment at the top. The adapter gets this
 * activity as its OnObjectsDownload, and a true flag refreshes the list.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.pelvovik.adapters.NewsFeedbacksAdapter;
import pl.pelvovik.database.CommentNews;
import pl.pelvovik.database.CommentPoint;
import pl.pelvovik.database.CommentPointDao;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.database.NewsDao;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.models.CommentsDetails;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class FeedbacksActivity extends Activity implements View.OnClickListener, OnObjectsDownload {

	private TextView mTitleNewsTextView;
	private TextView mDistanceNewsTextView;
	private TextView mDescriptionNewsTextView;
	private ImageButton mPlusImageButton;
	private ImageButton mBackImageButton;
	private NewsFeedbacksAdapter mNewsFeedbacksAdapter;
	private News mNews;
	private Point mPointsDetails;
	/**
	 * Rows for the adapter; index 0 is the top row, where onActivityResult also inserts new
	 * comments.
	 */
	private List<CommentsDetails> mCommentslist = new ArrayList<CommentsDetails>();
	private OnObjectsDownload mObjectsDownload;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbacks_activity);
		// Get tracker.
		Tracker t = ((CityAnalitycsApp) getApplication()).getTracker();

		t.setScreenName("Feedbacks_Activity");

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		mTitleNewsTextView = (TextView) findViewById(R.id.comment_title_news);
		mDistanceNewsTextView = (TextView) findViewById(R.id.comment_distance_news);
		mDescriptionNewsTextView = (TextView) findViewById(R.id.comment_description_news);
		mPlusImageButton = (ImageButton) findViewById(R.id.plus_imagebutton);
		mBackImageButton = (ImageButton) findViewById(R.id.back_comment);
		mPlusImageButton.setOnClickListener(this);
		mBackImageButton.setOnClickListener(this);

		// Either extra may be present; the blocks below handle each one on its own, filling the
		// same header views.
		mNews = (News) getIntent().getSerializableExtra("news");
		mPointsDetails = (Point) getIntent().getSerializableExtra("point");
		mObjectsDownload = this;
		ListView commentListView = (ListView) findViewById(R.id.feedback_listview);
		
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
				"ogarnij-miasto-db", null);
		SQLiteDatabase db = helper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);
		DaoSession daoSession = daoMaster.newSession();
		CommentPointDao commentPointDao = daoSession.getCommentPointDao();
		CategoryUtil categoryUtil = CategoryUtil.getInstance(this);
		if (mNews != null) {
			// The header uses the object passed in the intent, so the distance shown is the one it
			// carried. The object is then replaced by the copy found by id in the database, and
			// the comments are read from that copy.
			mTitleNewsTextView.setText(getString(categoryUtil.getCategoriesText().get(mNews.getCategoryId().intValue())));
			mDistanceNewsTextView.setText(Utils.distance(mNews.getDistance(), this));
			mDescriptionNewsTextView.setText(mNews.getContent());
			NewsDao newsDao = daoSession.getNewsDao();
			mNews = newsDao.queryBuilder()
					.where(NewsDao.Properties.Id.eq(mNews.getId())).unique();
					List<CommentNews> commentNewsList = mNews.getNewsComments();
					for (CommentNews commentNews : commentNewsList) {
						CommentsDetails commentDetails = new CommentsDetails(commentNews.getId(),
								commentNews.getAdded(), commentNews.getAuthorId(),
								commentNews.getContent());
						mCommentslist.add(commentDetails);
					}	
					
		}
		
		if (mPointsDetails != null) {
			mTitleNewsTextView.setText(getString(categoryUtil.getCategoriesText().get(mPointsDetails.getCategoryId().intValue())));
			mDistanceNewsTextView.setText(Utils.distance(mPointsDetails.getDistance(), this));
			mDescriptionNewsTextView.setText(mPointsDetails.getName());
			PointDao pointDao = daoSession.getPointDao();
			mPointsDetails = pointDao.queryBuilder()
					.where(PointDao.Properties.Id.eq(mPointsDetails.getId())).unique();
					// Point comments are found by their PointId rather than through the point
					// object.
					List<CommentPoint> commentPointList = commentPointDao.queryBuilder().where(CommentPointDao.Properties.PointId.eq(mPointsDetails.getId())).list();
					for (CommentPoint commentPoint : commentPointList) {
						CommentsDetails commentDetails = new CommentsDetails(commentPoint.getId(),
								commentPoint.getAdded(), commentPoint.getAuthorId(),
								commentPoint.getContent());
						mCommentslist.add(commentDetails);
					}	

		}
		// Everything shown is loaded by now.
		db.close();
		
		if (mCommentslist != null) {
			// Reversing shows the last loaded comment first: comments loaded as a, b, c appear as
			// c, b, a.
			Collections.reverse(mCommentslist);
			mNewsFeedbacksAdapter = new NewsFeedbacksAdapter(
				this, R.layout.feedbacks_row, mCommentslist, mObjectsDownload);
			commentListView.setAdapter(mNewsFeedbacksAdapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_comment:
			finish();
			break;
		case R.id.plus_imagebutton:
			onAddCommentClick();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// The kind of comment returned follows which object this screen shows: a point if
				// one was passed, otherwise a news.
				if(mPointsDetails != null){
					CommentPoint commentPoint = (CommentPoint) data.getSerializableExtra("comment");
					// A locally added comment has no id until it is downloaded.
					mCommentslist.add(0, new CommentsDetails(null, commentPoint.getAdded(), commentPoint.getAuthorId(), commentPoint.getContent()));
				} else {
					CommentNews commentNews = (CommentNews) data.getSerializableExtra("comment");
					mCommentslist.add(0, new CommentsDetails(null, commentNews.getAdded(), commentNews.getAuthorId(), commentNews.getContent()));
				}
				mNewsFeedbacksAdapter.notifyDataSetChanged();
			}
		}
		
	}

	@Override
	public void onObjectsDownload(Boolean download) {
		// A false flag leaves the list as it is.
		if (download){
			mNewsFeedbacksAdapter.notifyDataSetChanged();
		}
		
	}

	private void onAddCommentClick() {
		Intent intent = new Intent(FeedbacksActivity.this,
				AddFeedbacksActivity.class);
		if (mNews != null) {
			// The whole news or point is passed, as AddFeedbacksActivity reads it.
			intent.putExtra("news", mNews);
			startActivityForResult(intent, 0);
		}
        // Request code 0 is the one onActivityResult handles.
        if (mPointsDetails != null) {
            intent.putExtra("point", mPointsDetails);
            startActivityForResult(intent, 0);
        }
	}
}
