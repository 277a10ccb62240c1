package com.velvilor.playerTV.activities;

/**
 * Controller for visibility states in an {@link android.app.Activity}, meant to be used to play nice with {@link SwiperDelegate}.
 */
public interface VisibilityController {

    /**
     * Shows the component.
     */
    public void show();

    /**
     * Hides the component.
     */
    public void hide();

    /**
     * Checks if the component can be swiped.
     * @return
     */
    public boolean enabled();

    /**
     * Checks if the component is visible.
     * @return
     */
    public boolean isVisible();
}
