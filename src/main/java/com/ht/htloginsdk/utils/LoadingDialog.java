package com.ht.htloginsdk.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The modal progress dialog shown while the passport answers.
 */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
        setMessage("Loading...");
    }
}
