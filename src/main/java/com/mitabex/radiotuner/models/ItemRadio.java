/*
 * Holds one station's fields as strings, filled through constructors or setters and read through
 * getters. DatabaseHandler builds its rows into it, and RadioPlayerService takes the name for the
 * notification title and the URL as the stream to play.
 */
package com.mitabex.radiotuner.models;

/**
 * One radio station as the lists and the player use it.
 */
public class ItemRadio {

    private String id;
    private String radio_id;
    private String radio_name;
    private String radio_image;
    private String radio_url;
    private String category_name;
    private String duration;

    /**
     * Leaves every field null until the setters fill it.
     */
    public ItemRadio() {
    }

    public ItemRadio(String radio_id) {
        this.radio_id = radio_id;
    }

    /**
     * The arguments follow the column order id, name, image, url, category, which
     * DatabaseHandler.getRows passes by cursor index 0 to 4.
     */
    public ItemRadio(String radio_id, String radio_name, String radio_image, String radio_url, String category_name) {
        this.radio_id = radio_id;
        this.radio_name = radio_name;
        this.radio_image = radio_image;
        this.radio_url = radio_url;
        this.category_name = category_name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRadio_id() {
        return radio_id;
    }

    public void setRadio_id(String radio_id) {
        this.radio_id = radio_id;
    }

    public String getRadio_name() {
        return radio_name;
    }

    public void setRadio_name(String radio_name) {
        this.radio_name = radio_name;
    }

    public String getRadio_image() {
        return radio_image;
    }

    public void setRadio_image(String radio_image) {
        this.radio_image = radio_image;
    }

    public String getRadio_url() {
        return radio_url;
    }

    public void setRadio_url(String radio_url) {
        this.radio_url = radio_url;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getDuration() {
        return duration;
    }
}
