package com.ht.htloginsdk;

import android.app.Application;

import org.xutils.DbManager;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The application: starts xUtils and gives the login module its database and requests.
 */
public class MyApp extends Application {
    /** Replaces the passport server named in the request urls when set (debug.json PassportAddress). */
    public static String PassportAddress = null;

    private static MyApp instance;
    private DbManager.DaoConfig daoConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        daoConfig = new DbManager.DaoConfig().setDbName("htlogin.db").setDbVersion(1);
    }

    public static MyApp getInstance() {
        return instance;
    }

    public DbManager.DaoConfig getDaoConfig() {
        return daoConfig;
    }

    public RequestParams getRequestParams(String url) {
        if (PassportAddress != null) {
            url = url.replaceFirst("^\\w+://[^/]+", PassportAddress);
        }
        return new RequestParams(url);
    }
}
