/*
 * Drives the account screens through Robolectric against the replacement API server from TestApi,
 * one scenario per test: sign-in, registration, the social sign-in, the tutorial, the profile hub,
 * log-out, language, the geolocation switch and the personal-data form. The helpers chain:
 * clickOnMain or openProfile start a screen, next takes the intent it fired and checks its target
 * class, and start builds the following screen from that intent. Results are read back from the
 * server's user records, the TOKEN and PREFERENCE preference files, and the DaoSession from
 * TestApi.db. setUp resets the server before every test, so no account change carries over.
 */
package pl.pelvovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.pelvovik.activity.CityNewsActivity;
import pl.pelvovik.activity.FavouriteActivity;
import pl.pelvovik.activity.LoginActivity;
import pl.pelvovik.activity.MainActivity;
import pl.pelvovik.activity.MenuActivity;
import pl.pelvovik.activity.MyData;
import pl.pelvovik.activity.MyPlaceActivity;
import pl.pelvovik.activity.OptionsActivity;
import pl.pelvovik.activity.ProfileActivity;
import pl.pelvovik.activity.RegisterActivity;
import pl.pelvovik.activity.SearchActivity;
import pl.pelvovik.activity.TutorialActivity;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/** The account jobs, each from its own screen against the API replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * The application context, used to open the preference files the screens write.
	 */
	private Context mApp;

	@Before
	public void setUp() throws Exception {
		// Resetting first restores the seeded accounts, so a password or name changed by one test
		// never reaches the next.
		TestApi.server().reset();
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * Private-mode preferences by file name; the tests read TOKEN for the session token and
	 * PREFERENCE for user_id, run and languages.
	 */
	private SharedPreferences prefs(String name) {
		return mApp.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Runs create, start and resume through setup so the views exist and take clicks.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen the activity started next, checked to be of the given class. */
	private static Intent next(Activity from, Class<?> expected) {
		// getNextStartedActivity consumes the intent, so each started screen can be checked once;
		// the waits elsewhere use peekNextStartedActivity so the intent is still there for this
		// call.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Returns null when no alert has been shown or it has no message view, so a wait on
	 * equals(dialogText()) keeps polling until the expected text appears.
	 */
	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Always a fresh MainActivity, so the click's intent is the only one on its shadow.
	 */
	private MainActivity clickOnMain(int button) {
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(button).performClick();
		return main;
	}

	/**
	 * The repeat field is typed as given, so mismatched passwords can be tested; the OK press
	 * comes after all four fields are set.
	 */
	private static void fillRegister(RegisterActivity a, String name, String mail, String password, String repeat) {
		type(a, R.id.name_register, name);
		type(a, R.id.email_register, mail);
		type(a, R.id.password_register, password);
		type(a, R.id.password_repeat_register, repeat);
		a.findViewById(R.id.ok_register).performClick();
	}

	/**
	 * The tests rely on empty strings leaving a field unchanged: empty password fields change only
	 * name and mail, empty name and mail change only the password.
	 */
	private static void fillMyData(MyData a, String name, String mail, String old, String password, String repeat) {
		type(a, R.id.name_my_data, name);
		type(a, R.id.email_my_data, mail);
		type(a, R.id.old_password_my_data, old);
		type(a, R.id.password_my_data, password);
		type(a, R.id.password_repeat_my_data, repeat);
		a.findViewById(R.id.update_my_data).performClick();
	}

	/** MenuActivity's user button opens the profile. */
	private ProfileActivity openProfile() {
		MenuActivity menu = start(MenuActivity.class, null);
		menu.findViewById(R.id.user_btn).performClick();
		return start(ProfileActivity.class, next(menu, ProfileActivity.class));
	}

	private MyData openMyData() {
		// Reaches MyData through the menu and profile, so each screen's button is checked on the
		// way.
		ProfileActivity profile = openProfile();
		profile.findViewById(R.id.profile_data).performClick();
		return start(MyData.class, next(profile, MyData.class));
	}

	/** MainActivity "login" opens LoginActivity; the name and password are typed and sent. */
	private LoginActivity login(String name, String password) {
		// Starts LoginActivity from the intent the welcome screen's login button fired, which also
		// checks that button's target.
		LoginActivity login = start(LoginActivity.class, next(clickOnMain(R.id.login), LoginActivity.class));
		type(login, R.id.name_login, name);
		type(login, R.id.password_login, password);
		login.findViewById(R.id.ok_login).performClick();
		return login;
	}

	/** Logs in through the screens and waits until the downloads of Utils.update have landed. */
	private DaoSession signIn(String name, String password) throws Exception {
		// The login request runs in the background, so the test first waits until the menu intent
		// is queued, then for tag, city and news rows, since the downloads go on after the menu
		// starts; without the second wait the tables could still be empty.
		final LoginActivity login = login(name, password);
		TestApi.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		next(login, MenuActivity.class);
		final DaoSession db = TestApi.db();
		TestApi.waitFor(() -> db.getTagDao().count() > 0 && db.getCityDao().count() > 0 && db.getNewsDao().count() > 0);
		return db;
	}

	@Test
	public void logInDownloadsTheUsersDataAndOpensTheMenu() throws Exception {
		DaoSession db = signIn("anna", "tajne456");
		assertNotNull(prefs("TOKEN").getString("TOKEN", null));
		// The stored user_id is the server id of the seeded account, the same key the user row is
		// loaded by below.
		assertEquals(2L, prefs("PREFERENCE").getLong("user_id", -1));
		// The point count is compared with the server's own list rather than a fixed number, so it
		// follows the seed.
		assertEquals(TestApi.server().getPoints().size(), db.getPointDao().count());
		assertEquals(6, db.getTagDao().count());
		assertEquals(3, db.getCityDao().count());
		assertEquals(4, db.getNewsDao().count());
		assertEquals("anna@example.com", db.getUserDao().load(2L).getEmail());
		// The device is registered for the signed-in user.
		TestApi.waitFor(() -> TestApi.server().getUser("anna").has("System"));
		assertEquals(ApiConnect.DEVICE_ID, TestApi.server().getUser("anna").get("DeviceId").getAsString());
		assertEquals("Android", TestApi.server().getUser("anna").get("System").getAsString());
	}

	@Test
	public void registerCreatesTheAccountAndOpensTheMenu() throws Exception {
		final RegisterActivity register = start(RegisterActivity.class, next(clickOnMain(R.id.register), RegisterActivity.class));
		fillRegister(register, "ola", "ola@example.com", "haslo1234", "haslo1234");
		TestApi.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
		next(register, MenuActivity.class);
		// The toast is read as soon as the menu intent appears, so it must be shown no later than
		// the menu is started.
		assertEquals(register.getString(R.string.register_ok), ShadowToast.getTextOfLatestToast());
		JsonObject user = TestApi.server().getUser("ola");
		assertEquals("ola@example.com", user.get("Email").getAsString());
		assertEquals("haslo1234", user.get("Password").getAsString());
		assertNotNull(prefs("TOKEN").getString("TOKEN", null));
		// user_id is written after the menu starts, so it is polled against the id the server gave
		// the new account instead of asserted at once.
		TestApi.waitFor(() -> prefs("PREFERENCE").getLong("user_id", -1) == user.get("Id").getAsLong());
	}

	@Test
	public void facebookSignInEnsuresTheUserAndOpensTheTutorial() throws Exception {
		// The account is set before the welcome screen starts; the finally block clears it and the
		// active session so later tests see no signed-in account.
		Session.setAccount("777", "Ola", "Nowak", "ola@example.com");
		try {
			final MainActivity main = clickOnMain(R.id.facebook_register);
			TestApi.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			next(main, TutorialActivity.class);
			// The server keys this account by its e-mail and stores first and last name joined by
			// a space and the id with an fb- prefix, so 777 becomes fb-777.
			JsonObject user = TestApi.server().getUser("ola@example.com");
			assertEquals("Ola Nowak", user.get("DisplayName").getAsString());
			assertEquals("fb-777", user.get("FacebookId").getAsString());
			assertNotNull(prefs("TOKEN").getString("TOKEN", null));
			TestApi.waitFor(() -> prefs("PREFERENCE").getLong("user_id", -1) == user.get("Id").getAsLong());
		} finally {
			Session.setAccount(null, null, null, null);
			Session.setActiveSession(null);
		}
	}

	@Test
	public void tutorialStepsAndExitLeadToTheMenuWithTheTagsStored() throws Exception {
		TutorialActivity tutorial = start(TutorialActivity.class, null);
		final DaoSession db = TestApi.db();
		// The tags arrive after the tutorial starts without any sign-in; all six must be stored
		// before the steps are taken.
		TestApi.waitFor(() -> db.getTagDao().count() == 6);
		tutorial.findViewById(R.id.begin_tutorial).performClick();
		// Begin, then three Next presses: before each press nothing has started, and only the
		// third leads to the menu.
		for (int step = 1; step <= 3; step++) {
			assertNull(shadowOf(tutorial).getNextStartedActivity());
			tutorial.findViewById(R.id.tutorial_next_button).performClick();
		}
		next(tutorial, MenuActivity.class);
		// A fresh tutorial checks the other way out: Exit goes to the menu without the steps.
		tutorial = start(TutorialActivity.class, null);
		tutorial.findViewById(R.id.exit).performClick();
		next(tutorial, MenuActivity.class);
	}

	@Test
	public void profileHubShowsTheCountsAndOpensItsScreens() throws Exception {
		DaoSession db = signIn("anna", "tajne456");
		// Point 3 made favourite and news 1 made read set up the counts: four news minus one read
		// shows [3], one favourite shows [1].
		Point point = db.getPointDao().queryBuilder().where(PointDao.Properties.Id.eq(3)).unique();
		point.setFavourite(1);
		db.getPointDao().update(point);
		News news = db.getNewsDao().load(1L);
		news.setRead(true);
		db.getNewsDao().update(news);
		ProfileActivity profile = openProfile();
		assertEquals(profile.getString(R.string.news) + " [3]", text(profile, R.id.news));
		assertEquals(profile.getString(R.string.favourite) + " [1]", text(profile, R.id.favourite));
		// The two arrays pair by index, so a button added to one needs its screen at the same
		// place in the other; next consumes each click's intent before the following click.
		int[] buttons = {R.id.news, R.id.favourite, R.id.my_places, R.id.search_place_route, R.id.geolocalization_notification,
				R.id.profile_data, R.id.tutorial};
		Class<?>[] screens = {CityNewsActivity.class, FavouriteActivity.class, MyPlaceActivity.class, SearchActivity.class,
				OptionsActivity.class, MyData.class, TutorialActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			profile.findViewById(buttons[i]).performClick();
			next(profile, screens[i]);
		}
	}

	@Test
	public void logOutShowsTheWelcomeAgain() throws Exception {
		signIn("anna", "tajne456");
		ProfileActivity profile = openProfile();
		profile.findViewById(R.id.log_out).performClick();
		// Logging out sets run back to true and user_id to -1; reading with default 0 shows the -1
		// was really written.
		assertTrue(prefs("PREFERENCE").getBoolean("run", false));
		assertEquals(-1L, prefs("PREFERENCE").getLong("user_id", 0));
		MainActivity main = start(MainActivity.class, next(profile, MainActivity.class));
		assertTrue(main.findViewById(R.id.login).isShown());
		// Only create is run: a menu with no signed-in user already starts the welcome screen and
		// finishes itself there.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).create().get();
		next(menu, MainActivity.class);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void changingTheLanguageToEnglishReachesServerAndScreen() throws Exception {
		DaoSession db = signIn("anna", "tajne456");
		ProfileActivity profile = openProfile();
		profile.findViewById(R.id.language).performClick();
		// Position 1 of the dialog's list is the choice the server stores as LanguageId 2 and the
		// device as the code en.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.category_list);
		shadowOf(list).performItemClick(1);
		TestApi.waitFor(() -> TestApi.server().getUser("anna").get("LanguageId").getAsLong() == 2);
		assertEquals("en", prefs("PREFERENCE").getString("languages", null));
		// clear drops cached entities so the load below reads the row the language change wrote.
		db.clear();
		assertEquals(Long.valueOf(2), db.getUserDao().load(2L).getLanguageId());
		// Expected labels come from an English-locale context rather than literals; news shows [4]
		// because no news was marked read in this test.
		Configuration english = new Configuration(profile.getResources().getConfiguration());
		english.setLocale(Locale.ENGLISH);
		Context en = mApp.createConfigurationContext(english);
		assertEquals(en.getString(R.string.language), text(profile, R.id.language));
		assertEquals(en.getString(R.string.news) + " [4]", text(profile, R.id.news));
	}

	@Test
	public void geolocationToggleIsStoredAndReadBack() {
		// Geolocation starts enabled while the toggle is unchecked, so checked means switched off:
		// one click disables it and a new screen reads it back as checked.
		assertTrue(Utils.isGeoLocalizationEnabled(mApp));
		OptionsActivity options = start(OptionsActivity.class, null);
		ToggleButton toggle = (ToggleButton) options.findViewById(R.id.geolocalization);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertFalse(Utils.isGeoLocalizationEnabled(mApp));
		options = start(OptionsActivity.class, null);
		assertTrue(((ToggleButton) options.findViewById(R.id.geolocalization)).isChecked());
	}

	@Test
	public void myDataChangesNameMailAndPassword() throws Exception {
		DaoSession db = signIn("anna", "tajne456");
		MyData myData = openMyData();
		// The form is filled in from the stored user.
		assertEquals("anna@example.com", text(myData, R.id.email_my_data));
		// Empty new-password fields change only name and mail; the old password is still given.
		fillMyData(myData, "Anna K.", "anna.k@example.com", "tajne456", "", "");
		TestApi.waitFor(() -> myData.getString(R.string.user_update_ok).equals(dialogText()));
		JsonObject user = TestApi.server().getUser("anna");
		assertEquals("anna.k@example.com", user.get("Email").getAsString());
		assertEquals("Anna K.", user.get("DisplayName").getAsString());
		// clear makes the loads read the rows the update wrote rather than cached entities.
		db.clear();
		assertEquals("anna.k@example.com", db.getUserDao().load(2L).getEmail());
		assertEquals("Anna K.", db.getUserDao().load(2L).getDisplayName());

		// Empty name and mail keep them and change only the password.
		fillMyData(myData, "", "", "tajne456", "nowehaslo9", "nowehaslo9");
		TestApi.waitFor(() -> "nowehaslo9".equals(TestApi.server().getUser("anna").get("Password").getAsString()));
		// Clearing the token makes the second login prove the new password; the wait ends only
		// when a token is stored again.
		prefs("TOKEN").edit().clear().commit();
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.name_login, "anna");
		type(login, R.id.password_login, "nowehaslo9");
		login.findViewById(R.id.ok_login).performClick();
		TestApi.waitFor(() -> prefs("TOKEN").getString("TOKEN", null) != null);
	}

	@Test
	public void logInRefusesAWrongPasswordAndAnEmptyField() throws Exception {
		// An empty password is caught on the device, so its dialog is read at once; the wrong
		// password needs the server round trip and is waited for.
		LoginActivity login = login("anna", "");
		assertEquals(login.getString(R.string.complete_all_data), dialogText());
		type(login, R.id.password_login, "zlehaslo");
		login.findViewById(R.id.ok_login).performClick();
		TestApi.waitFor(() -> login.getString(R.string.wrong_login_password).equals(dialogText()));
		assertNull(prefs("TOKEN").getString("TOKEN", null));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerRefusesATakenNameAndBadFields() throws Exception {
		RegisterActivity register = start(RegisterActivity.class, null);
		// These three cases are refused on the device and show their dialog at once: an address
		// without a domain, a six-character password and repeats that differ.
		fillRegister(register, "ola", "ola@", "haslo1234", "haslo1234");
		assertEquals(register.getString(R.string.error_email_address), dialogText());
		fillRegister(register, "ola", "ola@example.com", "krotk1", "krotk1");
		assertEquals(register.getString(R.string.error_password_length), dialogText());
		fillRegister(register, "ola", "ola@example.com", "haslo1234", "haslo4321");
		assertEquals(register.getString(R.string.error_password), dialogText());
		fillRegister(register, "   ", "ola@example.com", "haslo1234", "haslo1234"); // the server wants a name
		TestApi.waitFor(() -> register.getString(R.string.error_sending_info).equals(dialogText()));
		// After the server refuses, no progress dialog may still be showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertNull(TestApi.server().getUser("ola"));
		// A new e-mail with a taken user name is refused by the server, and nothing is created
		// under that e-mail.
		fillRegister(register, "jan", "nowy.jan@example.com", "haslo1234", "haslo1234");
		TestApi.waitFor(() -> register.getString(R.string.error_username_exist).equals(dialogText()));
		assertNull(TestApi.server().getUser("nowy.jan@example.com"));
		assertNull(prefs("TOKEN").getString("TOKEN", null));
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void myDataRefusesAWrongOldPasswordAndBadFields() throws Exception {
		signIn("anna", "tajne456");
		MyData myData = openMyData();
		// Each row holds new mail, old password, new password, repeat and the expected message;
		// all are refused on the device, so each dialog is read without waiting. Reusing the old
		// password as the new one gives error_old_password, and a new password without the old one
		// gives error_old_password_empty.
		Object[][] cases = {
				{"anna@", "tajne456", "", "", R.string.error_email_address},
				{"", "tajne456", "krotk1", "krotk1", R.string.error_password_length},
				{"", "tajne456", "nowehaslo9", "nowehaslo8", R.string.error_password},
				{"", "tajne456", "tajne456", "tajne456", R.string.error_old_password},
				{"", "", "nowehaslo9", "nowehaslo9", R.string.error_old_password_empty}};
		for (Object[] c : cases) {
			fillMyData(myData, "", (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
			assertEquals(myData.getString((Integer) c[4]), dialogText());
		}
		// A wrong old password passes the device checks and is refused by the server; the record
		// keeps both its password and its display name, so a refused update changes neither field.
		fillMyData(myData, "Anna K.", "", "zlehaslo", "nowehaslo9", "nowehaslo9");
		TestApi.waitFor(() -> myData.getString(R.string.error_bad_password).equals(dialogText()));
		JsonObject user = TestApi.server().getUser("anna");
		assertEquals("tajne456", user.get("Password").getAsString());
		assertEquals("Anna Nowak", user.get("DisplayName").getAsString());
	}
}
