/*
 * Immutable holder of one category's int id and name: the constructor sets both fields and only
 * getters follow.
 */
package pl.pelvovik.models;

/**
 * One category: its id and display name. Also the element of Categories in the API JSON.
 */
public class CategoriesDetails {
    private int Id;
    private String Name;

    public CategoriesDetails(int id, String name) {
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
