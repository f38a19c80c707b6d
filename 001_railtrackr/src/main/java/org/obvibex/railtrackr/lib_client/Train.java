package org.obvibex.railtrackr.lib_client;

import org.joda.time.DateTime;

public class Train {

    /**
     * descr is final, so it is the lasting part of equality.
     */
    private final String descr;
    private String areaId;
    private String from;
    private String to;
    private String toc; // Train Operating Company
    private DateTime time;

    Train(String descr, String areaId, String from, String to, String toc, DateTime time) {
        this.descr = descr;
        this.areaId = areaId;
        // Leading zeros are stripped but a lone zero is kept: "0045" -> "45", "000" -> "0". from
        // and to must not be null.
        this.from = from.replaceFirst("^0+(?!$)", "");
        this.to = to.replaceFirst("^0+(?!$)", "");
        this.toc = toc;
        this.time = time;

        // Fall back to the To location when no From location is given
        if (from.isEmpty()) {
            this.from = this.to;
        }
    }

    /**
     * Get the TD Description.
     * @return the descr
     */
    public String getDescr() {
        return descr;
    }

    /**
     * Get the TD Area.
     * @return the areaId
     */
    public String getAreaId() {
        return areaId;
    }

    /**
     * Get the tracked From location
     * @return from location
     */
    public String getFrom() {
        return from;
    }

    /**
     * Get the tracked To location
     * @return to location
     */
    public String getTo() {
        return to;
    }

    /**
     * Get the train operating company.
     * @return toc
     */
    public String getToc() {
        return toc;
    }

    /**
     * Get the time the train was last seen.
     * @return time
     */
    public DateTime getTime() {
        return time;
    }

    /**
     * areaId can change here, and equals compares it.
     */
    void update(String areaId, String from, String to, String toc, DateTime time) {
        this.areaId = areaId;
        this.from = from.replaceFirst("^0+(?!$)", "");
        this.to = to.replaceFirst("^0+(?!$)", "");
        this.toc = toc;
        this.time = time;
        // Fall back to the To location when no From location is given
        if (from.isEmpty()) {
            this.from = this.to;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Trains are equal when description and area match. Location, TOC and time are ignored.
        if (obj == null) {
            return false;
        }
        if (!Train.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final Train t = (Train) obj;
        return t.descr.equals(this.descr) && t.areaId.equals(this.areaId);
    }

}
