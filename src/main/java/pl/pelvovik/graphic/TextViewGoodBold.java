/*
 * TextView that loads the GoodPro Bold face from app assets in each of its constructors, so XML
 * and code creation give the same font.
 */
package pl.pelvovik.graphic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewGoodBold extends TextView {

	/**
	 * Path relative to the assets folder; a missing file throws at construction.
	 */
	public static final String GOOD_BOLD = "font/GoodPro-Bold.otf";

	public TextViewGoodBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextViewGoodBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextViewGoodBold(Context context) {
		super(context);
		init();
	}

	public void init() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				GOOD_BOLD);
		// The loaded face is applied with the BOLD style flag.
		setTypeface(tf, Typeface.BOLD);
	}

}
