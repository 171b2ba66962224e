/*
 * Shows one picture in a zoomable image view, loading it from the URL of the Picture passed under
 * the "uri" argument through the shared ImageLoader.
 */
package pl.pelvovik.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ortiz.touch.TouchImageView;

import pl.pelvovik.database.Picture;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class GalleryFragment extends Fragment {

    private Picture mPicture;
    /**
     * getInstance returns Universal Image Loader's singleton, which must be configured before
     * displayImage is called.
     */
    protected ImageLoader mImageLoader = ImageLoader.getInstance();

    public GalleryFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The "uri" argument holds a Picture object, not a URI string; a missing bundle or picture
        // makes the calls below throw.
        mPicture = (Picture) bundle.getSerializable("uri");
        View rootView = inflater.inflate(R.layout.gallery_fragment, container, false);
        DisplayImageOptions options = Utils.getDisplayImageOptions();
        TouchImageView galleryImageView = (TouchImageView) rootView.findViewById(R.id.gallery_image);
        // A minimum zoom of 0.5 lets the user shrink the image to half its fitted size.
        galleryImageView.setMinZoom(0.5f);
        // displayImage loads asynchronously and sets the bitmap on the view when it arrives, using
        // the shared display options.
        mImageLoader.displayImage(mPicture.getUrl(), galleryImageView, options);
        return rootView;
    }

}
