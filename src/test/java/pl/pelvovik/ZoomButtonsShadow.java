/*
 * Used as a Robolectric shadow, this gives both enable setters empty bodies, so the map view's
 * calls do nothing and cannot throw; every other ZoomButtonsController method keeps Robolectric's
 * default behavior.
 */
package pl.pelvovik;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow leaves ZoomButtonsController without its zoom controls, so osmdroid's
 * MapView throws when it enables or disables them. Under this one the map's zoom buttons simply
 * have nothing to show.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
