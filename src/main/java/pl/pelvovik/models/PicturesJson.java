/*
 * Write-only description of one uploaded picture, filled through setters. IsMain is a primitive
 * that defaults to false, so a picture counts as main only after setIsMain(true).
 */
package pl.pelvovik.models;

/**
 * One picture in the upload request: Content is the Base64 JPEG.
 */
public class PicturesJson {
    private String FileName;
    private String Content;
    private String ImageType;
    private String Title;
    private boolean IsMain;

    public void setFileName(String fileName) {
        this.FileName = fileName;
    }

    public void setContent(String content) {
        this.Content = content;
    }

    public void setImageType(String imageType) {
        this.ImageType = imageType;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public void setIsMain(boolean isMain) {
        this.IsMain = isMain;
    }
}
