/*
 * Holds one row of the user_login table, which xUtils maps through these annotations. DaoUtils
 * writes the rows and the login screens read them, looking rows up by username or by email.
 * DaoUtils.saveData deletes any row with the same username before saving.
 */
package com.ht.htloginsdk.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A saved account. loginStats: 1 guest, 2 account, 3 Facebook (username is the Facebook name and
 * password the Facebook id). isBind: 1 no email bound, 2 email bound.
 */
@Table(name = "user_login")
public class UserLogin {
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "username")
    private String username;
    @Column(name = "password")
    private String password;
    @Column(name = "loginStats")
    private int loginStats;
    @Column(name = "isBind")
    private int isBind;
    @Column(name = "email")
    private String email;
    /**
     * The password typed for the bound email. The plain login screens pass "" here, and
     * BindActivity passes the typed password.
     */
    @Column(name = "emailPassword")
    private String emailPassword;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getLoginStats() {
        return loginStats;
    }

    public void setLoginStats(int loginStats) {
        this.loginStats = loginStats;
    }

    public int getIsBind() {
        return isBind;
    }

    public void setIsBind(int isBind) {
        this.isBind = isBind;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailPassword() {
        return emailPassword;
    }

    public void setEmailPassword(String emailPassword) {
        this.emailPassword = emailPassword;
    }
}
