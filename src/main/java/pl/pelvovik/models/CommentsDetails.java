/*
 * Serializable comment record with an id, an author id, the text, and an Added timestamp string
 * that getAddedDate turns into a Date.
 */
package pl.pelvovik.models;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommentsDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long Id;
    private String Added;
    private Long AuthorId;
    private String Content;

    public CommentsDetails(Long Id, String Added, Long AuthorId, String Content) {
        this.Id = Id;
        this.Added = Added;
        this.AuthorId = AuthorId;
        this.Content = Content;
    }

    public CommentsDetails() { }

    public Long getId() {
        return Id;
    }

    public void setId(Long id) {
        this.Id = id;
    }

    public String getAdded() {
        return Added;
    }

    public void setAdded(String added) {
        this.Added = added;
    }

    @SuppressLint("SimpleDateFormat")
    public Date getAddedDate() {
        String dateToParse = Added.replace("T", " ");
        java.util.Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateToParse);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public Long getAuthorId() {
        return AuthorId;
    }

    public void setAuthorId(Long authorId) {
        this.AuthorId = authorId;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        this.Content = content;
    }
}
