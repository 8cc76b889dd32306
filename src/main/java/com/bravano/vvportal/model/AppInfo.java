/*
 * Holds a member's profile and the app and device identity in one serializable object. The long
 * constructor sets only the member fields, so appId through regionId stay 0 or null until they are
 * assigned directly. The empty constructor leaves every field at its default.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

/**
 * A member, with the app's identity on the server that requests send: the current one is
 * VVPApplication.user.
 */
public class AppInfo implements Serializable {
    // The user
    public int id;
    public int type;
    public int sex;
    public long birthday;
    public double balance;
    public String identifier;
    public String loginToken;
    public String nickname;
    public String account;
    public String phone;
    public String mail;
    public String logoUrl;
    public int provinceId;
    public int status;
    public long updateTime;

    // The app
    public int appId;
    public String appIdentifier;
    public String appToken;
    public int companyId;
    public String companyIdentifier;
    public String deviceKey;
    public String deviceToken;
    public String deviceVersion;
    public String osEdition;
    public int regionId;

    public AppInfo() {
    }

    /**
     * Parameters go to the same-named fields in order. Several neighbours share a type, so passing
     * phone and mail the other way round still compiles.
     */
    public AppInfo(int id, int type, int sex, long birthday, double balance, String identifier,
                   String loginToken, String nickname, String account, String phone, String mail,
                   String logoUrl, int provinceId, int status, long updateTime) {
        this.id = id;
        this.type = type;
        this.sex = sex;
        this.birthday = birthday;
        this.balance = balance;
        this.identifier = identifier;
        this.loginToken = loginToken;
        this.nickname = nickname;
        this.account = account;
        this.phone = phone;
        this.mail = mail;
        this.logoUrl = logoUrl;
        this.provinceId = provinceId;
        this.status = status;
        this.updateTime = updateTime;
    }
}
