/*
 * Screen for naming and reviewing a route built from the "points" list passed in the Intent, shown
 * in a horizontal grid. Validation and upload stop one short of the list's end. Accepting checks
 * the title and every point, then, after a shared yes/no dialog, uploads through ApiConnect; the
 * result arrives in onRouteDownloaded, which returns the server's point ids and route title with
 * RESULT_FIRST_USER. Abandoning returns RESULT_CANCELED with an emptied list. onActivityResult
 * merges picture edits or a replaced list coming back from child screens.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.pelvovik.adapters.AddRouteGridAdapter;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.Route;
import pl.pelvovik.interfaces.OnRouteDownloaded;
import pl.pelvovik.models.Segments;
import pl.pelvovik.models.Uri;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class AddRouteActivity extends Activity implements View.OnClickListener, OnRouteDownloaded {
    private AddRouteGridAdapter mRouteGridAdapter;
    private EditText mRouteNameEditText;
    private List<Point> mPointList;
    /**
     * Callback handed to putRoute; null until onAddRouteClick sets it to this just before the send
     * question is shown.
     */
    private OnRouteDownloaded mOnRouteDownloaded;
    /**
     * Reference to this activity for use inside the anonymous listeners.
     */
    private Activity mActivity;
    private TwoWayGridView mRouteGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_route_activity);

        mActivity = this;
        mPointList = (List<Point>) getIntent().getSerializableExtra("points");

        mRouteGridView = (TwoWayGridView) findViewById(R.id.grid_view_add_image);
        // Selects position size - 2, the last real point; e.g. 5 entries selects position 3.
        mRouteGridView.setSelection(mPointList.size() - 2);
        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point displaySize = new android.graphics.Point();
        display.getSize(displaySize);
        int displayHeight = displaySize.y;
        Log.d("GRID", "height: " + mRouteGridView.getHeight());
        // Small screens get a compact row layout
        if(displayHeight <= 450){
            // Row height is the display height divided by 2.25, truncated; e.g. 450 px gives 200.
            mRouteGridView.setRowHeight((int) (displayHeight / 2.25));
            mRouteGridAdapter = new AddRouteGridAdapter(this, R.layout.route_add_row_small, mPointList);
        } else{
            mRouteGridAdapter = new AddRouteGridAdapter(this, R.layout.route_add_row, mPointList);
        }

        mRouteGridView.setAdapter(mRouteGridAdapter);

        mRouteNameEditText = (EditText) findViewById(R.id.title_edittext);

        Log.e("AddRouteActivity", "check intent in AddRoute: "+getIntent().getStringExtra("route_name"));
        // Restores a route name supplied by the caller.
        if(getIntent().getStringExtra("route_name") != null) {
            mRouteNameEditText.setText(getIntent().getStringExtra("route_name"));
        }

        // Enter hides the keyboard and is consumed by returning true, so no newline reaches the
        // field; other keys pass through.
        mRouteNameEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mRouteNameEditText.getWindowToken(), 0);
                }
                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_add_route);
        ImageButton addBtn = (ImageButton) findViewById(R.id.accept_image_route);
        backBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.back_add_route:
                createDialog(getResources().getString(R.string.abandon_route));
                break;
            case R.id.accept_image_route:
                onAddRouteClick();
                break;
            default: break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkService.setActivity(this);
        NetworkService.checkNetwork(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 returns one edited point and its grid position (default 0); its picture URIs
        // replace those at that position, and the first URI flagged as main becomes the main
        // picture, keeping the old one when none is flagged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
                Point point = (Point) data.getSerializableExtra("point");
                int position = data.getIntExtra("position", 0);
                List<Uri> uriList = point.getPicturesUri();
                for(Uri uri : uriList) {
                    if(uri.getMainPicture() != null && uri.getMainPicture()){
                        mPointList.get(position).setMainPicture(uri.getUri());
                        break;
                    }
                }
                mPointList.get(position).setPicturesUri(uriList);
                mRouteGridAdapter.notifyDataSetChanged();
            }
            // Request 2 replaces the whole list; clear and addAll keep the same list object that
            // was given to the adapter.
            if(requestCode == 2 && resultCode == RESULT_OK){
                mPointList.clear();
                mPointList.addAll((List<Point>) data.getSerializableExtra("points"));
                mRouteGridAdapter.notifyDataSetChanged();
            }
    }

    /**
     * One dialog serves both send and abandon: "yes" sends only when the shown text equals
     * add_route_question exactly, so any other text (abandon, unfinished points, missing title)
     * makes "yes" abandon the route.
     */
    public void createDialog(String text) {
        final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.choose_dialog);
        final TextView dialogTextView = (TextView) dialog.findViewById(R.id.text_dialog);
        dialogTextView.setText(text);
        int padding = (int) getResources().getDimension(R.dimen.padding);
        dialogTextView.setPadding(padding, padding, padding, padding);
        dialogTextView.setTextColor(Color.BLACK);
        Button addButton = (Button) dialog.findViewById(R.id.yes_dialog);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog text decides whether "yes" sends the route or abandons it
                if (dialogTextView.getText().toString().contentEquals(
                        getResources().getString(R.string.add_route_question))) {
                    // Opens a database handle local to this click to build the DAO session passed
                    // to putRoute.
                    DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mActivity,
                            "ogarnij-miasto-db", null);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    DaoMaster daoMaster = new DaoMaster(db);
                    ApiConnect apiConnect = new ApiConnect();
                    // Uploads a copy without the trailing non-point entry, so mPointList stays whole
                    // for another try.
                    List<Point> points = new ArrayList<>(mPointList.subList(0, mPointList.size() - 1));
                    // The route's category is taken from the first point.
                    apiConnect.putRoute(mActivity, points, getRouteName(),
                            mPointList.get(0).getCategoryId(), daoMaster.newSession(), mOnRouteDownloaded);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    // Abandon: the list is cleared and returned empty with RESULT_CANCELED.
                    Intent returnIntent = new Intent();
                    mPointList.clear();
                    returnIntent.putExtra("points", (Serializable) mPointList);
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
            }
        });
        final Button cancelButton = (Button) dialog.findViewById(R.id.no_dialog);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        createDialog(getResources().getString(R.string.abandon_route));
    }

    public String getRouteName() {
        return mRouteNameEditText.getText().toString();
    }

    /**
     * Result of putRoute: null means failure, shown as an error while the screen stays open for
     * another try; otherwise each segment's routeObjectId is collected in segment order.
     */
    @Override
    public void onRouteDownloaded(Route route) {
        if (route != null) {
            List<Integer> pointIds = new ArrayList<>();
            for (Segments s : route.getSegments()) {
                pointIds.add(s.getRouteObjectId());
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("points", (Serializable) pointIds);
            returnIntent.putExtra("route_name", route.getTitle());
            setResult(RESULT_FIRST_USER, returnIntent);
            finish();
        }
        else {
            Utils.dialog(mActivity, getString(R.string.error_sending_info));
        }
    }

    /**
     * Builds 1-based numbers of unfinished points; e.g. failures at indexes 0 and 2 give " (1,
     * 3).\n", placed between the two message strings.
     */
    private void onAddRouteClick(){
        int finishedCnt = 0;
        int notFinishedCnt = 0;
        String notFinishedNames = " (";
        // Proceeds only with a non-empty title; an empty title falls to the missing-title dialog
        // at the end.
        if(mRouteNameEditText.getText() == null || !mRouteNameEditText.getText().toString().isEmpty()) {
            // The last list entry is not a real point, so it is skipped
            for (int i=0 ; i < mPointList.size() - 1; i++) {
                if (!Utils.checkPoint(mPointList.get(i))) {
                    notFinishedCnt++;
                    if(notFinishedCnt > 1)
                        notFinishedNames += ", " + (1 + i);
                    else
                        notFinishedNames += "" + (1 + i);
                }
                else {
                    finishedCnt++;
                }
            }
            notFinishedNames += ").\n";
            if (notFinishedCnt > 0) {
                String text = getResources().getString(R.string.unfinished_route_point)
                        + notFinishedNames
                        + getResources().getString(R.string.abandon_route);
                createDialog(text);
            } else if (notFinishedCnt == 0) {
                if (finishedCnt > 0) {
                        // Connectivity is checked before asking, and the callback is set only on
                        // this path.
                        if (Utils.isNetworkAvailable(this)) {
                            mOnRouteDownloaded = this;
                            createDialog(getResources().getString(R.string.add_route_question));
                        } else {
                            Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
                        }
                    } else {
                    createDialog(getResources().getString(R.string.abandon_route));
                }
            }
        } else {
            createDialog(getResources().getString(R.string.no_title)+"\n"+getResources().getString(R.string.abandon_route));
        }
    }

}
