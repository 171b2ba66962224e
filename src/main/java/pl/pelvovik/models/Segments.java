/*
 * Serializable holder for a single RouteObjectId, an int that starts at 0.
 */
package pl.pelvovik.models;

import java.io.Serializable;

public class Segments implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public Segments(){
		super();
	}
	
	private int RouteObjectId;
	
	public int getRouteObjectId() {
		return RouteObjectId;
	}

	public void setRouteObjectId(int routeObjectId) {
		this.RouteObjectId = routeObjectId;
	}
}
