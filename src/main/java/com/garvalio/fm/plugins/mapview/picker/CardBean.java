/*
 * Holds one immutable picker entry as four strings. Only cardNo is shown on the wheel, and the
 * wheel index maps back to an entry by its position in the list.
 */
package com.garvalio.fm.plugins.mapview.picker;

/**
 * One entry of the picker: its id, the name shown on the wheel and its coordinates.
 */
public class CardBean {
    private final String id;
    private final String cardNo;
    private final String lat;
    private final String lon;

    /**
     * The values are stored exactly as given, with no parsing or null checks.
     */
    public CardBean(String id, String cardNo, String lat, String lon) {
        this.id = id;
        this.cardNo = cardNo;
        this.lat = lat;
        this.lon = lon;
    }

    public String getId() {
        return id;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }
}
