/*
 * Builds, per category id, the lookup data the UI draws from: a colour, an icon, normal and
 * focused button drawables for the user and map screens, a label string resource, and an ordered
 * list of id and label pairs. The constructor fills every table from the same 19 int ids, and each
 * getter hands back its table. A caller can take one id, such as CAFES_ID (17), and read the
 * matching colour, icon, buttons and text from each table. Adding a category means adding its id
 * to every table and to the list, or lookups for it come back empty.
 */
package pl.pelvovik.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import pl.pelvovik.models.CategoriesDetails;
import pl.pelvovik.view.R;

public class CategoryUtil {

  /**
   * Category ids used as keys in every table below. They run from 6 to 24 with 13 skipped. A
   * lookup with an id that was never put, such as 13, gets 0 from SparseIntArray.get, which is
   * neither a drawable nor a visible colour.
   */
  public static final int ARCHITECTURE_ID = 6;
  public static final int MURALS_ID = 7;
  public static final int INSTALLATIONS_ID = 8;
  public static final int GALERIES_ID = 9;
  public static final int WORKSHOPS_ID = 10;
  public static final int CINEMAS_ID = 11;
  public static final int MUSEUMS_ID = 12;
  public static final int THEATRES_ID = 14;
  public static final int SHOPS_ID = 15;
  public static final int RESTAURANTS_ID = 16;
  public static final int CAFES_ID = 17;
  public static final int CLUBS_ID = 18;
  public static final int HOTELS_ID = 19;
  public static final int PARKS_ID = 20;
  public static final int SPORTS_ID = 21;
  public static final int OTHERS_ID = 22;
  public static final int CONCERTS_ID = 23;
  public static final int BARS_ID = 24;
  /**
   * The catch-all id sits below the others at 5. Every table holds an entry for it, so it can be
   * looked up like any real category.
   */
  public static final int ALL_ID = 5;

  /**
   * Upper-case display texts. The ones holding "\n" render over two lines wherever they are drawn
   * as a single string, for example INSTALLATIONS_TEXT and HOTELS_TEXT.
   */
  public static final String ARCHITECTURE_TEXT = "ARCHITEKTURA";
  public static final String MURALS_TEXT = "MURALE";
  public static final String INSTALLATIONS_TEXT = "INSTALACJE\nARTYSTYCZNE";
  public static final String GALERIES_TEXT = "GALERIE";
  public static final String WORKSHOPS_TEXT = "AUTORSKIE\nPRACOWNIE";
  public static final String CINEMAS_TEXT = "KINA";
  public static final String MUSEUMS_TEXT = "MUZEA";
  public static final String THEATRES_TEXT = "TEATRY";
  public static final String SHOPS_TEXT = "SKLEPY";
  public static final String RESTAURANTS_TEXT = "RESTAURACJE";
  public static final String CAFES_TEXT = "KAWIARNIE";
  public static final String CLUBS_TEXT = "KLUBY";
  public static final String HOTELS_TEXT = "HOSTELE/\nHOTELE";
  public static final String PARKS_TEXT = "PARKI";
  public static final String SPORTS_TEXT = "SPORT";
  public static final String OTHERS_TEXT = "INNE";
  public static final String CONCERTS_TEXT = "KONCERTY";
  public static final String BARS_TEXT = "BARY";
  public static final String ALL_TEXT = "WSZYSTKIE";


  private static CategoryUtil instance = null;

  /**
   * Ordered pairs of category id and localized label. The order of the add calls in the
   * constructor is the order callers see, with the catch-all entry last.
   */
  private final List<CategoriesDetails> categoriesDetailsList = new ArrayList<CategoriesDetails>();
  /**
   * Maps a category id to an ARGB colour int from Color.rgb, for example CAFES_ID (17) to rgb(141,
   * 79, 39). An id with no entry returns 0.
   */
  private final SparseIntArray colors;
  /**
   * Maps a category id to the drawable resource id of its small icon.
   */
  private final SparseIntArray icons;
  /**
   * Maps a category id to the drawable of its button on the user screen in its normal state.
   */
  private final SparseIntArray userButtons;
  /**
   * Same keys as userButtons, but holds the focused drawable of each button. The resource names
   * carry a 02 suffix.
   */
  private final SparseIntArray focusedUserButtons;
  /**
   * Maps a category id to the drawable of its map-screen button in its normal state.
   */
  private final SparseIntArray mapButtons;
  /**
   * Focused counterpart of mapButtons, keyed the same way.
   */
  private final SparseIntArray focusedMapButtons;
  /**
   * Maps a category id to a string resource id rather than to text. A caller still has to resolve
   * it through a Context, unlike the labels in categoriesDetailsList.
   */
  private final SparseIntArray categoriesText;


