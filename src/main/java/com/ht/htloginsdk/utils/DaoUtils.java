/*
 * Reads and writes the saved accounts in whatever xUtils database each caller passes in. Single
 * lookups return the first matching row or null. init returns an empty list rather than null, so
 * callers need a null check only on single lookups. saveData replaces by username by deleting
 * first and then inserting.
 */
package com.ht.htloginsdk.utils;

import com.ht.htloginsdk.bean.LoginBean;
import com.ht.htloginsdk.bean.UserLogin;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * The saved accounts. A database error reads as no account.
 */
public class DaoUtils {

    public static UserLogin findOne(String username, DbManager db) {
        return findBy("username", username, db);
    }

    public static UserLogin findEmail(String email, DbManager db) {
        return findBy("email", email, db);
    }

    private static UserLogin findBy(String column, String value, DbManager db) {
        try {
            // findFirst yields null when no row matches. A DbException is logged and also becomes
            // null, so callers cannot tell the two cases apart.
            return db.selector(UserLogin.class).where(column, "=", value).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * All saved accounts.
     */
    public static List<UserLogin> init(DbManager db) {
        try {
            // A null from findAll and a DbException both end up as a new empty list below.
            List<UserLogin> all = db.findAll(UserLogin.class);
            if (all != null) {
                return all;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<UserLogin>();
    }

    public static void deleteDate(String username, DbManager db) {
        try {
            db.delete(UserLogin.class, WhereBuilder.b("username", "=", username));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the account, or replaces the row saved under that username.
     */
    public static void saveData(String username, String password, int stats, int isBind, LoginBean bean,
                                String email, String emailPassword, DbManager db) {
        // Deleting first keeps a single row for this username even when the new values differ from
        // the old ones.
        deleteDate(username, db);
        UserLogin userLogin = new UserLogin();
        userLogin.setUsername(username);
        userLogin.setPassword(password);
        userLogin.setLoginStats(stats);
        userLogin.setIsBind(isBind);
        userLogin.setEmail(email);
        userLogin.setEmailPassword(emailPassword);
        try {
            db.save(userLogin);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
