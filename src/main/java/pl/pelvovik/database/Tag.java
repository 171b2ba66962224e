/*
 * Plain bean filled by Gson from the API and by TagDao from the TAG table, which reads and writes
 * only Id and Name.
 */
package pl.pelvovik.database;

/**
 * Tag from the API. Selected is list state only; it is not a column and starts false.
 */
public class Tag {

    private Long Id;
    private String Name;
    /**
     * A primitive, so every new or reloaded Tag starts unselected.
     */
    private boolean Selected;

    public Tag() {
    }

    public Tag(Long Id, String Name) {
        this.Id = Id;
        this.Name = Name;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public boolean getSelected() {
        return Selected;
    }

    public void setSelected(boolean Selected) {
        this.Selected = Selected;
    }

}
