/*
 * Shows the options screen, where a single toggle controls the "geolocalization" flag in the
 * private preferences file of the same name. The flag defaults to true when unset. The toggle
 * shows the inverse of the flag, and each change is written back immediately. onResume registers
 * with NetworkService and checks the network.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.view.R;

public class OptionsActivity extends Activity implements View.OnClickListener {

    /**
     * Obtained once in onCreate and reused by the toggle listener for every change.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	Tracker tracker = ((CityAnalitycsApp) getApplication()).getTracker();
	tracker.setScreenName("Options_Activity");
	tracker.send(new HitBuilders.ScreenViewBuilder().build());

	setContentView(R.layout.options_activity);

	SharedPreferences sp = getSharedPreferences("geolocalization", MODE_PRIVATE);
	editor = sp.edit();

	// A missing key counts as enabled, so a fresh install shows the toggle unchecked.
	Boolean geolocalization = sp.getBoolean("geolocalization", true);

	ImageButton backImageButton = (ImageButton) findViewById(R.id.back_options);
	backImageButton.setOnClickListener(this);

	TextView titleTextView = (TextView) findViewById(R.id.options_title);
	String title = titleTextView.getText().toString();
	titleTextView.setText(title.toUpperCase());
	titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

	// the toggle is checked when geolocalization is off
	ToggleButton geolocalizationToggleButton = (ToggleButton) findViewById(R.id.geolocalization);
	if (geolocalization)
	    geolocalizationToggleButton.setChecked(false);
	else
	    geolocalizationToggleButton.setChecked(true);



	geolocalizationToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {

		// commit writes synchronously, so the value is stored before the screen closes. Example:
		// checking the toggle stores false.
		editor.putBoolean("geolocalization", !isChecked);
		editor.commit();
	    }
	});
    }

    @Override
    public void onClick(View view) {

	switch (view.getId()) {

	case R.id.back_options:
	    finish();
	    break;
	}
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		NetworkService.setActivity(this);
		NetworkService.checkNetwork(this);
	}
}
