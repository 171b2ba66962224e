/*
 * Shows a point's pictures in a swipeable pager that shrinks and fades pages as they move off
 * center. onCreate sends a screen-view hit and reads the Point passed in the intent. It builds a
 * picture list from the first non-empty picture source on that point, then queries the local
 * database for pictures stored under the point's id. The pager gets whichever of the two lists is
 * longer. The back button closes the screen, and onResume registers the activity with
 * NetworkService and checks connectivity.
 */
package pl.pelvovik.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import pl.pelvovik.adapters.GalleryAdapter;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Picture;
import pl.pelvovik.database.PictureDao;
import pl.pelvovik.database.Point;
import pl.pelvovik.models.Uri;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.view.R;

public class GalleryPointActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker t = ((CityAnalitycsApp)this.getApplication()).getTracker();
        t.setScreenName("GalleryPoint_Activity");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // The intent must carry a Point under "point", because the lines below read it directly.
        Point point = (Point) getIntent().getSerializableExtra("point");
        setContentView(R.layout.gallery_point_activity);
        ViewPager galleryViewPager = (ViewPager) findViewById(R.id.gallery_view_pager);
        galleryViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        ImageButton backImageButton = (ImageButton) findViewById(R.id.back_point_gallery);
        backImageButton.setOnClickListener(this);

        // Picture sources are tried in a fixed order: getPictures strings, getPicturesPoint,
        // getPicturesApi strings, getPicturesUri, then the main picture. Only the first non-empty
        // source is used, and if all are empty the list stays empty.
        List<Picture> imagesPictureList = new ArrayList<Picture>();
        if (point.getPictures()!=null && point.getPictures().size()>0){
            for (String uri : point.getPictures()) {
                imagesPictureList.add(new Picture(uri));
            }
        }
        else if (point.getPicturesPoint().size()>0){
            // Replaces the empty list with the list returned by getPicturesPoint instead of adding
            // entries to it.
            imagesPictureList =  point.getPicturesPoint();
        }
        else if (point.getPicturesApi().size() >0){
            for (String uri : point.getPicturesApi()){
                imagesPictureList.add(new Picture(uri));
            }
        }
        else if (point.getPicturesUri()!=null && point.getPicturesUri().size()>0){
            for (Uri uri : point.getPicturesUri()){
                imagesPictureList.add(new Picture(uri.getUri()));
            }
        }
        else if (point.getMainPicture()!=null && point.getMainPicture().length()>0){
            String filePath;
            if (point.getMainPicture().startsWith("/storage/")){
                filePath = "file://"+point.getMainPicture();
            }
            else{
                filePath = point.getMainPicture();
            }
            imagesPictureList.add(new Picture(filePath));
        }
        /**
         * Pobieranie dao
         */
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
                "ogarnij-miasto-db", null);
        // The database is closed right after list(), which has already loaded the matching rows
        // into memory.
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        List<Picture> imagesPictureListFromDb = daoSession.getPictureDao().queryBuilder().where(PictureDao.Properties.PointId.eq(point.getId())).list();
        db.close();

        // The longer list wins, and the database list wins a tie. For example, 3 point pictures
        // against 2 stored gives the point list. 2 against 2 gives the stored list, and 0 against
        // 0 gives the empty stored list.
        if (imagesPictureList.size() > imagesPictureListFromDb.size()){
            galleryViewPager.setAdapter(new GalleryAdapter(getSupportFragmentManager(), imagesPictureList));
        }
        else{
            galleryViewPager.setAdapter(new GalleryAdapter(getSupportFragmentManager(), imagesPictureListFromDb));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; other view ids fall through and do nothing.
        switch (v.getId()){
            case R.id.back_point_gallery:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation, so connectivity is rechecked after
        // returning to this screen.
        NetworkService.setActivity(this);
        NetworkService.checkNetwork(this);
    }

    /**
     * The pager calls transformPage for each visible page. Position is the page's offset from
     * center in page widths: 0 is centered, -1 is one full page to the left and 1 is one full page
     * to the right.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

        /**
         * MIN_SCALE is the smallest scale and MIN_ALPHA the lowest opacity a page reaches inside
         * the [-1,1] range.
         */
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Each margin is half the size lost by scaling. At position 0.5 the scale is
                // max(0.85, 0.5) = 0.85, so a 1000-wide, 2000-high page gets horzMargin 75 and
                // vertMargin 150.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Left-side pages shift right and right-side pages shift left by horzMargin minus
                // half of vertMargin. In the example above the shift is 75 - 75 = 0.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // Alpha maps the scale range 0.85..1 onto 0.5..1. At position 0.1 the scale is
                // 0.9, giving alpha 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.667.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
