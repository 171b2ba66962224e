/*
 * Supplies the category menu grid. Each position maps to one category through three parallel lists
 * of label, id and icon, which must keep the same length and order. The icon size is fixed once
 * from the screen height, and each cell is inflated once and then reused through a holder in its
 * tag.
 */
package pl.pelvovik.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import pl.pelvovik.activity.MenuActivity;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.view.R;

public class MenuAdapter extends BaseAdapter {
	private Context mContext;
	private int itemSize;
	
	class ViewHolder {
		public TextView label;
		public ImageView image;
	}
	
	/**
	 * Index i in this list, in categories and in categoryImages describes the same category, so
	 * adding a category means adding to all three at the same index.
	 */
	private static List<Integer> categoriesText = Arrays.asList(
			R.string.cat_all,
			R.string.cat_architecture,
			R.string.cat_mural,
			R.string.cat_installations,
			R.string.cat_gallery,
			R.string.cat_workshop,
			R.string.cat_cinema,
			R.string.cat_museum,
			R.string.cat_theatre,
			R.string.cat_shops,
			R.string.cat_restaurant,
			R.string.cat_cafe,
			R.string.cat_club,
			R.string.cat_hotel,
			R.string.cat_park, 
			R.string.cat_sport, 
			R.string.cat_others, 
			R.string.cat_concert,
			R.string.cat_bar);
	
	private static final List<Integer> categories = Arrays.asList(
			CategoryUtil.ALL_ID,
			CategoryUtil.ARCHITECTURE_ID,
			CategoryUtil.MURALS_ID,
			CategoryUtil.INSTALLATIONS_ID,
			CategoryUtil.GALERIES_ID,
			CategoryUtil.WORKSHOPS_ID,
			CategoryUtil.CINEMAS_ID,
			CategoryUtil.MUSEUMS_ID,
			CategoryUtil.THEATRES_ID,
			CategoryUtil.SHOPS_ID,
			CategoryUtil.RESTAURANTS_ID,
			CategoryUtil.CAFES_ID,
			CategoryUtil.CLUBS_ID,
			CategoryUtil.HOTELS_ID,
			CategoryUtil.PARKS_ID,
			CategoryUtil.SPORTS_ID,
			CategoryUtil.OTHERS_ID,
			CategoryUtil.CONCERTS_ID,
			CategoryUtil.BARS_ID);
	
	private static final List<Integer> categoryImages = Arrays.asList(
			R.drawable.ikonka_wszystkie,
			R.drawable.ikonka_architektura,
			R.drawable.ikonka_murale,
			R.drawable.ikonka_instalacje,
			R.drawable.ikonka_galeria,
			R.drawable.ikonka_pracownie,
			R.drawable.ikonki_kina,
			R.drawable.ikonki_muzea,
			R.drawable.ikonki_teatry,
			R.drawable.ikonki_sklepy,
			R.drawable.ikonki_restaurant,
			R.drawable.ikonki_kawiarnie,
			R.drawable.ikonki_kluby,
			R.drawable.ikonki_hotele,
			R.drawable.ikonki_parki,
			R.drawable.ikonki_sport,
			R.drawable.ikonki_inne,
			R.drawable.ikonki_koncerty,
			R.drawable.ikonka_bary02);

	public MenuAdapter(Context context) {
		mContext = context;
		
		// calculate height size of imageview
		Display display = ((MenuActivity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		// Icons are 9% of the display height, truncated: a 1920-pixel display gives 172.8, so 172.
		itemSize = (int)(height*0.09);
	}

	public int getCount() {
		// The count comes from the id list alone, so a shorter label or icon list would fail when
		// a missing position is bound.
		return categories.size();
	}

	public Object getItem(int position) {
		// The item is the category id, while getItemId returns the plain position.
		return categories.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View gridView = convertView;
		ViewHolder holder;

		if (gridView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent and not attached, leaving the grid to add it.
			gridView = inflater.inflate(R.layout.menu_item, null, false);

			holder = new ViewHolder();
			holder.label = (TextView) gridView.findViewById(R.id.menu_item_label);
			holder.image = (ImageView) gridView.findViewById(R.id.menu_item_img);
			ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
			// The image is made square at itemSize only on inflation, and recycled cells already
			// carry that size.
			lp.height = itemSize;
			lp.width = itemSize;
			holder.image.setLayoutParams(lp);
			gridView.setTag(holder);
		} else {
			holder = (ViewHolder) gridView.getTag();
		}
		
		// Label and icon are both looked up by position, so a recycled cell is fully rebound for
		// its new category.
		holder.label.setText(mContext.getText(categoriesText.get(position)));
		holder.image.setImageResource(categoryImages.get(position));

		return gridView;
	}
}
