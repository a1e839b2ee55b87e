/*
 * Stand-in for the Facebook SDK (sign-in and sharing are not rebuilt here): activity results carry no Facebook answers here; the dialogs answer their callbacks directly.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
