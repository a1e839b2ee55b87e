/*
 * Loads the native patchupdate library at class init and exposes bspatch.
 */
package ht.boyaa.patchupdate;

public class PatchUpdate {

    //jni 的实现类.放的是合并差分包的实现方法
    public static native int bspatch(String oldFile, String newFile, String patchFile);

    static{
        System.loadLibrary("patchupdate");
    }

}
