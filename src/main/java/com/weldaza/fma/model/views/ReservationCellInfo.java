package com.weldaza.fma.model.views;

/**
 * A row of the recurring booking screen: its title and its current value.
 */
public class ReservationCellInfo {
    private String title;
    private String text;
    /**
     * Has no setter, so it stays false.
     */
    private boolean showArrow;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isShowArrow() {
        return showArrow;
    }
}
