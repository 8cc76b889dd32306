package com.bravano.vvportal.statistic.model;

/**
 * The app brought to the front or sent to the back.
 */
public class WakeSleepAppStat {
    /**
     * There is no constructor; every field stays 0 or null until it is set.
     */
    public String operationId;
    public int userId;
    public long actionTime;
    public int openOrClose;
}
