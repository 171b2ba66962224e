/*
 * Runs a welcome and tutorial screen while tag data is refreshed in the background. onCreate reads
 * the saved language, opens a database session and starts DownloadContentAsync, which shows a
 * progress dialog, runs Utils.updateTags off the main thread and closes the dialog when it ends.
 * The tutorial is a step counter that the back and next buttons move between the welcome view (0)
 * and three picture pages (1 to 3), swapping texts, images and button visibility. Finishing or
 * exiting opens MenuActivity, and a separate button resets three tutorial flags in the default
 * preferences.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class TutorialActivity extends Activity implements View.OnClickListener, OnObjectsDownload {
    protected Long mLanguageId;
    private SharedPreferences mPrefs;
    private SharedPreferences mPreferences;
    private ProgressDialog mProgressDialog;
    /**
     * 0 is the welcome view and 1 to 3 are tutorial pages; only onClick changes it.
     */
    private int numberOfStep = 0;
    private DaoSession mDaoSession;
    private Button beginTutorialButton;
    private Button exitButton;
    private ImageButton backImageButton;
    private TextView titleTextView;
    private TextView headerTextView;
    private ImageView tutorialImageView;
    private ImageButton tutorialNextButton;
    private Button mTutorialButton;
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        final String languages = mPreferences.getString("languages", "pl");
        // Any stored value other than "en", including the default "pl", gives 1.
        mLanguageId = languages.equals("en") ? 2L : 1;
        // Called before setContentView, so any language setup it makes is in place when the layout
        // and its strings are inflated.
        Utils.setUpLanguage(getApplicationContext());
        setContentView(R.layout.tutorial_activity);

        beginTutorialButton = (Button) findViewById(R.id.begin_tutorial);
        exitButton = (Button) findViewById(R.id.exit);
        backImageButton = (ImageButton) findViewById(R.id.back_profile);
        titleTextView = (TextView) findViewById(R.id.profile_title);
        mTutorialButton = (Button) findViewById(R.id.tutorial);
        tutorialNextButton = (ImageButton) findViewById(R.id.tutorial_next_button);
        headerTextView = (TextView) findViewById(R.id.header_text);
        tutorialImageView = (ImageView) findViewById(R.id.tutorial_screen);

        titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        exitButton.setOnClickListener(this);
        tutorialNextButton.setOnClickListener(this);
        beginTutorialButton.setOnClickListener(this);
        backImageButton.setOnClickListener(this);
        mTutorialButton.setOnClickListener(this);

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db", null);

        SQLiteDatabase db = helper.getWritableDatabase();

        DaoMaster daoMaster = new DaoMaster(db);
        mDaoSession = daoMaster.newSession();
        // Started only after mDaoSession is assigned, because the background task reads that
        // field.
        new DownloadContentAsync(this).execute();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.exit:
                // Opens the menu without finishing this activity.
                Intent intent = new Intent(this, MenuActivity.class);
                startActivity(intent);
                break;
            case R.id.begin_tutorial:
                beginTutorialButton.setVisibility(View.GONE);
                exitButton.setVisibility(View.GONE);
                titleTextView.setText(getResources().getString(R.string.tutorial));
                headerTextView.setText(getResources().getString(R.string.tutorial_header_text1));
                backImageButton.setVisibility(View.VISIBLE);
                tutorialNextButton.setVisibility(View.VISIBLE);
                tutorialImageView.setVisibility(View.VISIBLE);
                // Moves from the welcome view to page 1: the welcome buttons are hidden, and the
                // back and next controls and the picture are shown.
                numberOfStep = 1;
                break;
            case R.id.back_profile:
                // Back steps down one page. From 1 it restores the welcome view (step 0). From 2
                // it shows page 1. The else branch covers step 3, showing page 2 and turning the
                // finish icon back into next, and it also runs for any other value, decrementing
                // again.
                if (numberOfStep == 1) {
                    beginTutorialButton.setVisibility(View.VISIBLE);
                    exitButton.setVisibility(View.VISIBLE);
                    titleTextView.setText(getResources().getString(R.string.hello));
                    headerTextView.setText(getResources().getString(R.string.tutorial_header_text));
                    backImageButton.setVisibility(View.INVISIBLE);
                    tutorialNextButton.setVisibility(View.GONE);
                    tutorialImageView.setVisibility(View.GONE);
                    numberOfStep--;
                } else if (numberOfStep == 2) {
                    headerTextView.setText(getResources().getString(R.string.tutorial_header_text1));
                    tutorialImageView.setImageResource(R.drawable.screen_main);
                    numberOfStep--;
                } else {
                    headerTextView.setText(getResources().getString(R.string.tutorial_header_text2));
                    tutorialImageView.setImageResource(R.drawable.screen_map);
                    tutorialNextButton.setImageResource(R.drawable.next);
                    numberOfStep--;
                }
                break;
            case R.id.tutorial_next_button:
                // Next steps up: from 1 to 2, and from 2 to 3, where the icon becomes finish. At
                // 3, or any other value, it opens the menu instead of advancing.
                if (numberOfStep == 1) {
                    headerTextView.setText(getResources().getString(R.string.tutorial_header_text2));
                    tutorialImageView.setImageResource(R.drawable.screen_map);
                    numberOfStep++;
                } else if (numberOfStep == 2) {
                    headerTextView.setText(getResources().getString(R.string.tutorial_header_text3));
                    tutorialImageView.setImageResource(R.drawable.settings);
                    numberOfStep++;
                    tutorialNextButton.setImageResource(R.drawable.finish);
                } else {
                    Intent intent1 = new Intent(this, MenuActivity.class);
                    startActivity(intent1);
                }
                break;
            case R.id.tutorial:
                // Sets the menu, point and map tutorial flags to false in the default preferences,
                // committing after each put; each commit writes all edits made so far.
                mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                mEditor = mPrefs.edit();

                mEditor.putBoolean("menu_tutorial", false);
                mEditor.commit();
                mEditor.putBoolean("point_tutorial", false);
                mEditor.commit();
                mEditor.putBoolean("map_tutorial", false);
                mEditor.commit();
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        NetworkService.setActivity(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, relaunches this activity with CLEAR_TOP and
        // REORDER_TO_FRONT, then finishes the current instance.
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Inner class so it can reach the activity's mProgressDialog and mDaoSession fields directly.
     */
    public class DownloadContentAsync extends AsyncTask<String, Void, Boolean> {
        private final Context mContext;

        public DownloadContentAsync(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog is visible for the
            // whole update.
            mProgressDialog = Utils.progressDialog(mContext);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Any exception is logged and turned into false instead of escaping the worker
                // thread.
                Utils.updateTags(TutorialActivity.this, mDaoSession);
                return true;
            } catch (Exception e) {
                Log.e("MainActivity", "Exp login=" + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A true result reaches onObjectsDownload, which dismisses the dialog; a failed update
            // only dismisses it.
            if (result) {
                onObjectsDownload(true);
            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Only a true value closes the dialog; false leaves it as it is.
     */
    @Override
    public void onObjectsDownload(Boolean download) {
        if (download) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