  /**
   * Builds a fresh CategoryUtil on every call. Each call redoes all table setup and rereads every
   * label through c.getString. Two calls therefore give two independent objects, and a change to
   * one table does not show in the other.
   */
  public static CategoryUtil getInstance(Context c) {
    return new CategoryUtil(c);
  }

  /**
   * Fills all eight structures with the same 19 ids. Only the list uses c, to resolve labels right
   * away, so those labels follow the locale c has at construction time.
   */
  private CategoryUtil(Context c) {
    // Colour table first. Entries can go in any order, because SparseIntArray keeps its keys
    // sorted.
    colors = new SparseIntArray();

    colors.put(ARCHITECTURE_ID, Color.rgb(149, 38, 89));
    colors.put(MURALS_ID, Color.rgb(183, 149, 97));
    colors.put(INSTALLATIONS_ID, Color.rgb(43, 94, 60));
    colors.put(GALERIES_ID, Color.rgb(56, 149, 170));
    colors.put(WORKSHOPS_ID, Color.rgb(229, 173, 37));
    colors.put(CINEMAS_ID, Color.rgb(193, 55, 50));
    colors.put(MUSEUMS_ID, Color.rgb(227, 120, 37));
    colors.put(THEATRES_ID, Color.rgb(142, 94, 150));
    colors.put(SHOPS_ID, Color.rgb(57, 106, 140));
    colors.put(RESTAURANTS_ID, Color.rgb(65, 167, 160));
    colors.put(CAFES_ID, Color.rgb(141, 79, 39));
    colors.put(CLUBS_ID, Color.rgb(59, 35, 96));
    colors.put(HOTELS_ID, Color.rgb(173, 64, 40));
    colors.put(PARKS_ID, Color.rgb(109, 124, 43));
    colors.put(SPORTS_ID, Color.rgb(134, 35, 31));
    colors.put(OTHERS_ID, Color.rgb(42, 108, 102));
    colors.put(CONCERTS_ID, Color.rgb(168, 35, 48));
    colors.put(BARS_ID, Color.rgb(186, 87, 110));
    colors.put(ALL_ID, Color.rgb(240, 215, 30));

    // Icon drawables, one per id, keyed like colors.
    icons = new SparseIntArray();

		icons.put(ARCHITECTURE_ID, R.drawable.ikonka_architektura);
		icons.put(MURALS_ID, R.drawable.ikonka_murale);
		icons.put(INSTALLATIONS_ID, R.drawable.ikonka_instalacje);
		icons.put(GALERIES_ID, R.drawable.ikonka_galeria);
		icons.put(WORKSHOPS_ID, R.drawable.ikonka_pracownie);
		icons.put(CINEMAS_ID, R.drawable.ikonki_kina);
		icons.put(MUSEUMS_ID, R.drawable.ikonki_muzea);
		icons.put(THEATRES_ID, R.drawable.ikonki_teatry);
		icons.put(SHOPS_ID, R.drawable.ikonki_sklepy);
		icons.put(RESTAURANTS_ID, R.drawable.ikonki_restaurant);
		icons.put(CAFES_ID, R.drawable.ikonki_kawiarnie);
		icons.put(CLUBS_ID, R.drawable.ikonki_kluby);
		icons.put(HOTELS_ID, R.drawable.ikonki_hotele);
		icons.put(PARKS_ID, R.drawable.ikonki_parki);
		icons.put(SPORTS_ID, R.drawable.ikonki_sport);
		icons.put(OTHERS_ID, R.drawable.ikonki_inne);
		icons.put(CONCERTS_ID, R.drawable.ikonki_koncerty);
		icons.put(BARS_ID, R.drawable.ikonka_bary);
		icons.put(ALL_ID, R.drawable.ikonka_wszystkie);

		// Normal-state user buttons.
		userButtons = new SparseIntArray();

    userButtons.put(ARCHITECTURE_ID, R.drawable.profil_architektura);
    userButtons.put(MURALS_ID, R.drawable.profil_murale);
    userButtons.put(INSTALLATIONS_ID, R.drawable.profil_instalacje);
    userButtons.put(GALERIES_ID, R.drawable.profil_galerie);
    userButtons.put(WORKSHOPS_ID, R.drawable.profil_pracownie);
    userButtons.put(CINEMAS_ID, R.drawable.profil_kina);
    userButtons.put(MUSEUMS_ID, R.drawable.profil_muzea);
    userButtons.put(THEATRES_ID, R.drawable.profil_teatry);
    userButtons.put(SHOPS_ID, R.drawable.profil_sklepy);
    userButtons.put(RESTAURANTS_ID, R.drawable.profil_restauracje);
    userButtons.put(CAFES_ID, R.drawable.profil_kawiarnie);
    userButtons.put(CLUBS_ID, R.drawable.profil_kluby);
    userButtons.put(HOTELS_ID, R.drawable.profil_hotele);
    userButtons.put(PARKS_ID, R.drawable.profil_parki);
    userButtons.put(SPORTS_ID, R.drawable.profil_sport);
    userButtons.put(OTHERS_ID, R.drawable.profil_inne);
    userButtons.put(CONCERTS_ID, R.drawable.profil_koncerty);
    userButtons.put(BARS_ID, R.drawable.profil_bary);
    userButtons.put(ALL_ID, R.drawable.profil_wszystkie);

    // Focused user buttons. Each id must map here to the 02 variant of the drawable it has in
    // userButtons, so that normal and focused states stay paired.
    focusedUserButtons = new SparseIntArray();

    focusedUserButtons.put(ARCHITECTURE_ID, R.drawable.profil_architektura02);
    focusedUserButtons.put(MURALS_ID, R.drawable.profil_murale02);
    focusedUserButtons.put(INSTALLATIONS_ID, R.drawable.profil_instalacje02);
    focusedUserButtons.put(GALERIES_ID, R.drawable.profil_galerie02);
    focusedUserButtons.put(WORKSHOPS_ID, R.drawable.profil_pracownie02);
    focusedUserButtons.put(CINEMAS_ID, R.drawable.profil_kina02);
    focusedUserButtons.put(MUSEUMS_ID, R.drawable.profil_muzea02);
    focusedUserButtons.put(THEATRES_ID, R.drawable.profil_teatry02);
    focusedUserButtons.put(SHOPS_ID, R.drawable.profil_sklepy02);
    focusedUserButtons.put(RESTAURANTS_ID, R.drawable.profil_restauracje02);
    focusedUserButtons.put(CAFES_ID, R.drawable.profil_kawiarnie02);
    focusedUserButtons.put(CLUBS_ID, R.drawable.profil_kluby02);
    focusedUserButtons.put(HOTELS_ID, R.drawable.profil_hotele02);
    focusedUserButtons.put(PARKS_ID, R.drawable.profil_parki02);
    focusedUserButtons.put(SPORTS_ID, R.drawable.profil_sport02);
    focusedUserButtons.put(OTHERS_ID, R.drawable.profil_inne02);
    focusedUserButtons.put(CONCERTS_ID, R.drawable.profil_koncerty02);
    focusedUserButtons.put(BARS_ID, R.drawable.profil_bary02);
    focusedUserButtons.put(ALL_ID, R.drawable.profil_wszystkie02);

		// Normal-state map buttons.
		mapButtons = new SparseIntArray();

		mapButtons.put(ARCHITECTURE_ID, R.drawable.mapa_architektura);
		mapButtons.put(MURALS_ID, R.drawable.mapa_murale);
		mapButtons.put(INSTALLATIONS_ID, R.drawable.mapa_instalacje);
		mapButtons.put(GALERIES_ID, R.drawable.mapa_galerie);
		mapButtons.put(WORKSHOPS_ID, R.drawable.mapa_pracownie);
		mapButtons.put(CINEMAS_ID, R.drawable.mapa_kina);
		mapButtons.put(MUSEUMS_ID, R.drawable.mapa_muzea);
		mapButtons.put(THEATRES_ID, R.drawable.mapa_teatry);
		mapButtons.put(SHOPS_ID, R.drawable.mapa_sklepy);
		mapButtons.put(RESTAURANTS_ID, R.drawable.mapa_restauracje);
		mapButtons.put(CAFES_ID, R.drawable.mapa_kawiarnie);
		mapButtons.put(CLUBS_ID, R.drawable.mapa_kluby);
		mapButtons.put(HOTELS_ID, R.drawable.mapa_hotele);
		mapButtons.put(PARKS_ID, R.drawable.mapa_parki);
		mapButtons.put(SPORTS_ID, R.drawable.mapa_sport);
		mapButtons.put(OTHERS_ID, R.drawable.mapa_inne);
		mapButtons.put(CONCERTS_ID, R.drawable.mapa_koncerty);
		mapButtons.put(BARS_ID, R.drawable.mapa_bary);
		mapButtons.put(ALL_ID, R.drawable.mapa_wszystkie);

		// Focused map buttons, paired with mapButtons id by id.
		focusedMapButtons = new SparseIntArray();

		focusedMapButtons.put(ARCHITECTURE_ID, R.drawable.mapa_architektura02);
		focusedMapButtons.put(MURALS_ID, R.drawable.mapa_murale02);
		focusedMapButtons.put(INSTALLATIONS_ID, R.drawable.mapa_instalacje02);
		focusedMapButtons.put(GALERIES_ID, R.drawable.mapa_galerie02);
		focusedMapButtons.put(WORKSHOPS_ID, R.drawable.mapa_pracownie02);
		focusedMapButtons.put(CINEMAS_ID, R.drawable.mapa_kina02);
		focusedMapButtons.put(MUSEUMS_ID, R.drawable.mapa_muzea02);
		focusedMapButtons.put(THEATRES_ID, R.drawable.mapa_teatry02);
		focusedMapButtons.put(SHOPS_ID, R.drawable.mapa_sklepy02);
		focusedMapButtons.put(RESTAURANTS_ID, R.drawable.mapa_restauracje02);
		focusedMapButtons.put(CAFES_ID, R.drawable.mapa_kawiarnie02);
		focusedMapButtons.put(CLUBS_ID, R.drawable.mapa_kluby02);
		focusedMapButtons.put(HOTELS_ID, R.drawable.mapa_hotele02);
		focusedMapButtons.put(PARKS_ID, R.drawable.mapa_parki02);
		focusedMapButtons.put(SPORTS_ID, R.drawable.mapa_sport02);
		focusedMapButtons.put(OTHERS_ID, R.drawable.mapa_inne02);
		focusedMapButtons.put(CONCERTS_ID, R.drawable.mapa_koncerty02);
		focusedMapButtons.put(BARS_ID, R.drawable.mapa_bary02);
		focusedMapButtons.put(ALL_ID, R.drawable.mapa_wszystkie02);

    // Label resource ids, the same resources the list below resolves to text.
    categoriesText = new SparseIntArray();

    categoriesText.put(ARCHITECTURE_ID, R.string.cat_architecture);
    categoriesText.put(MURALS_ID, R.string.cat_mural);
    categoriesText.put(INSTALLATIONS_ID, R.string.cat_installations);
    categoriesText.put(GALERIES_ID, R.string.cat_gallery);
    categoriesText.put(WORKSHOPS_ID, R.string.cat_workshop);
    categoriesText.put(CINEMAS_ID, R.string.cat_cinema);
    categoriesText.put(MUSEUMS_ID, R.string.cat_museum);
    categoriesText.put(THEATRES_ID, R.string.cat_theatre);
    categoriesText.put(SHOPS_ID, R.string.cat_shops);
    categoriesText.put(RESTAURANTS_ID, R.string.cat_restaurant);
    categoriesText.put(CAFES_ID, R.string.cat_cafe);
    categoriesText.put(CLUBS_ID, R.string.cat_club);
    categoriesText.put(HOTELS_ID, R.string.cat_hotel);
    categoriesText.put(PARKS_ID, R.string.cat_park);
    categoriesText.put(SPORTS_ID, R.string.cat_sport);
    categoriesText.put(OTHERS_ID, R.string.cat_others);
    categoriesText.put(CONCERTS_ID, R.string.cat_concert);
    categoriesText.put(BARS_ID, R.string.cat_bar);
    categoriesText.put(ALL_ID, R.string.cat_all);

    // Labels are resolved to strings here, so this list holds text while categoriesText holds
    // resource ids for the same 19 ids.
    categoriesDetailsList.add(new CategoriesDetails(ARCHITECTURE_ID, c.getString(R.string.cat_architecture)));
    categoriesDetailsList.add(new CategoriesDetails(MURALS_ID, c.getString(R.string.cat_mural)));
    categoriesDetailsList.add(new CategoriesDetails(INSTALLATIONS_ID, c.getString(R.string.cat_installations)));
    categoriesDetailsList.add(new CategoriesDetails(GALERIES_ID, c.getString(R.string.cat_gallery)));
    categoriesDetailsList.add(new CategoriesDetails(WORKSHOPS_ID, c.getString(R.string.cat_workshop)));
    categoriesDetailsList.add(new CategoriesDetails(CINEMAS_ID, c.getString(R.string.cat_cinema)));
    categoriesDetailsList.add(new CategoriesDetails(MUSEUMS_ID, c.getString(R.string.cat_museum)));
    categoriesDetailsList.add(new CategoriesDetails(THEATRES_ID, c.getString(R.string.cat_theatre)));
    categoriesDetailsList.add(new CategoriesDetails(SHOPS_ID, c.getString(R.string.cat_shops)));
    categoriesDetailsList.add(new CategoriesDetails(RESTAURANTS_ID, c.getString(R.string.cat_restaurant)));
    categoriesDetailsList.add(new CategoriesDetails(CAFES_ID, c.getString(R.string.cat_cafe)));
    categoriesDetailsList.add(new CategoriesDetails(CLUBS_ID, c.getString(R.string.cat_club)));
    categoriesDetailsList.add(new CategoriesDetails(HOTELS_ID, c.getString(R.string.cat_hotel)));
    categoriesDetailsList.add(new CategoriesDetails(PARKS_ID, c.getString(R.string.cat_park)));
    categoriesDetailsList.add(new CategoriesDetails(SPORTS_ID, c.getString(R.string.cat_sport)));
    categoriesDetailsList.add(new CategoriesDetails(OTHERS_ID, c.getString(R.string.cat_others)));
    categoriesDetailsList.add(new CategoriesDetails(CONCERTS_ID, c.getString(R.string.cat_concert)));
    categoriesDetailsList.add(new CategoriesDetails(BARS_ID, c.getString(R.string.cat_bar)));
    categoriesDetailsList.add(new CategoriesDetails(ALL_ID, c.getString(R.string.cat_all)));
  }

  /**
   * The getters return the stored table itself. A put through the returned object changes what
   * every later call on this same instance sees.
   */
  public SparseIntArray getColors() {
    return colors;
  }

  public SparseIntArray getMapButtons() {
    return mapButtons;
  }

  public SparseIntArray getUserButtons() {
    return userButtons;
  }

  public SparseIntArray getFocusedUserButtons() {
    return focusedUserButtons;
  }

  public SparseIntArray getFocusedMapButtons() {
    return focusedMapButtons;
  }

  public SparseIntArray getCategoriesText() {
    return categoriesText;
  }

  /**
   * Returns the live list in constructor order. Adding to it or removing from it changes this
   * instance's list.
   */
  public List<CategoriesDetails> getCategoriesDetailsList() {
    return categoriesDetailsList;
  }

  public SparseIntArray getIcons() {
    return icons;
  }
}
