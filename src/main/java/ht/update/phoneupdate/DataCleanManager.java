/*
 * Deletes everything inside the app's external cache directory but keeps the directory itself.
 */
package ht.update.phoneupdate;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DataCleanManager
{
	/**
	 * Empties the external cache folder, when external storage is mounted.
	 */
	public static void cleanExternalCache(Context context)
	{
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
		{
			File dir = context.getExternalCacheDir();
			// getExternalCacheDir and listFiles can both return null, which leaves nothing to
			// delete.
			File files[] = dir == null ? null : dir.listFiles();
			if( files != null )
			{
				for( int i = 0 ; i < files.length ; ++i )
				{
					GlobalUtils.DeleteFileRecursive(files[i]);
				}
			}
		}
	}
}
