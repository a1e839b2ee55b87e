/*
 * Stand-in for the Facebook SDK (sign-in and sharing are not rebuilt here): how the login is shown.
 */
package com.facebook.login;

public enum LoginBehavior {
    WEB_ONLY
}
