/*
 * Lets the user build the picture list of a Point received in the intent extras, then hands the
 * point back to the caller or uploads it. Pictures come from the gallery or the camera and are
 * appended to mImagesUriList. That one list is shared with the grid adapter and with
 * ChooseMainPicture, which marks a main picture or deletes one. mCurrentPhotoPath carries the
 * camera's target file from the launch to onActivityResult. On accept, the point gets the list and
 * its main picture, and then either goes back to the caller or, after a confirmation, goes to
 * ApiConnect, whose reply arrives in onPointDownloaded.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.pelvovik.adapters.ImagesGridAdapter;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Point;
import pl.pelvovik.interfaces.OnPointDownloaded;
import pl.pelvovik.models.Uri;
import pl.pelvovik.utils.AlbumStorageDirFactory;
import pl.pelvovik.utils.BaseAlbumDirFactory;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/**
 * Serves as the click listener for its three buttons and, through mOnPointDownloaded, as the
 * callback for the upload started from createDialog.
 */
public class AddImageActivity extends Activity implements View.OnClickListener, OnPointDownloaded {

	/**
	 * Request codes that onActivityResult tells apart; this one and LOAD_IMAGE_RESULTS (1) must
	 * stay different.
	 */
	static final int REQUEST_TAKE_PHOTO = 2;
	private static String NONE = "none";
	private Uri mSelectedUri;
	/**
	 * Handed to the grid adapter in onCreate and read by ChooseMainPicture, so after onCreate it
	 * must be changed in place; assigning a new list would cut off the adapter.
	 */
	private List<Uri> mImagesUriList = new ArrayList<Uri>();
	private String mClass;
	/**
	 * The add-image dialog, reused for every add; onActivityResult dismisses it on every result.
	 */
	private Dialog dialog;
	private Activity mActivity;
	private static int LOAD_IMAGE_RESULTS = 1;
	private ImagesGridAdapter mImagesGridAdapter;
	private TwoWayGridView mImagesGridView;
	private AlbumStorageDirFactory mAlbumStorageDirFactory = null;
	private Point mPoint;

	private DaoSession mDaoSession;
	public static String TAG = "AddImageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		dialog = new Dialog(this, R.style.FullHeightDialog);
		setContentView(R.layout.add_image_activity);
		// getExtras() must not be null; a missing "class" gives NONE, which only matters because
		// mClass is compared with "Map_Activity".
		mClass = getIntent().getExtras().getString("class", NONE);
		mPoint = (Point) getIntent().getExtras().getSerializable("point");
		mImagesUriList = mPoint.getPicturesUri();
		// A recreated screen gets back the pictures chosen so far and the camera's pending file.
		if (savedInstanceState != null) {
			mImagesUriList = (List<Uri>) savedInstanceState.getSerializable("images");
			mCurrentPhotoPath = savedInstanceState.getString("photo_path");
		}
		mAlbumStorageDirFactory = new BaseAlbumDirFactory();

		mImagesGridView = (TwoWayGridView) findViewById(R.id.grid_view_add_image);

		mImagesGridView.setSelector(R.color.transparent);
		// Square cells a fifth of the screen height, e.g. 1920 px gives 384 px columns and rows.
		int size = (getResources().getDisplayMetrics().heightPixels) / 5;
		mImagesGridView.setColumnWidth(size);
		mImagesGridView.setRowHeight(size);

		ImageButton backImageButton = (ImageButton) findViewById(R.id.back_image);
		ImageButton acceptImageButton = (ImageButton) findViewById(R.id.accept_image);
		ImageButton setPictureImageButton = (ImageButton) findViewById(R.id.set_picture);

		setPictureImageButton.setOnClickListener(this);
		acceptImageButton.setOnClickListener(this);
		backImageButton.setOnClickListener(this);

