/*
 * Serializable image entry that pairs a URI string with boxed Selected and MainPicture flags,
 * either of which can be null.
 */
package pl.pelvovik.models;

import java.io.Serializable;

public class Uri implements Serializable{

	private static final long serialVersionUID = 1L;
	private String Uri;
	private Boolean Selected;
	private Boolean MainPicture;
	
	/**
	 * Leaves MainPicture null, so code that unboxes it to a boolean must handle null first.
	 */
	public Uri(String uri, Boolean selected){
		this.Uri = uri;
		this.Selected = selected;
	}

    /**
     * Delegates to the two-argument constructor, then sets MainPicture.
     */
    public Uri(String uri, Boolean selected, Boolean mainPicture) {
        this(uri, selected);
        this.MainPicture = mainPicture;
    }

    public String getUri() {
		return Uri;
	}

	public void setUri(String uri) {
		Uri = uri;
	}

    public Boolean getSelected() {
        return Selected;
    }

    public void setSelected(Boolean selected) {
        Selected = selected;
    }

    public Boolean getMainPicture() {
        return MainPicture;
    }

    public void setMainPicture(Boolean mainPicture) {
        MainPicture = mainPicture;
    }
}
