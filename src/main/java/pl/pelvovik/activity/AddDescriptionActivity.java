/*
 * Lets the user edit one map point's name, description, category and tags, then hands the edited
 * point back to the calling screen through setResult. The caller's "class" extra decides two
 * things: where the point comes from (the single "point" extra, or "points" plus "position") and
 * how the result is packed when Accept is pressed. Tags are kept twice, as strings in mTags and as
 * clickable chip views, each followed by a comma view, inside mScrollLinearLayout. addTag,
 * getLastTag and the chip click handler must change both together. onCreate opens the SQLite
 * database and onDestroy closes it.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.pelvovik.adapters.CategoryListAdapter;
import pl.pelvovik.adapters.TagListAdapter;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.Tag;
import pl.pelvovik.database.TagDao;
import pl.pelvovik.graphic.TextViewGoodBook;
import pl.pelvovik.models.CategoriesDetails;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/**
 * One click handler serves the back, accept, category and add-tag buttons and dispatches on the
 * view id.
 */
public class AddDescriptionActivity extends Activity implements OnClickListener {

	private Context mContext = this;
	private Activity mActivity = this;
	public static String TAG = "AddDescriptionActivity";

	/**
	 * Tag strings in the order their chips were added; removals go by value, so the first equal
	 * entry is the one dropped.
	 */
	private List<String> mTags;

	private EditText mTagsEditText, mNameEditText;
	private ImageButton mAcceptButton, mBackButton, mAddTagImageButton;
	private Button mCategoryButton;
	private EditText mDescriptionEditText;
	/**
	 * Set only when the caller is "MyPlaces_Activity" or gave no class; in that case mPoint is the
	 * very object stored at mPosition, so changes to mPoint also show up in the list.
	 */
	private List<Point> mPointList;
	private int mPosition;
	/**
	 * Caller's name from the "class" extra, or NONE if absent; onBackPressed and onAcceptClick
	 * branch on it.
	 */
	private String mClass;

	private Point mPoint;

	private static String NONE = "none";
	private TagListAdapter mTagListAdapter;

	private ArrayList<TextView> mTagsTextView;

	private LinearLayout mScrollLinearLayout;

	String currentLanguage;

	private TagDao mTagDao;
	private SQLiteDatabase mSqlDatabase;
	private DaoSession mDaoSession;
	private List<Tag> mTagsList;
	private boolean autoTag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentLanguage = getResources().getConfiguration().locale.getDisplayName();
		Log.d("MM", currentLanguage);
		setContentView(R.layout.add_description_activity);

		CategoryUtil categoryUtil = CategoryUtil.getInstance(AddDescriptionActivity.this);

		// Read first, but overwritten below when the caller passed a whole list.
		mPoint = (Point) getIntent().getSerializableExtra("point");

		mClass = getIntent().getExtras().getString("class", NONE);

		if (mClass.equals("MyPlaces_Activity") || mClass.equals(NONE)) {
			mPointList = (List<Point>) getIntent().getSerializableExtra("points");
			mPosition = getIntent().getExtras().getInt("position");
			mPoint = mPointList.get(mPosition);

		}

		mCategoryButton = (Button) findViewById(R.id.category_add_description);
		mAcceptButton = (ImageButton) findViewById(R.id.accept_add_description);
		mBackButton = (ImageButton) findViewById(R.id.back_add_description);
		mAddTagImageButton = (ImageButton) findViewById(R.id.add_tag);

		mNameEditText = (EditText) findViewById(R.id.name_description_point);

		mDescriptionEditText = (EditText) findViewById(R.id.descrition_add_description);
		mTagsEditText = (EditText) findViewById(R.id.tags_edittext);
		mTags = new ArrayList<String>();
		mScrollLinearLayout = (LinearLayout) findViewById(R.id.scrollview_linearlayout);

		mScrollLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mTagsEditText.requestFocus();

			}
		});

		mTagsTextView = new ArrayList<TextView>();

		mTagsEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For a single typed character, before is 0 and i equals start, the new
				// character's index. For example, typing "," after "park" gives start 4 and
				// charAt(4) == ','. When text is deleted, i can fall past the end, and the catch
				// ignores that.
				int i = start + before;

				try {
					// a typed comma closes the current tag
					if (s.charAt(i) == ',') {
						addTag(null);
					}
				} catch (IndexOutOfBoundsException ex) {

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mTagsEditText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half is handled, so each press acts once; returning false lets
				// the EditText still process the key itself.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						addTag(null);
					} else if (keyCode == KeyEvent.KEYCODE_DEL) {
						// backspace on an empty field pulls the last tag back for editing
						if (mTagsEditText.getText().toString().isEmpty()) {
							getLastTag();
						}
					}
				}
				return false;
			}
		});

		if (mPoint != null) {

			mNameEditText.setText(mPoint.getName());
			mDescriptionEditText.setText(mPoint.getDescription());
			// The stored category id is used as an index into CategoryUtil's list of string
			// resource ids to label the button.
			if (mPoint.getCategoryId() != null) {
				mCategoryButton
						.setText(getString(categoryUtil.getCategoriesText().get(mPoint.getCategoryId().intValue())));

			}
		}

		mDescriptionEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Pressing Done in the description field writes the text into the point at once,
				// before Accept is pressed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mPoint.setDescription(mDescriptionEditText.getText().toString());
					handled = true;
				}
				return handled;
			}
		});

		mBackButton.setOnClickListener(this);
		mAcceptButton.setOnClickListener(this);
		mCategoryButton.setOnClickListener(this);
		mAddTagImageButton.setOnClickListener(this);

		// Closed again in onDestroy; the tag DAO is created from this session.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db", null);
		mSqlDatabase = helper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(mSqlDatabase);
		mDaoSession = daoMaster.newSession();
		mTagDao = mDaoSession.getTagDao();
		mTagsList = mTagDao.loadAll();

		if (mPoint.getTags() != null && mPoint.getTags().length > 0) {
			// Existing tags are re-added through addTag(tag) with an empty input field, so each
			// one passes the non-empty s test and gets a chip.
			mTags.clear();
			for (String tag : mPoint.getTags()) {
				addTag(tag);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// From the map, leaving needs confirmation in abandonDialog; otherwise the screen closes
		// with no result set.
		if (mClass.equals("Map_Activity")) {
			abandonDialog(getResources().getString(R.string.abandon_point));
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the network check repeats each time.
		NetworkService.setActivity(this);
		NetworkService.checkNetwork(this);
	}

	@Override
	protected void onDestroy() {
		mSqlDatabase.close();
		super.onDestroy();
	}

	private void addTag(String s) {
		// Proceeds if the field holds more than a lone comma, or if a non-empty s was passed. The
		// chip shows s when given and the field text otherwise, with commas stripped from the
		// field text.
		String typedTag = mTagsEditText.getText().toString();

		if (typedTag != null) {
			if (!typedTag.isEmpty() && !typedTag.equals(",") || s != null && !s.isEmpty()) {
				typedTag = typedTag.replace(",", "");
				TextViewGoodBook tv = new TextViewGoodBook(mContext);
				TextView comma = new TextView(mContext);

				// Ids are positional. With only the trailing child present (count 1), the chip
				// gets id 0 and its comma id 1, and both go before that child. The next tag sees
				// count 3, so its ids are 2 and 3. A comma's id is therefore always its chip's id
				// plus one.
				tv.setId(mScrollLinearLayout.getChildCount() - 1);

				// skip tags that are already shown
				for (int i = 1; i < mScrollLinearLayout.getChildCount(); i++) {

					TextView ch = (TextView) mScrollLinearLayout.findViewById(tv.getId() - i);
					if (ch != null) {
						if (ch.getText().toString().equals(typedTag) || ch.getText().toString().equals(s)) {
							return;

						}
					}
				}

				// A trailing comma is the one that triggered the add; it is already dropped above:
				// "park," becomes "park".
				if (typedTag.endsWith(",")) {
					tv.setText(typedTag.subSequence(0, typedTag.length() - 1));
					mTags.add(typedTag.substring(0, typedTag.length() - 1));
				} else {
					if (s == null) {
						tv.setText(typedTag);
						mTags.add(typedTag);
					} else {
						tv.setText(s);
						mTags.add(s);
					}

				}

				tv.setBackgroundColor(getResources().getColor(R.color.gray));
				tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				float textSize = getResources().getDimension(R.dimen.normal_text_size);
				// getDimension returns pixels, while setTextSize(float) expects sp, so dividing by
				// scaledDensity converts the value back to sp.
				float finalTextSize = textSize / getResources().getDisplayMetrics().scaledDensity;
				tv.setTextSize(finalTextSize);
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView t = (TextView) v;
						TextView comma = (TextView) mScrollLinearLayout.findViewById(t.getId() + 1);
						String removeTag = t.getText().toString();
						mTags.remove(removeTag);
						mTagsEditText.setText(removeTag);
						mTagsEditText.requestFocus();
						mScrollLinearLayout.removeView(t);
						mScrollLinearLayout.removeView(comma);
					}
				});

				comma.setId(mScrollLinearLayout.getChildCount());
				comma.setText(",");
				mTagsEditText.setText("");
				mTagsTextView.add(tv);
				// Inserting at count − 1 keeps the layout's last child in last place; the chip
				// goes in first, so the comma ends up between it and that child.
				mScrollLinearLayout.addView(tv, mScrollLinearLayout.getChildCount() - 1);
				mScrollLinearLayout.addView(comma, mScrollLinearLayout.getChildCount() - 1);

			}
		}
	}

	private void getLastTag() {
		// The layout is assumed to end chip, comma, last child: the chip sits at count − 3 and its
		// comma at count − 2. The comma is removed by index first, because removing the chip first
		// would shift that index.
		if (mScrollLinearLayout.getChildCount() > 1) {
			TextView lastTagView = (TextView) mScrollLinearLayout.getChildAt(mScrollLinearLayout.getChildCount() - 3);
			String lastTag = lastTagView.getText().toString();
			mTags.remove(lastTag);
			mScrollLinearLayout.removeViewAt(mScrollLinearLayout.getChildCount() - 2);
			mScrollLinearLayout.removeView(lastTagView);
			mTagsEditText.setText(lastTagView.getText().toString());

			boolean isRequest = mTagsEditText.requestFocus();
			if (!isRequest) {
				Log.e(TAG, "getLastTag() : can't request");
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.back_add_description:
			onBackPressed();
			break;

		case R.id.accept_add_description:
			onAcceptClick();
			break;

		case R.id.category_add_description:
			dialogCategory();
			break;

		case R.id.descrition_add_description:
			dialogDescription(mPoint.getDescription());
			break;

		case R.id.add_tag:
			// Passes the field's raw text as s, so the chip shows it as typed (commas included); a
			// blank field adds nothing.
			addTag(mTagsEditText.getText().toString());
			break;

		default:
			break;
		}

	}

	public void dialogCategory() {

		final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.add_category_dialog);
		CategoryUtil categoryUtilInstance = CategoryUtil.getInstance(mContext);

		ListView mListView = (ListView) dialog.findViewById(R.id.category_list);

		// Choosing a row sets both the button label and the point's category id, which
		// onAcceptClick requires on the map path.
		final List<CategoriesDetails> categoriesDetailsList = categoryUtilInstance.getCategoriesDetailsList();

		CategoryListAdapter mAdapter = new CategoryListAdapter(mActivity, R.layout.category_list_row,
				categoriesDetailsList);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				mCategoryButton.setText(categoriesDetailsList.get(position).getName());

				mPoint.setCategoryId(categoriesDetailsList.get(position).getId());

				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void dialogDescription(String text) {

		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.description_dialog);

		final EditText descriptionEditText;

		descriptionEditText = (EditText) dialog.findViewById(R.id.description_dialog);
		descriptionEditText.setText(text);

		Button addButton = (Button) dialog.findViewById(R.id.ok_dialog);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancel_dialog);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK copies the dialog text into both the description field and the point; Cancel
				// leaves both unchanged.
				mDescriptionEditText.setText(descriptionEditText.getText().toString());
				mPoint.setDescription(descriptionEditText.getText().toString());
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void createDialog(String s) {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.choose_dialog);

		TextView textView = (TextView) dialog.findViewById(R.id.text_dialog);
		textView.setText(s);
		int p = (int) getResources().getDimension(R.dimen.padding);
		textView.setPadding(p, p, p, p);
		textView.setTextColor(Color.BLACK);
		Button addButton = (Button) dialog.findViewById(R.id.yes_dialog);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Yes returns the point as it is now, without reading the name or description
				// fields, and closes the screen.
				Intent intent = new Intent();
				intent.putExtra("point", mPoint);
				setResult(RESULT_OK, intent);
				finish();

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

	public void abandonDialog(String s) {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.choose_dialog);

		TextView textView = (TextView) dialog.findViewById(R.id.text_dialog);
		textView.setText(s);
		int p = (int) getResources().getDimension(R.dimen.padding);
		textView.setPadding(p, p, p, p);
		textView.setTextColor(Color.BLACK);
		Button addButton = (Button) dialog.findViewById(R.id.yes_dialog);
		Button cancelButton = (Button) dialog.findViewById(R.id.no_dialog);
		dialog.show();
		// Listeners set after show() still take effect, because clicks are only delivered later on
		// the UI thread.
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Confirming the abandon returns RESULT_CANCELED with no data, so the caller gets
				// no point back.
				setResult(RESULT_CANCELED);
				finish();

			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/*********************************
	 * Accept Button
	 ********************************/

	private void onAcceptClick() {

		// Fields are copied into the point first so that every branch below validates and returns
		// the current text.
		mPoint.setName(mNameEditText.getText().toString());
		mPoint.setDescription(mDescriptionEditText.getText().toString());

		Intent intent = new Intent();
		if (mClass.equals("Map_Activity")) {

			// All of name, description and category are required; otherwise a message is shown and
			// the screen stays open.
			if (mPoint.getName() != null && !mPoint.getName().isEmpty() && mPoint.getDescription() != null&& !mPoint.getDescription().isEmpty() && 
					mPoint.getCategoryId() != null) {
				if (mTags != null) {
					String[] st = new String[mTags.size()];
					int i = 0;
					for (String s : mTags) {
						// All whitespace is removed from each tag, so "city park" is stored as
						// "citypark".
						st[i] = s.replaceAll("\\s", "");
						i++;

					}
					mPoint.setTags(st);
				}

				intent.putExtra("class", "Map_Activity");
				intent.putExtra("point", mPoint);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Utils.dialog(mContext,
						getResources().getString(R.string.missing_data_for_point_description));

			}
		} else if (mClass.equals("MyPlaces_Activity")) {
			// Saving an existing place needs a network connection; without one a message is shown
			// and nothing in the list changes.
			if (Utils.isNetworkAvailable(mActivity)) {
				mPointList.get(mPosition).setName(mPoint.getName());
				mPointList.get(mPosition).setCategoryId(mPoint.getCategoryId());
				mPointList.get(mPosition).setDescription(mPoint.getDescription());

				if (mTags != null) {
					String[] st = new String[mTags.size()];
					int i = 0;
					for (String s : mTags) {
						st[i] = s.replaceAll("\\s", "");
						i++;

					}
					// mPoint is the same object as the list entry at mPosition, so setting its
					// tags also updates the list sent back in "points".
					mPoint.setTags(st);
				}
				intent.putExtra("points", (Serializable) mPointList);
				intent.putExtra("position", mPosition);
				intent.putExtra("point", mPoint);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Utils.dialog(mActivity, mActivity.getResources().getString(R.string.no_internet_connection));
			}

		} else {

			// Returns only the updated list; the caller must already know which position was
			// edited.
			mPointList.get(mPosition).setName(mPoint.getName());
			mPointList.get(mPosition).setCategoryId(mPoint.getCategoryId());
			mPointList.get(mPosition).setDescription(mPoint.getDescription());

			if (mTags != null) {
				String[] st = new String[mTags.size()];
				int i = 0;
				for (String s : mTags) {
					st[i] = s.replaceAll("\\s", "");
					i++;

				}
				mPointList.get(mPosition).setTags(st);
			}
			intent.putExtra("points", (Serializable) mPointList);
			setResult(RESULT_OK, intent);
			finish();

		}
	}
}
