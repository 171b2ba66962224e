/*
 * Lets the user view, create or edit one text note keyed by the "id" and "objecttype" extras of
 * the launching Intent, stored through the generated DAO classes. onCreate reads the extras, shows
 * a background picture from the optional "point" extra, opens the database and loads any matching
 * note. A ViewSwitcher toggles between a read-only TextView and an EditText. Accepting inserts or
 * updates the note and finishes, while leaving with changed, non-empty text asks for confirmation
 * first. The database opened in onCreate stays in mSqlDatabase until onDestroy closes it.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Note;
import pl.pelvovik.database.NoteDao;
import pl.pelvovik.database.Point;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class AddNoteActivity extends Activity implements View.OnClickListener  {
    /**
     * Shared ImageLoader singleton, used here only for the background picture.
     */
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private EditText mNoteEditText;
    private TextView mNoteTextView;
    private Note mNote;
    private NoteDao mNoteDao;
    private ViewSwitcher mNoteViewSwitcher;
    private int mObjectType;
    /**
     * Key of the owning object; -1 when the Intent has no "id" extra, and used as-is both in the
     * query and when inserting.
     */
    private Long mId;
    private SQLiteDatabase mSqlDatabase;
    private Point mPoint;
    /**
     * Note content as loaded; stays null when no note exists, so any non-empty text then counts as
     * a change.
     */
    private String mOriginalText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_note_activity);

        mId = getIntent().getLongExtra("id", -1);
        mObjectType = getIntent().getIntExtra("objecttype", -1);
        mPoint = (Point) getIntent().getSerializableExtra("point");
        if(mPoint != null) {
            ImageView imageView = (ImageView) findViewById(R.id.add_note_backgroundImageView);
            DisplayImageOptions options = Utils.getDisplayImageOptions();
            // Picture choice: first API picture, else first point picture, else the main picture
            // URL if non-empty; with none of these the image view keeps its layout default.
            // Example: no API pictures and two point pictures gives the first point picture's URL.
            if(mPoint.getPicturesApi().size() == 0) {
                if(mPoint.getPicturesPoint().size() > 0) {
                    mImageLoader.displayImage(mPoint.getPicturesPoint().get(0).getUrl(),
                            imageView, options);
                }
                else {
                    if (mPoint.getMainPicture() != null && !mPoint.getMainPicture().isEmpty()) {
                        mImageLoader.displayImage(mPoint.getMainPicture(), imageView, options);
                    }
                }
            }
            else {
                if(mPoint.getPicturesApi() != null && mPoint.getPicturesApi().size() > 0) {
                    mImageLoader.displayImage(mPoint.getPicturesApi().get(0), imageView, options);
                }
            }
        }

        // Opens the writable "ogarnij-miasto-db" database; the handle is kept so onDestroy can
        // close it.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
                "ogarnij-miasto-db", null);
        mSqlDatabase = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(mSqlDatabase);
        DaoSession daoSession = daoMaster.newSession();
        mNoteDao = daoSession.getNoteDao();

        ImageButton backBtn = (ImageButton) findViewById(R.id.back_add_note);
        ImageButton acceptBtn = (ImageButton) findViewById(R.id.accept_add_note);
        backBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);

        mNoteViewSwitcher = (ViewSwitcher) findViewById(R.id.note_view_switcher);
        mNoteTextView = (TextView)mNoteViewSwitcher.findViewById(R.id.note_text_view);
        mNoteEditText = (EditText)mNoteViewSwitcher.findViewById(R.id.note_edit_text);
        mNoteTextView.setOnClickListener(this);


        // Matches on both id and object type, so notes of different object types with the same id
        // stay apart; unique() yields null when no row matches.
        mNote = mNoteDao.queryBuilder().where(NoteDao.Properties.Id.eq(mId),
                NoteDao.Properties.ObjectType.eq(mObjectType)).unique();
        // Existing note: both views get its content and the switcher stays on its first child, the
        // read-only text.
        if(mNote != null){
            mOriginalText = mNote.getContent();
            mNoteEditText.setText(mNote.getContent());
            mNoteTextView.setText(mNote.getContent());
        }
        else {
            // No note yet: go straight to editing mode with the keyboard shown
            mNoteViewSwitcher.showNext();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSqlDatabase.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_add_note:
                // Leaves without asking when the field is empty or still equals the loaded text;
                // otherwise a discard confirmation is shown.
                if(mNoteEditText.getText().toString().isEmpty() ||
                        mNoteEditText.getText().toString().equals(mOriginalText)) {
                    finish();
                    break;
                }
                createBackDialog(this, getResources().getString(R.string.back_from_add_note));
                break;
            case R.id.accept_add_note:
                onAcceptClick();
                break;
            // Tapping the read-only text switches to the editor and forces the keyboard visible.
            case R.id.note_text_view:
                mNoteViewSwitcher.showNext();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same leave rule as the on-screen back button.
        if(mNoteEditText.getText().toString().isEmpty() ||
                mNoteEditText.getText().toString().equals(mOriginalText)) {
            super.onBackPressed();
        }
        else {
            createBackDialog(this, getResources().getString(R.string.back_from_add_note));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with NetworkService on every resume, then checks connectivity.
        NetworkService.setActivity(this);
        NetworkService.checkNetwork(this);
    }

    /**
     * Discard confirmation: "yes" dismisses and finishes without saving, "no" only dismisses so
     * editing can go on.
     */
    private void createBackDialog(Context context, String textDialog) {
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.choose_dialog);
        TextView titleDialog = (TextView) dialog.findViewById(R.id.text_dialog);
        titleDialog.setText(textDialog);
        Button yesButton = (Button) dialog.findViewById(R.id.yes_dialog);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        Button noButton = (Button) dialog.findViewById(R.id.no_dialog);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void onAcceptClick() {
        // Empty text is rejected with a dialog and nothing is saved; only length is checked, so
        // whitespace-only text is accepted.
        if(mNoteEditText.getText().toString().length() > 0) {
            // No loaded note: a new row is inserted under the same id and object type used by the
            // lookup, so the next open finds it.
            if (mNote == null) {
                mNote = new Note(mId, mObjectType, mNoteEditText.getText().toString());
                mNoteDao.insert(mNote);
            }
            else {
                mNote.setContent(mNoteEditText.getText().toString());
                mNoteDao.update(mNote);
            }
            // Switches back to the text view and hides the keyboard; finish() has already been
            // requested, so these only affect the closing window.
            mNoteViewSwitcher.showNext();
            mNoteTextView.setText(mNote.getContent());
            finish();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        else
            Utils.dialog(this, getResources().getString(R.string.empty_note));

    }


}
