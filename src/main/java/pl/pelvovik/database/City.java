/*
 * Plain holder for a city's id and name. CityDao.readEntity builds it through the two-argument
 * constructor, and CityDao reads it back through the getters when it binds a row.
 */
package pl.pelvovik.database;

import java.io.Serializable;

/**
 * City a subscription can cover. Serializable because it travels in an Intent as "city".
 */
public class City implements Serializable {

    private Long Id;
    private String Name;

    private static final long serialVersionUID = 1L;

    public City() {
    }

    public City(Long Id, String Name) {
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

}
