/*
 * A Sugar ORM row holding a playlist's contact address, which decides whether the player offers a
 * report mail for that list.
 */
package me.targa.playlistvbeta.model;

import com.orm.SugarRecord;

/** A playlist; its info email receives the reports of offline channels. */
public class Playlist extends SugarRecord {

    private String info_email;

    public Playlist() {
    }

    public Playlist(String info_email) {
        this.info_email = info_email;
    }

    public String getInfo_email() {
        return info_email;
    }
}
