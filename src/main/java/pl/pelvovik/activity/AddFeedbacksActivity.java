/*
 * Shows a screen for writing a comment on one point, route or news item passed in the launching
 * intent. onCreate works out which item is present, records its kind in mFlag and its id in mId,
 * opens the local database DAOs, loads the current user from shared preferences and, for a point,
 * loads a background picture. The accept button checks the network and the text, then opens a
 * confirmation dialog. Confirming stores the comment locally with a UTC timestamp and passes the
 * text, id, flag and a result intent to ApiConnect.setComment. The back button asks for
 * confirmation only when text has been typed.
 */
package pl.pelvovik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.CommentNews;
import pl.pelvovik.database.CommentNewsDao;
import pl.pelvovik.database.CommentPoint;
import pl.pelvovik.database.CommentPointDao;
import pl.pelvovik.database.CommentRoute;
import pl.pelvovik.database.CommentRouteDao;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.Route;
import pl.pelvovik.database.User;
import pl.pelvovik.database.UserDao;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/**
 * 
 * Activity that is responsible for creating the add comment interface.
 * In the layout of the interface there is presented background image, EditText 
 * to write the content of comment and two buttons to confirm and cancel action.
 *
 */
@SuppressLint("SimpleDateFormat")
public class AddFeedbacksActivity extends Activity implements OnClickListener {
	
