package com.bravano.vvportal.statistic.model;

/**
 * The app's first start on a device, with the system it runs on.
 */
public class FirstWakeSleepAppStat {
    public String operationId;
    public int userId;
    public long actionTime;
    public int osCode;
    /**
     * There is no constructor; every field stays 0 or null until it is set.
     */
    public String osVersion;
}
