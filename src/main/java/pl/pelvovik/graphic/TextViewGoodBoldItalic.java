/*
 * TextView that loads the GoodPro Bold Italic face from app assets in each of its constructors, so
 * every creation path gets that font.
 */
package pl.pelvovik.graphic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewGoodBoldItalic extends TextView {

	/**
	 * Path relative to the assets folder, read again on every construction.
	 */
	public static final String GOOD_BOLD_ITALIC = "font/GoodPro-BoldItalic.otf";

	public TextViewGoodBoldItalic(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextViewGoodBoldItalic(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextViewGoodBoldItalic(Context context) {
		super(context);
		init();
	}

	public void init() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				GOOD_BOLD_ITALIC);
		// The style flag is BOLD, as in TextViewGoodBold; no italic flag is added.
		setTypeface(tf, Typeface.BOLD);
	}

}
