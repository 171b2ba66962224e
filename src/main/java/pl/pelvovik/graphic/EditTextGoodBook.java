package pl.pelvovik.graphic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText drawn in the GoodPro Book face, reusing the asset path constant from TextViewGoodBook.
 */
public class EditTextGoodBook extends EditText {

	public EditTextGoodBook(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EditTextGoodBook(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextGoodBook(Context context) {
		super(context);
		init();
	}

	/**
	 * Typeface.NORMAL keeps the Book face's own weight, with no synthetic bold. The face is read
	 * from assets on every construction.
	 */
	public void init(){
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), TextViewGoodBook.GOOD_BOOK);
		setTypeface(tf, Typeface.NORMAL);
	}

}
