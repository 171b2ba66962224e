/*
 * Immutable id and display name of one language; Utils.getLanguagesList builds the two entries.
 */
package pl.pelvovik.models;

/**
 * One language the user can choose: 1 = Polish, 2 = English.
 */
public class Languages {
    private int Id;
    private String Name;

    public Languages(int id, String name) {
        this.Id = id;
        this.Name = name;
    }

    public int getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }
}
