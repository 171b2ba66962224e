package pl.pelvovik.graphic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the GoodPro Light face from the assets folder.
 */
public class TextViewGoodLight extends TextView {

	public static final String GOOD_LIGHT = "font/GoodPro-Light.otf";

	public TextViewGoodLight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextViewGoodLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextViewGoodLight(Context context) {
		super(context);
		init();
	}

	/**
	 * Typeface.NORMAL keeps the Light face's own weight, with no synthetic bold. A missing asset
	 * file throws when the view is constructed.
	 */
	public void init() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				GOOD_LIGHT);
		setTypeface(tf, Typeface.NORMAL);
	}

}
