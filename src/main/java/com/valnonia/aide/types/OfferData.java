/*
 * Holds one offer, either parsed from JSON or built from values, with an optional promo code,
 * prices, discount, media and display time. createFromJSON requires id, title and msg. It fills
 * each other field only when its key is present; otherwise the field keeps its Java default,
 * except dateTime. Instances are Serializable and mutable through setters, and toString returns
 * the title.
 */
package com.valnonia.aide.types;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferData implements Serializable {

    private static final String ID = "id";
    private static final String DATE_TIME = "dateTime";
    private static final String TITLE = "title";
    private static final String MSG = "msg";
    private static final String MEDIA = "media";
    private static final String PROMO_CODE = "promoCode";
    private static final String DISCOUNT = "discount";
    private static final String REGULAR_PRICE = "regularPrice";
    private static final String USER_PRICE = "userPrice";
    private static final String DISPLAY_TIME = "displayTime";

    private static final long serialVersionUID = 1L;

    private int id;
    private long dateTime;
    private String title;
    private String msg;
    private MediaData media;
    private String promoCode;
    private double discount;
    private double regularPrice;
    private double userPrice;
    private long displayTime;

    /**
     * Stores the nine arguments as given and leaves displayTime at 0.
     */
    public OfferData(int id, long dateTime, String title, String msg,
                     MediaData media, String promoCode, double discount,
                     double regularPrice, double userPrice) {
        super();
        this.id = id;
        this.dateTime = dateTime;
        this.title = title;
        this.msg = msg;
        this.media = media;
        this.promoCode = promoCode;
        this.discount = discount;
        this.regularPrice = regularPrice;
        this.userPrice = userPrice;
    }

    /**
     * No-argument constructor used by createFromJSON; it leaves every field at zero or null until
     * set.
     */
    public OfferData() {
    }

    public static OfferData createFromJSON(String jsonString)
            throws JSONException {
        OfferData result = new OfferData();
        JSONObject jo = new JSONObject(jsonString);
        result.id = jo.getInt(ID);
        result.title = jo.getString(TITLE);
        result.msg = jo.getString(MSG);
        // A missing dateTime becomes Long.MAX_VALUE, so such an offer sorts after any real
        // timestamp when ordered by dateTime.
        if (jo.has(DATE_TIME)) {
            result.dateTime = jo.getLong(DATE_TIME);
        } else {
            result.dateTime = Long.MAX_VALUE;
        }
        if (jo.has(PROMO_CODE)) {
            result.promoCode = jo.getString(PROMO_CODE);
        }
        // Discount and prices are read as strings and parsed, so "12.50" gives 12.5 and a
        // non-numeric value throws NumberFormatException. Absent keys leave 0.0.
        if (jo.has(DISCOUNT)) {
            result.discount = Double.valueOf(jo.getString(DISCOUNT));
        }
        if (jo.has(REGULAR_PRICE)) {
            result.regularPrice = Double.valueOf(jo.getString(REGULAR_PRICE));
        }
        if (jo.has(USER_PRICE)) {
            result.userPrice = Double.valueOf(jo.getString(USER_PRICE));
        }
        // MediaDataFactory returns null for the value "[]", so media can stay null even when the
        // key exists.
        if (jo.has(MEDIA)) {
            result.media = new MediaDataFactory(jo.getString(MEDIA)).getMediaData();
        }
        // displayTime is also parsed from a string. Unlike the prices, a malformed value falls
        // back to 0 instead of throwing.
        if (jo.has(DISPLAY_TIME)) {
            try {
                result.displayTime = Long.valueOf(jo.getString(DISPLAY_TIME));
            } catch (NumberFormatException e) {
                result.displayTime = 0;
            }
        }

        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public MediaData getMedia() {
        return media;
    }

    public void setMedia(MediaData media) {
        this.media = media;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public double getDiscount() {
        return discount;
    }

    public double getRegularPrice() {
        return regularPrice;
    }

    public double getUserPrice() {
        return userPrice;
    }

    public long getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(long displayTime) {
        this.displayTime = displayTime;
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
