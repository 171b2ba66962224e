/*
 * Holder for an array of News items and an overall count, which defaults to 0.
 */
package pl.pelvovik.models;

import pl.pelvovik.database.News;

public class CityNews{
    private int OverallCount = 0;
    /**
     * Public, so code can read it directly as well as through getNews.
     */
    public News[] News;

    public News[] getNews() {
        return News;
    }

    public void setNews(News[] news) {
        this.News = news;
    }

    public int getOverallCount() {
        return OverallCount;
    }

    public void setOverallCount(int overallCount) {
        this.OverallCount = overallCount;
    }
}
