package com.mitabex.radiotuner.models;

/**
 * A row of the menu screen: an id and a title.
 */
public class DrawerModel {

    private int id;
    private String title;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
