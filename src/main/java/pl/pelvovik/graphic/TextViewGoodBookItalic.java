package pl.pelvovik.graphic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the GoodPro Book Italic face from the assets folder.
 */
public class TextViewGoodBookItalic extends TextView {

	public static final String GOOD_BOOK_ITALIC = "font/GoodPro-BookItalic.otf";

	public TextViewGoodBookItalic(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextViewGoodBookItalic(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextViewGoodBookItalic(Context context) {
		super(context);
		init();
	}

	/**
	 * Typeface.NORMAL keeps the Book Italic face's own weight, with no synthetic bold. The face is
	 * read from assets on every construction.
	 */
	public void init() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				GOOD_BOOK_ITALIC);
		setTypeface(tf, Typeface.NORMAL);
	}

}
