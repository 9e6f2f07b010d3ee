/*
 * One history entry stored by Sugar ORM; several rows may share a link or a name, and the history
 * screen shows each name once.
 */
package me.targa.playlistvbeta.model;

import com.orm.SugarRecord;

/** A stream that was watched: where it stopped and how long it is, in milliseconds. */
public class Recent extends SugarRecord {

    private String name;
    private String url;
    /**
     * Sort key of the history, a larger value meaning newer; the tests store small counters here.
     */
    private long datetime;
    private String category;
    private String logo;
    private int listID;
    /**
     * Both stay 0 from the constructor until the player saves progress; with a duration of 0 the
     * player starts at once instead of offering to resume.
     */
    private int duration;
    private int currentTime;

    public Recent() {
    }

    public Recent(String name, String url, long datetime, String category, String logo, int listID) {
        this.name = name;
        this.url = url;
        this.datetime = datetime;
        this.category = category;
        this.logo = logo;
        this.listID = listID;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCategory() {
        return category;
    }

    public String getLogo() {
        return logo;
    }

    public int getListID() {
        return listID;
    }

    public int getDuration() {
        return duration;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
