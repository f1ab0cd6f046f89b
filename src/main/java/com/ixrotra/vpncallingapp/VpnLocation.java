/*
 * Mutable holder for one connection entry, filled either from the server JSON or from the text of
 * a selected list row.
 */
package com.ixrotra.vpncallingapp;

public class VpnLocation {

    /**
     * Set only from the JSON id, so entries rebuilt from a list row keep 0.
     */
    private int id;
    private String name;
    private String username;
    /**
     * Downloaded by MainActivity and read line by line as the text of an ovpn profile.
     */
    private String certificateUrl;
    private  String thumbUrl;


    public void setId(int id) {
        this.id = id;
    }

    public  String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl( String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public  String getName() {
        return name;
    }

    public void setName( String name) {
        this.name = name;
    }

    public  String getUsername() {
        return username;
    }

    public void setUsername( String username) {
        this.username = username;
    }

    public  String getCertificateUrl() {
        return certificateUrl;
    }

    public void setCertificateUrl( String certificateUrl) {
        this.certificateUrl = certificateUrl;
    }
}
