/*
 * Shows one news item, point or route together with its comments, chosen from the "news", "point"
 * or "route" fragment argument. onCreateView fills the header, starts an asynchronous comment
 * download tagged with a type code, and binds mCommentsList to the adapter; onCommentsDownloaded
 * replaces that list's content and reverses it. The plus button opens a screen for writing a
 * comment, and its result is inserted at the top of the same list. onResume starts a location
 * provider when geolocation is enabled, whose updates recompute the shown distance, and onPause
 * stops it and cancels a running download.
 */
package pl.pelvovik.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import pl.pelvovik.activity.AddFeedbacksActivity;
import pl.pelvovik.activity.PointActivity;
import pl.pelvovik.adapters.NewsFeedbacksAdapter;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.CommentNews;
import pl.pelvovik.database.CommentPoint;
import pl.pelvovik.database.CommentRoute;
import pl.pelvovik.database.News;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.Route;
import pl.pelvovik.interfaces.OnCommentsDownloaded;
import pl.pelvovik.interfaces.OnLocationChange;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.models.CommentsDetails;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.MyLocationProvider;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class CommentFragment extends Fragment implements View.OnClickListener, OnLocationChange, OnCommentsDownloaded, OnObjectsDownload {

    /**
     * The methods test these in different orders: news, point, route in onCreateView and onClick;
     * point, news, then otherwise route in onActivityResult; point, then route in
     * onLocationChanged.
     */
    private Point mPoint;
    private News mNews;
    private Route mRoute;
    private TextView mCategoryTextView;
    private TextView mDistanceNewsTextView;
    private TextView mTitleTextView;
    private TextView mNoCommentsTextView;
    private ImageButton mPlusImageButton;
    private ImageButton mBackImageButton;
    private MyLocationProvider mMyLocationProvider;
    private NewsFeedbacksAdapter mNewsFeedbacksAdapter;
    /**
     * Kept so onPause can cancel it; stays null when no network was available in onCreateView.
     */
    private AsyncTask<String, Void, String> mCommentsAsyncTask;
    /**
     * The adapter is given this same instance, so every change is made in place and followed by
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private List<CommentsDetails> mCommentsList = new ArrayList<CommentsDetails>();
    private OnCommentsDownloaded mOnCommentsDownloaded;
    private OnObjectsDownload mOnObjectsDownload;
    private ApiConnect apiConnect = new ApiConnect();

    public CommentFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments must be supplied; a null bundle makes the calls below throw.
        Bundle bundle = getArguments();
        mPoint = (Point) bundle.getSerializable("point");
        mNews = (News) bundle.getSerializable("news");
        mRoute = (Route) bundle.getSerializable("route");

        View rootView = inflater.inflate(R.layout.comment_fragment, container, false);
        assert rootView != null;
        mCategoryTextView = (TextView) rootView.findViewById(R.id.comment_title_news);
        mCategoryTextView.setText(R.string.procesing);
        mDistanceNewsTextView = (TextView) rootView.findViewById(R.id.comment_distance_news);
        mDistanceNewsTextView.setOnClickListener(this);
        ImageView distanceImageView = (ImageView) rootView.findViewById(R.id.distance_icon_imageView);
        distanceImageView.setOnClickListener(this);
        mTitleTextView = (TextView) rootView.findViewById(R.id.comment_description_news);
        mNoCommentsTextView = (TextView) rootView.findViewById(R.id.no_comments_TextView);

        mPlusImageButton = (ImageButton) rootView.findViewById(R.id.plus_imagebutton);
        mBackImageButton = (ImageButton) rootView.findViewById(R.id.back_comment);
        mPlusImageButton.setOnClickListener(this);
        mBackImageButton.setOnClickListener(this);
        // Both callback fields refer to this fragment itself.
        mOnObjectsDownload = this;
        ListView commentListView = (ListView) rootView.findViewById(R.id.feedback_listview);
        CategoryUtil categoryUtil = CategoryUtil.getInstance(getActivity());
        mOnCommentsDownloaded = this;
        if (mNews != null) {

            // The category id is used as an index into the list of string resource ids, e.g. id 3
            // selects the fourth entry.
            mCategoryTextView.setText(getString(categoryUtil.getCategoriesText().get(mNews.getCategoryId().intValue())));

            // With geolocation off, the processing placeholder is shown instead of a distance.
            if (Utils.isGeoLocalizationEnabled(getActivity())) {
                mDistanceNewsTextView.setText(Utils.distance(mNews.getDistance(), getActivity()));
            }else{
                mDistanceNewsTextView.setText(R.string.procesing);
            }
            mTitleTextView.setText(mNews.getContent());
            if(Utils.isNetworkAvailable(getActivity())) {
                // 2: comments of a news item
                mCommentsAsyncTask = apiConnect.getCommentsAsync(getActivity(), mNews.getId(), 2, mOnCommentsDownloaded);
            }

        } else if (mPoint != null) {

            mCategoryTextView.setText(getString(categoryUtil.getCategoriesText().get(mPoint.getCategoryId().intValue())));
            if (mPoint.getDistance() != null) {

                if (Utils.isGeoLocalizationEnabled(getActivity())) {
                    mDistanceNewsTextView.setText(Utils.distance((mPoint.getDistance()), getActivity()));
                }else{
                    mDistanceNewsTextView.setText(R.string.procesing);
                }
            }

            mTitleTextView.setText(mPoint.getName());
            if(Utils.isNetworkAvailable(getActivity())) {
                // 0: comments of a point
                mCommentsAsyncTask = apiConnect.getCommentsAsync(getActivity(), mPoint.getId(), 0, mOnCommentsDownloaded);
            }


        } else if (mRoute != null) {

            mCategoryTextView.setText(getString(categoryUtil.getCategoriesText().get(mRoute.getCategoryId().intValue())));
            // Stays null unless a last known location exists; the route's own location is
            // preferred, else the first point's stored distance.
            String distance = null;
            // mMyLocationProvider is created in onResume, which runs after onCreateView, so on a
            // first creation this block is skipped and the placeholder is shown until
            // onLocationChanged.
            if (mMyLocationProvider != null && mMyLocationProvider.getLastKnownLocation() != null) {
                if (mRoute.getLocation() != null) {
                    distance = Utils.distance(Utils.getPoint(mRoute.getLocation()).distanceTo(new GeoPoint(mMyLocationProvider.getLastKnownLocation())), getActivity());
                } else if (mRoute.getPointList().size() > 0 && (mRoute.getPointList().get(0).getDistance() != null)) {
                    distance = Utils.distance(mRoute.getPointList().get(0).getDistance(), getActivity());
                }
            }
            // Null and empty strings both fall back to the placeholder.
            if (distance != null && !distance.isEmpty()) {

                if (Utils.isGeoLocalizationEnabled(getActivity())) {
                    mDistanceNewsTextView.setText(distance);
                }else{
                    mDistanceNewsTextView.setText(R.string.procesing);
                }

            } else {
                mDistanceNewsTextView.setText(R.string.procesing);
            }

            mTitleTextView.setText(mRoute.getTitle());
            if(Utils.isNetworkAvailable(getActivity())) {
                // 1: comments of a route
                mCommentsAsyncTask = apiConnect.getCommentsAsync(getActivity(), mRoute.getId(), 1, mOnCommentsDownloaded);
            }

        }

        // mCommentsList is initialised and never reassigned, so this block always runs; on first
        // creation the list is empty and the no-comments label stays visible until the download
        // arrives.
        if (mCommentsList != null) {
            Collections.reverse(mCommentsList);
            mNewsFeedbacksAdapter = new NewsFeedbacksAdapter(getActivity(), R.layout.feedbacks_row, mCommentsList,mOnObjectsDownload);
            commentListView.setAdapter(mNewsFeedbacksAdapter);
            if(mCommentsList.size()>0){
                mNoCommentsTextView.setVisibility(View.GONE);
            }else{
                mNoCommentsTextView.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_comment:
                getActivity().onBackPressed();
                break;
            case R.id.plus_imagebutton:
                // Adding a comment needs a network; offline, only a dialog is shown.
                if (Utils.isNetworkAvailable(getActivity())) {
                    Intent intent = new Intent(getActivity(), AddFeedbacksActivity.class);
                    if (mNews != null) {
                        intent.putExtra("news", mNews);
                        // Request code 0 is the one onActivityResult matches.
                        startActivityForResult(intent, 0);
                    }
                    if (mPoint != null) {
                        intent.putExtra("point", mPoint);
                        startActivityForResult(intent, 0);
                    }
                    if (mRoute != null) {
                        intent.putExtra("route", mRoute);
                        startActivityForResult(intent, 0);
                    }
                    break;

                } else {
                    Utils.dialog(getActivity(), getResources().getString(R.string.no_internet_connection));
                }
                break;
            case R.id.distance_icon_imageView:
            case R.id.comment_distance_news:
                // goToMapFragment requires the host to be PointActivity; from any other host the
                // ClassCastException is caught and printed.
                try {
                    ((PointActivity) getActivity()).goToMapFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 0 matches the add-comment launch; a cancelled result changes nothing.
        if (requestCode == 0) {

            if (resultCode == android.app.Activity.RESULT_OK) {

                if (mPoint != null) {
                    // The "comment" extra is cast to the comment class for the current subject,
                    // and the new entry, with null as its first field, goes to index 0 so it is
                    // shown first.
                    CommentPoint commentPoint = (CommentPoint) data.getSerializableExtra("comment");
                    mCommentsList.add(0, new CommentsDetails(null, commentPoint.getAdded(), commentPoint.getAuthorId(), commentPoint.getContent()));
                } else if (mNews != null) {
                    CommentNews commentNews = (CommentNews) data.getSerializableExtra("comment");
                    mCommentsList.add(0, new CommentsDetails(null, commentNews.getAdded(), commentNews.getAuthorId(), commentNews.getContent()));
                } else {
                    CommentRoute commentRoute = (CommentRoute) data.getSerializableExtra("comment");
                    mCommentsList.add(0, new CommentsDetails(null, commentRoute.getAdded(), commentRoute.getAuthorId(), commentRoute.getContent()));
                }

                Utils.dialog(getActivity(), getResources().getString(R.string.added_comment));

                if (getActivity() instanceof PointActivity) ((PointActivity) getActivity()).refreshFragment();
                // The list now has at least one entry, so the empty label is hidden without
                // checking.
                mNoCommentsTextView.setVisibility(View.GONE);
                mNewsFeedbacksAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(Utils.isGeoLocalizationEnabled(getActivity())) {

            // A fresh provider is made on each resume with minimum distance 10 and minimum time
            // 10000 between updates, and this fragment as listener.
            mMyLocationProvider = new MyLocationProvider(getActivity());
            mMyLocationProvider.setListener(this);
            mMyLocationProvider.setLocationUpdateMinDistance(10.0f);
            mMyLocationProvider.setLocationUpdateMinTime(10000L);
            mMyLocationProvider.startLocationProvider(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The provider exists only if geolocation was on at some resume; it is stopped whatever
        // the setting is now.
        if (mMyLocationProvider != null) {
            mMyLocationProvider.stopLocationProvider();
        }
        // Only a running task is cancelled, with true allowing its thread to be interrupted.
        if (mCommentsAsyncTask != null && mCommentsAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
            mCommentsAsyncTask.cancel(true);
    }

    @Override
    public void onLocationChanged(Location location) {


        if (mPoint != null) {
            // The new fix replaces the point's stored distance, which is then formatted for
            // display.
            mPoint.setDistance(Utils.getPoint(mPoint.getLocation()).distanceTo(new GeoPoint(location)));
            mDistanceNewsTextView.setText(Utils.distance(mPoint.getDistance(), getActivity()));
        } else if (mRoute != null) {
            // Unlike onCreateView, the first route point is preferred here over the route's own
            // location.
            if (mRoute.getPointList().size() > 0) {
                mRoute.getPointList().get(0).setDistance(Utils.getPoint(mRoute.getPointList().get(0).getLocation()).distanceTo(new GeoPoint(location)));
                mDistanceNewsTextView.setText(Utils.distance(mRoute.getPointList().get(0).getDistance(), getActivity()));
            } else if (mRoute.getLocation() != null) {
                mDistanceNewsTextView.setText(Utils.distance(Utils.getPoint(mRoute.getLocation()).distanceTo(new GeoPoint(location)), getActivity()));
            }

        }
    }

    @Override
    public void onCommentsDownloaded(List<CommentsDetails> commentsDetailsList) {
        // Contents are replaced in place so the adapter keeps the same list, then reversed so the
        // downloaded order is flipped.
        mCommentsList.clear();
        mCommentsList.addAll(commentsDetailsList);
        Collections.reverse(mCommentsList);
        mNewsFeedbacksAdapter.notifyDataSetChanged();
        // The null test always passes; only the size decides the label.
        if(mCommentsList!= null && mCommentsList.size()!=0){
            mNoCommentsTextView.setVisibility(View.GONE);
        }else{
            mNoCommentsTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onObjectsDownload(Boolean download) {
        // A null Boolean here would throw on unboxing; true means adapter rows have new data to
        // draw.
        if(download){
            mNewsFeedbacksAdapter.notifyDataSetChanged();
        }
    }
}
