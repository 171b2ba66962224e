/*
 * Lists cities and marks each row with one of two icons, depending on whether any subscription in
 * the supplied list contains that city's id. Rows reuse a ViewHolder kept in the view's tag. The
 * subscription list is held by reference and scanned again on every bind.
 */
package pl.pelvovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.pelvovik.database.City;
import pl.pelvovik.database.Subscription;
import pl.pelvovik.database.SubscriptionCity;
import pl.pelvovik.view.R;

public class SubscriptionAdapter extends ArrayAdapter<City> {

	private Activity mActivity;
	private int mLayout;
	/**
	 * This list is read on each getView, so changes made to it appear on the next redraw.
	 */
	private List<Subscription> mSubscriptionList;

	public SubscriptionAdapter(Activity context, int resource,
			List<City> objects, List<Subscription> subscriptionList) {
		super(context, resource, objects);
		this.mActivity = context;
		this.mLayout = resource;
		this.mSubscriptionList = subscriptionList;
	}

	public void selectItem(int i) {
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		City city = getItem(position);

		if (rowView == null) {
			LayoutInflater layoutInflater = mActivity.getLayoutInflater();
			rowView = layoutInflater.inflate(mLayout, null, true);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mNameCity = (TextView) rowView.findViewById(R.id.city_name);
			viewHolder.mBuyImageView = (ImageView) rowView
					.findViewById(R.id.buy_subscription_row);

			// Caching the holder on the row lets recycled rows skip the view lookups.
			rowView.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) rowView.getTag();

		// the city counts as bought if any subscription covers it
		boolean subscribed = false;
		// Every subscription's cities are checked. For example, subscriptions covering city ids 3
		// and 7 make the row for city 7 show the accepted icon and the row for city 5 the buy
		// icon. The work grows with subscriptions times cities for each row drawn.
		for (Subscription subscription : mSubscriptionList) {
			for (SubscriptionCity subscriptionCity : subscription
					.getSubscriptionCity()) {
				if (city.getId().equals(subscriptionCity.getCityId())) {
					subscribed = true;
				}
			}
		}
		if (subscribed) {
			viewHolder.mBuyImageView.setImageResource(R.drawable.akcept_01);
		} else {
			viewHolder.mBuyImageView.setImageResource(R.drawable.kup_01);
		}
		viewHolder.mNameCity.setText(city.getName());

		return rowView;
	}

	class ViewHolder {
		public TextView mNameCity;
		public ImageView mBuyImageView;
	}
}
