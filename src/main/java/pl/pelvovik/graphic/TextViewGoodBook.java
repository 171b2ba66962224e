package pl.pelvovik.graphic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the GoodPro Book face. Its path constant is also used by EditTextGoodBook.
 */
public class TextViewGoodBook extends TextView {

	public static final String GOOD_BOOK = "font/GoodPro-Book.otf";

	public TextViewGoodBook(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextViewGoodBook(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextViewGoodBook(Context context) {
		super(context);
		init();
	}

	/**
	 * Typeface.NORMAL keeps the Book face's own weight, with no synthetic bold. A missing asset
	 * file throws at construction.
	 */
	public void init() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				GOOD_BOOK);
		setTypeface(tf, Typeface.NORMAL);
	}

}
