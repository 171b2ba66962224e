/*
 * Lazily created singleton that maps each category name to a display color and to four drawable
 * resource ids: a map button and a profile button, each in a plain and a focused form. The
 * constructor fills all five maps with the same 18 upper-case keys, so a name found in one map is
 * found in all of them. Lookups need the exact category string, since keys are case-sensitive and
 * some contain spaces or a slash. An unknown name gives null from every map.
 */
package pl.pelvovik.utils;

import android.graphics.Color;

import java.util.HashMap;

import pl.pelvovik.view.R;

public class CategoryColor {
    /**
     * Packed ARGB ints built with Color.rgb, so alpha is always 255; for example, rgb(149,38,89)
     * becomes 0xFF952659.
     */
    private HashMap<String, Integer> colors;
    /**
     * Drawable ids for map buttons; focusedMapButtons holds the matching ids whose names end in
     * 02.
     */
    private HashMap<String, Integer> mapButtons;
    private HashMap<String, Integer> userButtons;
    private HashMap<String, Integer> focusedUserButtons;
    private HashMap<String, Integer> focusedMapButtons;

    /**
     * Set on the first getInstance call and reused by every later call.
     */
    private static CategoryColor instance = null;

    /**
     * Builds the instance only while the field is still null, so later calls return the same
     * object and the same maps.
     */
    public static CategoryColor getInstance() {
        if (instance == null) {
            instance = new CategoryColor();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get the maps. A new category must be added under
     * the same key in all five maps, or some lookups will return null for it.
     */
    private CategoryColor() {
        colors = new HashMap<>();
        colors.put("ARCHITEKTURA", Color.rgb(149,38,89));
        colors.put("MURALE", Color.rgb(183,149, 97));
        colors.put("INSTALACJE ARTYSTYCZNE", Color.rgb(43, 94, 60));
        colors.put("GALERIE",  Color.rgb(56, 149, 170));
        colors.put("AUTORSKIE PRACOWNIE",Color.rgb(229, 173, 37));
        colors.put("KINA", Color.rgb(193, 55, 50));
        colors.put("MUZEA", Color.rgb(227, 120, 37));
        colors.put("TEATRY", Color.rgb(142, 94, 150));
        colors.put("SKLEPY", Color.rgb(57, 106, 140));
        colors.put("RESTAURACJE",Color.rgb(65, 167, 160));
        colors.put("KAWIARNIE",Color.rgb(141, 79, 39));
        colors.put("KLUBY",Color.rgb(59,35, 96));
        colors.put("HOSTELE/HOTELE",Color.rgb(173, 64, 40));
        colors.put("PARKI", Color.rgb(109, 124, 43));
        colors.put("SPORT", Color.rgb(134, 35, 31));
        colors.put("INNE",Color.rgb(42, 108, 102));
        colors.put("KONCERTY", Color.rgb(168, 35, 48));
        colors.put("BARY", Color.rgb(186, 87, 110));

        // Profile button drawables, keyed the same way as colors.
        userButtons = new HashMap<>();
        userButtons.put("ARCHITEKTURA", R.drawable.profil_architektura);
        userButtons.put("MURALE", R.drawable.profil_murale);
        userButtons.put("INSTALACJE ARTYSTYCZNE", R.drawable.profil_instalacje);
        userButtons.put("GALERIE", R.drawable.profil_galerie);
        userButtons.put("AUTORSKIE PRACOWNIE", R.drawable.profil_pracownie);
        userButtons.put("KINA", R.drawable.profil_kina);
        userButtons.put("MUZEA", R.drawable.profil_muzea);
        userButtons.put("TEATRY", R.drawable.profil_teatry);
        userButtons.put("SKLEPY", R.drawable.profil_sklepy);
        userButtons.put("RESTAURACJE", R.drawable.profil_restauracje);
        userButtons.put("KAWIARNIE", R.drawable.profil_kawiarnie);
        userButtons.put("KLUBY", R.drawable.profil_kluby);
        userButtons.put("HOSTELE/HOTELE", R.drawable.profil_hotele);
        userButtons.put("PARKI", R.drawable.profil_parki);
        userButtons.put("SPORT", R.drawable.profil_sport);
        userButtons.put("INNE", R.drawable.profil_inne);
        userButtons.put("KONCERTY", R.drawable.profil_koncerty);
        userButtons.put("BARY", R.drawable.profil_bary);

        // Focused profile drawables, the 02 counterparts of userButtons under each key.
        focusedUserButtons = new HashMap<>();
        focusedUserButtons.put("ARCHITEKTURA", R.drawable.profil_architektura02);
        focusedUserButtons.put("MURALE", R.drawable.profil_murale02);
        focusedUserButtons.put("INSTALACJE ARTYSTYCZNE", R.drawable.profil_instalacje02);
        focusedUserButtons.put("GALERIE", R.drawable.profil_galerie02);
        focusedUserButtons.put("AUTORSKIE PRACOWNIE", R.drawable.profil_pracownie02);
        focusedUserButtons.put("KINA", R.drawable.profil_kina02);
        focusedUserButtons.put("MUZEA", R.drawable.profil_muzea02);
        focusedUserButtons.put("TEATRY", R.drawable.profil_teatry02);
        focusedUserButtons.put("SKLEPY", R.drawable.profil_sklepy02);
        focusedUserButtons.put("RESTAURACJE", R.drawable.profil_restauracje02);
        focusedUserButtons.put("KAWIARNIE", R.drawable.profil_kawiarnie02);
        focusedUserButtons.put("KLUBY", R.drawable.profil_kluby02);
        focusedUserButtons.put("HOSTELE/HOTELE", R.drawable.profil_hotele02);
        focusedUserButtons.put("PARKI", R.drawable.profil_parki02);
        focusedUserButtons.put("SPORT", R.drawable.profil_sport02);
        focusedUserButtons.put("INNE", R.drawable.profil_inne02);
        focusedUserButtons.put("KONCERTY", R.drawable.profil_koncerty02);
        focusedUserButtons.put("BARY", R.drawable.profil_bary02);

        // Map button drawables under the same 18 keys.
        mapButtons = new HashMap<>();
        mapButtons.put("ARCHITEKTURA", R.drawable.mapa_architektura);
        mapButtons.put("MURALE", R.drawable.mapa_murale);
        mapButtons.put("INSTALACJE ARTYSTYCZNE", R.drawable.mapa_instalacje);
        mapButtons.put("GALERIE", R.drawable.mapa_galerie);
        mapButtons.put("AUTORSKIE PRACOWNIE", R.drawable.mapa_pracownie);
        mapButtons.put("KINA", R.drawable.mapa_kina);
        mapButtons.put("MUZEA", R.drawable.mapa_muzea);
        mapButtons.put("TEATRY", R.drawable.mapa_teatry);
        mapButtons.put("SKLEPY", R.drawable.mapa_sklepy);
        mapButtons.put("RESTAURACJE", R.drawable.mapa_restauracje);
        mapButtons.put("KAWIARNIE", R.drawable.mapa_kawiarnie);
        mapButtons.put("KLUBY", R.drawable.mapa_kluby);
        mapButtons.put("HOSTELE/HOTELE", R.drawable.mapa_hotele);
        mapButtons.put("PARKI", R.drawable.mapa_parki);
        mapButtons.put("SPORT", R.drawable.mapa_sport);
        mapButtons.put("INNE", R.drawable.mapa_inne);
        mapButtons.put("KONCERTY", R.drawable.mapa_koncerty);
        mapButtons.put("BARY", R.drawable.mapa_bary);

        // Focused map drawables, the 02 counterparts of mapButtons under each key.
        focusedMapButtons = new HashMap<>();
        focusedMapButtons.put("ARCHITEKTURA", R.drawable.mapa_architektura02);
        focusedMapButtons.put("MURALE", R.drawable.mapa_murale02);
        focusedMapButtons.put("INSTALACJE ARTYSTYCZNE", R.drawable.mapa_instalacje02);
        focusedMapButtons.put("GALERIE", R.drawable.mapa_galerie02);
        focusedMapButtons.put("AUTORSKIE PRACOWNIE", R.drawable.mapa_pracownie02);
        focusedMapButtons.put("KINA", R.drawable.mapa_kina02);
        focusedMapButtons.put("MUZEA", R.drawable.mapa_muzea02);
        focusedMapButtons.put("TEATRY", R.drawable.mapa_teatry02);
        focusedMapButtons.put("SKLEPY", R.drawable.mapa_sklepy02);
        focusedMapButtons.put("RESTAURACJE", R.drawable.mapa_restauracje02);
        focusedMapButtons.put("KAWIARNIE", R.drawable.mapa_kawiarnie02);
        focusedMapButtons.put("KLUBY", R.drawable.mapa_kluby02);
        focusedMapButtons.put("HOSTELE/HOTELE", R.drawable.mapa_hotele02);
        focusedMapButtons.put("PARKI", R.drawable.mapa_parki02);
        focusedMapButtons.put("SPORT", R.drawable.mapa_sport02);
        focusedMapButtons.put("INNE", R.drawable.mapa_inne02);
        focusedMapButtons.put("KONCERTY", R.drawable.mapa_koncerty02);
        focusedMapButtons.put("BARY", R.drawable.mapa_bary02);
    }

    /**
     * Returns the live map, not a copy, so a put or remove by one caller changes what every other
     * caller sees; a missing key gives null, and unboxing that null to an int throws.
     */
    public HashMap<String, Integer> getColors() {
        return colors;
    }

    /**
     * Same live map rule as getColors; the values are R.drawable ids for plain map buttons.
     */
    public HashMap<String, Integer> getMapButtons() {
        return mapButtons;
    }

    /**
     * Live map of R.drawable ids for plain profile buttons, under the same keys.
     */
    public HashMap<String, Integer> getUserButtons() {
        return userButtons;
    }

    /**
     * Live map of focused profile button ids, for use in place of getUserButtons when an item is
     * focused.
     */
    public HashMap<String, Integer> getFocusedUserButtons() {
        return focusedUserButtons;
    }

    /**
     * Live map of focused map button ids, the counterparts of getMapButtons under each key.
     */
    public HashMap<String, Integer> getFocusedMapButtons() {
        return focusedMapButtons;
    }
}
