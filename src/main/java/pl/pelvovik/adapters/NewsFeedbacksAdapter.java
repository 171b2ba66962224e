/*
 * Shows comments as rows with the author's name, the date and the text, reusing row views through
 * a ViewHolder kept in the view tag. For each row it opens the local database and looks up the
 * author's display name by id. When no name is found, it shows the numeric author id and asks
 * ApiConnect to fetch the user, which reports to the OnObjectsDownload callback given at
 * construction. The database is closed before the row is returned.
 */
package pl.pelvovik.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.User;
import pl.pelvovik.database.UserDao;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.models.CommentsDetails;
import pl.pelvovik.view.R;

@SuppressLint("SimpleDateFormat")
public class NewsFeedbacksAdapter extends ArrayAdapter<CommentsDetails>{
	
	private Activity mActivity;
    private int mLayout;
    /**
     * This callback is passed to ApiConnect whenever an author has no name locally; nothing here
     * calls it directly.
     */
    private OnObjectsDownload mOnObjectsDownload;
    
    public void selectItem(int position) {
    }
	
    public NewsFeedbacksAdapter(Activity activity, int layout, List<CommentsDetails> list, OnObjectsDownload onObjectsDownload) {
            super(activity, layout, list); 
            mActivity = activity;
            mLayout = layout;
            mOnObjectsDownload = onObjectsDownload;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            CommentsDetails comment = getItem(position);
            ViewHolder viewHolder;
            if (rowView == null) {
            	LayoutInflater layoutInflater = mActivity.getLayoutInflater();
                rowView = layoutInflater.inflate(mLayout, null,true);
                viewHolder = new ViewHolder();
                viewHolder.mTitleTextView = (TextView) rowView.findViewById(R.id.titleTextview);
				viewHolder.mDateTextView = (TextView) rowView.findViewById(R.id.dateTextview);
				viewHolder.mContentTextView = (TextView) rowView.findViewById(R.id.textTextview);
                rowView.setTag(viewHolder);
            }else{
            	viewHolder = (ViewHolder) rowView.getTag();
            }
            
            Date date = comment.getAddedDate();
            // A fresh helper and session are opened on every bind, so each row that is bound costs
            // one database open and one close.
            DaoMaster.DevOpenHelper userHelper = new DaoMaster.DevOpenHelper(mActivity, "ogarnij-miasto-db", null);
    		SQLiteDatabase db = userHelper.getReadableDatabase();
    		DaoMaster daoMaster = new DaoMaster(db);
    		DaoSession daoSession = daoMaster.newSession(); 
    		UserDao userDao = daoSession.getUserDao();
    		String userName = "";
			try {
				// unique() yields null when no user has this id, and calling getDisplayName on
				// that null throws the NullPointerException caught below, which leaves the name
				// empty.
				userName = userDao.queryBuilder().where(UserDao.Properties.Id.eq(comment.getAuthorId())).unique().getDisplayName();
			} catch (NullPointerException e) {
				// unknown user: the name is fetched from the API below
			}
			// An empty name shows the author id and sends a new API request each time the row is
			// bound.
			if(userName.isEmpty()) {
				viewHolder.mTitleTextView.setText(comment.getAuthorId()+"");
				ApiConnect apiConnect = new ApiConnect();
				apiConnect.getUserData(mActivity, comment.getAuthorId(), mOnObjectsDownload);
			} else {
				viewHolder.mTitleTextView.setText(userName);
			}
		
            viewHolder.mContentTextView.setText(comment.getContent());
            // The pattern gives a two-digit day, a two-digit month and a four-digit year separated
            // by dots; a null added date makes format throw.
            Format formatter = new SimpleDateFormat("dd.MM.yyyy");
            viewHolder.mDateTextView.setText(formatter.format(date));
            db.close();
            return rowView;
    }
    
    class ViewHolder {
		public TextView mTitleTextView;
		public TextView mDateTextView;
		public TextView mContentTextView;
	}
}
