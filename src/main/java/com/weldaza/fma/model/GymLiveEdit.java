package com.weldaza.fma.model;

/**
 * The gym's own booking page, which takes the place of booking in the app where the gym wants it.
 */
public class GymLiveEdit {
    /**
     * The label of the button that opens url.
     */
    private String buttonName;
    private String url;

    public String getButtonName() {
        return buttonName;
    }

    public String getUrl() {
        return url;
    }
}