		// A null or empty list is replaced by a fresh ArrayList before the adapter gets it, so
		// later add calls have a list to work on.
		if (mImagesUriList == null || mImagesUriList.size() < 1) {
			mImagesUriList = new ArrayList<Uri>();
		}

		mImagesGridAdapter = new ImagesGridAdapter(this,
				R.layout.image_grid_row, mImagesUriList, mImagesGridView);
		mImagesGridView.setAdapter(mImagesGridAdapter);
		mImagesGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView parent, View v,
					int position, long id) {

				FragmentManager fragmentManager = getFragmentManager();
				ChooseMainPicture choosenMainPicture = new ChooseMainPicture();
				// The clicked position travels as the fragment tag, e.g. position 3 becomes "3",
				// which onCreateView parses back.
				fragmentManager.beginTransaction()
						.add(choosenMainPicture, "" + position).commit();
			}
		});
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Both fields are set here rather than in onCreate; the upload button in createDialog
		// reads them.
		mActivity = this;
		mOnPointDownloaded = this;
		mImagesGridAdapter.notifyDataSetChanged();
		NetworkService.setActivity(this);
		NetworkService.checkNetwork(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cast holds only while the list's runtime class is serializable, such as ArrayList.
		outState.putSerializable("images", (Serializable) mImagesUriList);
		outState.putString("photo_path", mCurrentPhotoPath);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.back_image:
			onBackPressed();
			break;

		case R.id.accept_image:
			onAcceptImageClick();
			break;

		case R.id.set_picture:
			createDialogAddImage();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		dialog.dismiss();
		Uri uri;
		try {
			// The camera app has written the photo to mCurrentPhotoPath, so no data intent is
			// needed here.
			if (requestCode == REQUEST_TAKE_PHOTO) {
				if (resultCode == RESULT_OK) {
					galleryAddPic();
					// The first picture becomes main by itself, so a single picture passes the
					// main-picture check in onAcceptImageClick.
					if (mImagesUriList.size() == 1) {
						mImagesUriList.get(0).setMainPicture(true);
					}
					mImagesGridAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == LOAD_IMAGE_RESULTS) {
				if (resultCode == RESULT_OK && data != null) {
					android.net.Uri pickedImage = data.getData();
					// Asks the provider for the DATA column to turn the picked content URI into a
					// file path.
					String[] filePath = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(pickedImage,
							filePath, null, null, null);
					String imagePath;
					try {
						cursor.moveToFirst();
						imagePath = cursor.getString(cursor
								.getColumnIndex(filePath[0]));
					} finally {
						cursor.close();
					}
					// strip the "file://" scheme
					if (imagePath.startsWith("file://")) {
						imagePath = imagePath.substring(7);
					}
					uri = new Uri(imagePath, true);
					mImagesUriList.add(uri);
					if (mImagesUriList.size() == 1) {
						mImagesUriList.get(0).setMainPicture(true);
					}
					mImagesGridAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, getResources().getString(R.string.error_add_image));
			Utils.dialog(this, getResources().getString(R.string.error_add_image));
		}
	}

	/**
	 * Inserts the bitmap into MediaStore as a new image titled "Title" and parses the returned
	 * string as a content URI.
	 */
	private android.net.Uri getImageUri(Context inContext, Bitmap inImage) {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(),
				inImage, "Title", null);
		return android.net.Uri.parse(path);
	}

	/**
	 * Reads the DATA column of the first row to map a content URI back to a file path.
	 */
	private String getRealPathFromURI(android.net.Uri uri) {

		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}

	/**
	 * Upload confirmation; its Dialog is a local, separate from the dialog field. With network on
	 * yes, it opens the local database through DaoMaster, starts a session and passes mPoint to
	 * ApiConnect.putRouteObject, whose result comes to onPointDownloaded.
	 */
	private void createDialog(String text) {

		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.choose_dialog);
		TextView dialogTextView = (TextView) dialog.findViewById(R.id.text_dialog);
		dialogTextView.setText(text);
		int padding = (int) getResources().getDimension(R.dimen.padding);
		dialogTextView.setPadding(padding, padding, padding, padding);
		dialogTextView.setTextColor(Color.BLACK);
		Button addButton = (Button) dialog.findViewById(R.id.yes_dialog);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Utils.isNetworkAvailable(mActivity)) {

					DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
							mActivity, "ogarnij-miasto-db", null);
					SQLiteDatabase db = helper.getWritableDatabase();
					DaoMaster daoMaster = new DaoMaster(db);
					mDaoSession = daoMaster.newSession();
					ApiConnect apiConnect = new ApiConnect();
					if (mPoint.getTags()!= null && mPoint.getTags().length>0) {
						apiConnect.putRouteObject(mActivity, mPoint,
								mDaoSession, mOnPointDownloaded);
					}
					else {
						apiConnect.putRouteObject(mActivity, mPoint,
								mDaoSession, mOnPointDownloaded);
					}
					
					// The dialog closes only once the request has started; without network it
					// stays open so the user can try again.
					dialog.dismiss();
				} else {
					Utils.dialog(mActivity,
							getString(R.string.no_internet_connection));
				}
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.no_dialog);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Replaces the shared dialog's content on each call; it stays on screen until onActivityResult
	 * dismisses it.
	 */
	private void createDialogAddImage() {
		dialog.setContentView(R.layout.add_image_dialog);
		Button galleryButton = (Button) dialog.findViewById(R.id.gallery_dialog);
		galleryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chooser's result returns under LOAD_IMAGE_RESULTS.
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent,
						"Select Picture"), LOAD_IMAGE_RESULTS);

			}
		});
		Button cameraButton = (Button) dialog.findViewById(R.id.camera_dialog);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dispatchTakePictureIntent();
			}
		});
		dialog.show();
	}

	private void dispatchTakePictureIntent() {

		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// When no app handles image capture, nothing is launched and the dialog stays open.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

			File f = null;

			try {
				f = setUpPhotoFile();
				// Recorded before launch because the camera writes to the EXTRA_OUTPUT file and
				// returns no path; onSaveInstanceState keeps it if the activity is recreated while
				// the camera is in front.
				mCurrentPhotoPath = f.getAbsolutePath();
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						android.net.Uri.fromFile(f));
			} catch (IOException e) {
				e.printStackTrace();
				mCurrentPhotoPath = null;
				Utils.dialog(this, getResources().getString(R.string.error_add_image));
				return;
			}

			startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
		}
	}

	/**
	 * Announces the camera file to the media scanner, decodes it, rotates it by its EXIF angle,
	 * inserts the rotated copy into MediaStore and adds that copy's file path, not the camera
	 * file, to the list.
	 */
	private void galleryAddPic() {

		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		android.net.Uri contentUri = android.net.Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
		Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
		Matrix matrix = new Matrix();
		// E.g. EXIF ORIENTATION_ROTATE_90 gives 90, so the bitmap is rotated by 90 degrees before
		// it is stored.
		matrix.postRotate(getImageOrientation(contentUri.getPath()));
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		android.net.Uri tempUri = getImageUri(getApplicationContext(),
				rotatedBitmap);
		File finalFile = new File(getRealPathFromURI(tempUri));
		mSelectedUri = new Uri(finalFile.getPath(), true);
		mImagesUriList.add(mSelectedUri);
	}

	private String mCurrentPhotoPath;
	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	private File setUpPhotoFile() throws IOException {

		File f = createImageFile();
		mCurrentPhotoPath = f.getAbsolutePath();
		return f;
	}

	private String getAlbumName() {

		return getString(R.string.album_name);
	}

	/**
	 * The name is "IMG_", a yyyyMMdd_HHmmss stamp and "_"; createTempFile adds a unique part and
	 * ".jpg", so two shots in the same second still get different files.
	 */
	private File createImageFile() throws IOException {

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir();
		File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX,
				albumF);
		return imageF;
	}

	/**
	 * Returns null when external storage is not mounted or the directory cannot be created.
	 */
	private File getAlbumDir() {

		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			storageDir = mAlbumStorageDirFactory
					.getAlbumStorageDir(getAlbumName());

			if (storageDir != null) {
				// mkdirs also returns false for a directory that already exists, hence the
				// exists() check before giving up.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.e("CameraSample", "failed to create directory");
						return null;
					}
				}
			}

		} else {
			Log.e(getString(com.jess.ui.R.string.app_name),
					"External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	/**
	 * Turns the EXIF orientation into degrees; a missing tag, any other value or an unreadable
	 * file gives 0.
	 */
	public static int getImageOrientation(String imagePath) {
		int rotate = 0;
		try {

			File imageFile = new File(imagePath);

			int orientation = new ExifInterface(imageFile.getAbsolutePath())
					.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}

	/**
	 * Needs network. Picks the first picture marked main as the point's main picture, then reports
	 * an empty list or a missing main picture before storing the list on the point.
	 */
	private void onAcceptImageClick() {

		if (Utils.isNetworkAvailable(this)) {

			Intent returnIntent = new Intent();
			boolean mainPictureSelected = false;

			for (Uri uri : mImagesUriList) {
				if (uri.getMainPicture() != null && uri.getMainPicture()) {
					mainPictureSelected = true;
					mPoint.setMainPicture(uri.getUri());
					break;
				}
			}
			// An empty list leaves mainPictureSelected false, so it is reported here before the
			// main-picture message.
			if (mImagesUriList == null || mImagesUriList.size() == 0) {
				Utils.dialog(this,
						getResources().getString(R.string.no_image_selected));
			} else {
				if (!mainPictureSelected) {
					Utils.dialog(this, getResources().getString(
							R.string.no_main_image_selected));
				} else {
					mPoint.setPicturesUri(mImagesUriList);
					// For "Map_Activity" callers, a point that passes Utils.checkPoint goes
					// through the upload confirmation; otherwise the point is returned straight
					// away.
					if (mClass.equals("Map_Activity")) {
						if (Utils.checkPoint(mPoint)) {
							createDialog(getResources().getString(
									R.string.add_point_question));
						} else {
							returnIntent.putExtra("point", mPoint);
							setResult(Activity.RESULT_OK, returnIntent);
							finish();
						}
					} else {
						returnIntent.putExtra("point", mPoint);
						// Other callers get their "position" extra echoed back, 0 when it was
						// absent.
						returnIntent.putExtra("position", getIntent()
								.getIntExtra("position", 0));
						setResult(Activity.RESULT_OK, returnIntent);
						finish();
					}
				}
			}
		} else {
			Utils.dialog(this, getResources()
					.getString(R.string.no_internet_connection));
		}
	}

	private OnPointDownloaded mOnPointDownloaded;

	@Override
	public void onPointDownloaded(Point point) {

		if (point != null) {
			Intent intent = new Intent();
			point.setMainPicture("file://" + mPoint.getMainPicture());
			List<Uri> tempUriList = new ArrayList<Uri>();
			for (Uri uri : mPoint.getPicturesUri()) {
				tempUriList.add(new Uri("file://" + uri.getUri(), uri
						.getSelected(), uri.getMainPicture()));
			}
			point.setPicturesUri(tempUriList);
			intent.putExtra("point", point);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			Utils.dialog(mActivity, getString(R.string.error_sending_info));
		}
	}

	@Override
	public void onBackPressed() {

		// Only "Map_Activity" callers get the point back, under RESULT_CANCELED, with the current
		// pictures unless the list is empty; other callers get no result intent.
		if (mClass.equals("Map_Activity")) {
			if (mImagesUriList != null && mImagesUriList.size() > 0)
				mPoint.setPicturesUri(mImagesUriList);
			Intent intent = new Intent();
			intent.putExtra("point", mPoint);
			setResult(Activity.RESULT_CANCELED, intent);
		}
		finish();
	}

	/**
	 * Dialog for one grid item, its position held in the fragment tag. It takes the list and
	 * adapter from the hosting AddImageActivity, so the cast requires that host, including after
	 * recreation.
	 */
	public static class ChooseMainPicture extends DialogFragment implements
			View.OnClickListener {

		private ImageButton mChooseMainButton;
		private ImageButton mRemovePicturesButton;
		private int mPosition;
		private ImageButton mExitButton;
		private ImageView mChoosenImageView;
		private List<Uri> mImagesUriList;
		private ImagesGridAdapter mImagesGridAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle bundle) {

			// The list and grid of the screen that shows this dialog, also after it was recreated.
			AddImageActivity activity = (AddImageActivity) getActivity();
			mImagesUriList = activity.mImagesUriList;
			mImagesGridAdapter = activity.mImagesGridAdapter;

			View view = inflater
					.inflate(R.layout.image_choose_layout, container);
			mPosition = Integer.parseInt(getTag());
			Window window = getDialog().getWindow();
			// Must come before the dialog's content is set, which DialogFragment does after
			// onCreateView returns.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			// A transparent window background, so only the layout shows.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mChooseMainButton = (ImageButton) view
					.findViewById(R.id.ok_button);
			mChooseMainButton.setOnClickListener(this);
			// Button positions come in pixels from integer resources.
			mChooseMainButton.setX(getResources().getInteger(
					R.integer.info_icon_x));
			mChooseMainButton.setY(getResources().getInteger(
					R.integer.info_icon_y));

			mRemovePicturesButton = (ImageButton) view
					.findViewById(R.id.bin_button);
			mRemovePicturesButton.setOnClickListener(this);
			mRemovePicturesButton.setX(getResources().getInteger(
					R.integer.gallery_icon_x));
			mRemovePicturesButton.setY(getResources().getInteger(
					R.integer.gallery_icon_y));

			mExitButton = (ImageButton) view.findViewById(R.id.exit_button);
			mExitButton.setOnClickListener(this);
			mExitButton.setX(getResources().getInteger(R.integer.exit_icon_x));
			mExitButton.setY(getResources().getInteger(R.integer.exit_icon_y));
			
			mChoosenImageView =  (ImageView)view.findViewById(R.id.rounded_imageview);
			// If the picture cannot be decoded at map_image_size, a placeholder drawable is shown.
			try {
				int size = getResources().getInteger(R.integer.map_image_size);
				Bitmap bitmap = Utils.decodeBitmapFromUri(mImagesUriList.get(mPosition).getUri(), size, size);
				mChoosenImageView.setImageBitmap(bitmap);
				
			} catch (Exception e) {
				Drawable image = getResources().getDrawable(R.drawable.background_profile);
				mChoosenImageView.setImageDrawable(image);
			}
			return view;
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.bin_button:
				try {
					// A position no longer in the list throws; the position and size are logged
					// and the dialog still closes.
					mImagesUriList.remove(mPosition);
				} catch (Exception e) {
					Log.e(TAG, mPosition + " " + mImagesUriList.size()+e.getMessage());
				}
				mImagesGridAdapter.notifyDataSetChanged();
				dismiss();
				break;
			case R.id.exit_button:
				dismiss();
				break;
			case R.id.ok_button:
				// All flags are cleared before one is set, so exactly one picture is main;
				// mPosition must still be a valid index.
				for (Uri u : mImagesUriList) {
					u.setMainPicture(false);
				}
				mImagesUriList.get(mPosition).setMainPicture(true);
				mImagesGridAdapter.notifyDataSetChanged();
				dismiss();
				break;
			default:
				break;
			}
		}
	}
}
