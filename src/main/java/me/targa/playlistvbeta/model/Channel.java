/*
 * A Sugar ORM row: each field is stored as a column, and the empty constructor lets the library
 * build instances when it reads rows back.
 */
package me.targa.playlistvbeta.model;

import com.orm.SugarRecord;

/** A channel of a playlist, filed under a category and an optional subcategory. */
public class Channel extends SugarRecord {

    private String name;
    private String url;
    private String logo;
    private String category;
    private String subcategory;
    /**
     * Ties the channel to a playlist; the player's drawer lists only channels with the current
     * list's id.
     */
    private int listID;
    private int categoryID;

    public Channel() {
    }

    public Channel(String name, String url, String logo, String category, String subcategory,
                   int listID, int categoryID) {
        this.name = name;
        this.url = url;
        this.logo = logo;
        this.category = category;
        this.subcategory = subcategory;
        this.listID = listID;
        this.categoryID = categoryID;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getLogo() {
        return logo;
    }
}