	private CommentPointDao mCommentPointDao;
	private CommentRouteDao mCommentRouteDao;
	private CommentNewsDao mCommentNewsDao;
	private User mUser;
	private News mNews;
	private Route mRoute;
	private Point mPoint;
	/**
	 * Id of the commented item, copied in onCreate from whichever extra was chosen, and sent to
	 * ApiConnect.setComment.
	 */
	private Long mId;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private EditText mCommentEditText;
	private ImageButton mAcceptImageButton, mBackImageButton;
	/**
	 * createDialog chooses the comment entity and DAO by this value, and the same number is sent
	 * unchanged to ApiConnect.setComment.
	 */
	private int mFlag; // 0 - point ; 1 - route; 2 - news
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedbacks_add);
		
		DisplayImageOptions options = Utils.getDisplayImageOptions();
		
		ImageView backgroundImageView = (ImageView) findViewById(R.id.feedback_add_background);
		
		mAcceptImageButton = (ImageButton) findViewById(R.id.accept_imagebutton);
		mBackImageButton = (ImageButton) findViewById(R.id.back_comment);
		
		// An extra that was not supplied comes back as null. The checks below give a point
		// priority over news, and news priority over a route.
		mNews = (News) getIntent().getSerializableExtra("news");
		mPoint = (Point) getIntent().getSerializableExtra("point");
		mRoute = (Route) getIntent().getSerializableExtra("route");
		
		// All DAOs come from this single session. The point is later attached to the same session
		// so that its related pictures can be loaded.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db", null);
		SQLiteDatabase db = helper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);
		DaoSession daoSession = daoMaster.newSession();
		mCommentPointDao = daoSession.getCommentPointDao();
		mCommentNewsDao = daoSession.getCommentNewsDao();
		mCommentRouteDao = daoSession.getCommentRouteDao();
		
		SharedPreferences prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		// The saved user id chooses the comment author. If no id was ever saved, the lookup falls
		// back to id 0.
		Long myUserId = prefs.getLong("user_id", 0);
		
		UserDao userDao = daoSession.getUserDao();
		mUser = userDao.queryBuilder().where(UserDao.Properties.Id.eq(myUserId)).unique();
		
		if (mPoint != null) {
			mFlag = 0;
			mId = mPoint.getId();
			// Attaching the session lets getPicturesPoint read related picture rows from the
			// database.
			mPoint.setDaoSession(daoSession);
			
			// Picture choice works in order: first the main picture URL if it is non-empty,
			// otherwise the first stored picture. If that lookup throws, for example because
			// get(0) is called on an empty list, the first API picture URL is used. When none
			// exists, the layout's own background stays.
			try {
				if(mPoint.getMainPicture() != null && !mPoint.getMainPicture().isEmpty()) {
					mImageLoader.displayImage(mPoint.getMainPicture(), backgroundImageView, options);
				} else {
					mImageLoader.displayImage(mPoint.getPicturesPoint().get(0).getUrl(), backgroundImageView, options);
				}
			} catch (Exception e) {
				if (mPoint.getPicturesApi() != null && mPoint.getPicturesApi().size() > 0) {
					mImageLoader.displayImage(mPoint.getPicturesApi().get(0), backgroundImageView, options);
				}
			}	
		} else if (mNews != null) {
			mFlag = 2;
			mId = mNews.getId();
		} else {
			mFlag = 1;
			mId = mRoute.getId();
		}
		
		mAcceptImageButton.setOnClickListener(this);
		mBackImageButton.setOnClickListener(this);
		
		mCommentEditText = (EditText) findViewById(R.id.feedback_edittext);
		// Opens the keyboard as soon as the screen appears, so the user can type the comment right
		// away.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_comment:
			onBackClick();
			break;
		case R.id.accept_imagebutton:
			onAcceptClick();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the network check is repeated after the user
		// has left the screen.
		NetworkService.setActivity(this);
		NetworkService.checkNetwork(this);
	}
	
	/**
	 * Builds the confirmation dialog. Only its yes button saves and sends the comment; no just
	 * closes it.
	 */
	public void createDialog(Context context, String text) {
	     final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
	     dialog.setContentView(R.layout.choose_dialog);
	       
	     TextView dialogTextView = (TextView) dialog.findViewById(R.id.text_dialog);
	     dialogTextView.setText(text);

	     Button addButton = (Button) dialog.findViewById(R.id.yes_dialog);
	     addButton.setOnClickListener(new OnClickListener() {
	          @Override
	          public void onClick(View v) {
	               dialog.dismiss();
	               try {
					// Pauses the UI thread for one second after the dialog closes and before
					// saving.
					Thread.sleep(1000);
	               } catch (InterruptedException e) {
	               	e.printStackTrace();
	               }
	               
					// Formats the current time in UTC with no zone suffix. For example, a local
					// time of 14:30:05 at UTC+2 is written with the time part 12:30:05.
					TimeZone tz = TimeZone.getTimeZone("UTC");
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					df.setTimeZone(tz);
					String nowDate = df.format(new Date());
					
					// The intent carries the stored comment under "comment" and is handed to
					// setComment together with the other data.
					Intent intent = new Intent();
					if (mFlag == 0) {
						// A null id lets the DAO assign the primary key when the row is inserted.
						CommentPoint commentPoint = new CommentPoint(null,
																	 nowDate,
																	 mUser.getId(),
																	 mCommentEditText.getText().toString(),
																	 mPoint.getId());
						
						mCommentPointDao.insert(commentPoint);
						intent.putExtra("comment", commentPoint);
					} else if (mFlag == 1){
						CommentRoute commentRoute = new CommentRoute(null,
																nowDate,
																mUser.getId(),
																mCommentEditText.getText().toString(),
																mRoute.getId());
						
						mCommentRouteDao.insert(commentRoute);
						intent.putExtra("comment", commentRoute);
					} else {
						CommentNews commentNews = new CommentNews(null,
																nowDate,
																mUser.getId(),
																mCommentEditText.getText().toString(),
																mNews.getId());
						
						mCommentNewsDao.insert(commentNews);
						intent.putExtra("comment", commentNews);
					}
					
					// The comment text is read from the EditText a second time here, so the API
					// receives the same string that was stored.
					ApiConnect api = new ApiConnect();				
					api.setComment(AddFeedbacksActivity.this, mId, mCommentEditText.getText().toString(), mFlag, intent);
	          }
	     });
	     
	     Button cancelButton = (Button) dialog.findViewById(R.id.no_dialog);
	     cancelButton.setOnClickListener(new OnClickListener() {
	          @Override
	          public void onClick(View v) {
	               dialog.dismiss();
	          }
	     });
	          
	     dialog.show();
	}
	
	/**
	 * Builds a discard dialog. Yes closes the activity without saving anything; no keeps the user
	 * editing.
	 */
	private void createBackDialog(Context context, String text) {
	     final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
	     dialog.setContentView(R.layout.choose_dialog);
	       
	     TextView dialogTextView = (TextView) dialog.findViewById(R.id.text_dialog);
	     dialogTextView.setText(text);

	     Button yesButton = (Button) dialog.findViewById(R.id.yes_dialog);
	     yesButton.setOnClickListener(new OnClickListener() {
	          @Override
	          public void onClick(View v) {
	               dialog.dismiss();
	               AddFeedbacksActivity.this.finish();
	          }
	     });
	     
	     Button noButton = (Button) dialog.findViewById(R.id.no_dialog);
	     noButton.setOnClickListener(new OnClickListener() {
	          @Override
	          public void onClick(View v) {
	               dialog.dismiss();
	          }
	     });
	          
	     dialog.show();
	}

	private void onAcceptClick() {
		// The network is checked before the text. Because isEmpty is used, text made only of
		// spaces still counts as a comment and reaches the confirmation dialog.
		if (Utils.isNetworkAvailable(this)) {
			if (!mCommentEditText.getText().toString().isEmpty()) {
				createDialog(this, getResources().getString(R.string.dialog_feedbacks));
			} else {
				Utils.dialog(this, getResources().getString(R.string.empty_comment));
			}
		} else {
			Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
		}
	}
	
	private void onBackClick() {
		// The user is asked only when typed text would be lost. An empty field closes the screen
		// at once.
		if (!mCommentEditText.getText().toString().isEmpty()) {
			createBackDialog(this, getResources().getString(R.string.back_from_add_feedback));
		} else {
			finish();
		}
	}

}
