/*
 * Write-only route request assembled through setters. The three int ids default to 0 when their
 * setters are not called, so unlike TagsId they are always sent. The setters keep the array
 * references they are given, so changing an array after setting it changes what is sent.
 */
package pl.pelvovik.models;

/**
 * Body of the new route request. Segments serialize as [{"RouteObjectId":n}]; a null TagsId is
 * left out.
 */
public class RouteJson {
    private String Title;
    private String Description;
    private int CategoryId;
    private Segments[] Segments;
    private Integer[] TagsId;
    private int LanguageId;
    private int CityId;

    public void setTitle(String title) {
        this.Title = title;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public void setCategoryId(int categoryId) {
        this.CategoryId = categoryId;
    }

    public void setSegments(Segments[] segments) {
        this.Segments = segments;
    }

    public void setTagsId(Integer[] tagsId) {
        this.TagsId = tagsId;
    }

    public void setLanguageId(int languageId) {
        this.LanguageId = languageId;
    }

    public void setCityId(int cityId) {
        this.CityId = cityId;
    }
}
