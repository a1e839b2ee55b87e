/*
 * Lazily creates one shared registry of activities. addActivity and exit are synchronized on it.
 * exit finishes every registered activity in the order added, then forgets them all.
 */
package ht.update.phoneupdate;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the activities of the app so that exit can finish them all.
 */
public class ExitApplication
{
	private static ExitApplication instance = null;
	/**
	 * Holds the activities until exit clears the list.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	public static synchronized ExitApplication getInstance()
	{
		if( instance == null )
		{
			instance = new ExitApplication();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity)
	{
		activityList.add(activity);
	}

	public synchronized void exit()
	{
		for( Activity activity : activityList )
		{
			activity.finish();
		}
		activityList.clear();
	}
}
