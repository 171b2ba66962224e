/*
 * Shows the name of the City passed as the "city" extra, with buttons to go back or open
 * ProfileActivity. Opening the profile brings an existing ProfileActivity forward through
 * REORDER_TO_FRONT and closes this screen, so it is not left in the back stack.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import pl.pelvovik.database.City;
import pl.pelvovik.view.R;

public class BuySubscriptionActivity extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_subscription_activity);

        ImageButton backBtn = (ImageButton) findViewById(R.id.back_buy_subscription);
        ImageButton profileBtn = (ImageButton) findViewById(R.id.profile_buy_subscription);
        TextView cityTextView = (TextView) findViewById(R.id.city_name);

        profileBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        City city = (City)getIntent().getSerializableExtra("city");
        cityTextView.setText(city.getName());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_buy_subscription:
                this.onBackPressed();
                break;
            case R.id.profile_buy_subscription:
                Intent intent = new Intent(this, ProfileActivity.class);
                // Reuses a ProfileActivity already in the task instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                break;
            default: break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
