/*
 * Holder that pairs an array of CategoriesDetails with an overall count, which stays 0 until it is
 * set.
 */
package pl.pelvovik.models;

public class Categories {
    private CategoriesDetails[] Categories;
    private int OverallCount = 0;

    public CategoriesDetails[] getCategories() {
        return Categories;
    }

    public void setCategories(CategoriesDetails[] categories) {
        this.Categories = categories;
    }

    public int getOverallCount() {
        return OverallCount;
    }

    public void setOverallCount(int overallCount) {
        this.OverallCount = overallCount;
    }
}
