/*
 * Schedules and shows local notifications through AlarmManager. NotificationMessage converts the
 * month to 0-based, sets an alarm through NotificationMessageImp, and saves the entry under its id
 * with SaveOneToFile. When an alarm fires, it broadcasts TIME_TOGGLE back to this receiver, and
 * onReceive builds the notification from the intent's extras. CleanNotification uses the saved ids
 * to rebuild matching PendingIntents, cancels them, and empties the store. Every static method
 * uses UnityPlayer.currentActivity as its Context, so an activity must be current when they are
 * called.
 */
package ht.gg.lod.en;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Unity3dNotificationManager extends BroadcastReceiver {

    private static final String SD_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
    private static final String SD_UNMOUNTED = "android.intent.action.MEDIA_UNMOUNTED";
    private static final String TAG = "NotificationManager";
    /**
     * The action is set on every alarm intent, checked in onReceive, and set again by
     * CleanNotification, so the PendingIntents it builds match the scheduled ones.
     */
    public static final String TIME_TOGGLE = "ht.gg.lod.en.TIME_TOGGLE";
    private static final String UnityClassName = "ht.gg.lod.en.MainActivity";
    private static final String FileName = "LocalNotificationContent";
    private static final String SYSTEM_BROADCAST_ACTION = "android.intent.action.BOOT_COMPLETED" ;
    /**
     * Separator placed before each numeric field in the saved value.
     */
    private static final String SplitString = "|";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(TIME_TOGGLE)) {
            Log.d(TAG,"接收到广播，推送到通知栏!");
            PushNotification(context,intent);
        }
        // Boot and media broadcasts are only logged; no alarms are rebuilt from the saved entries
        // here.
        if(intent.getAction().equals(SYSTEM_BROADCAST_ACTION)
                || intent.getAction().equals( SD_MOUNTED)
                || intent.getAction().equals( SD_UNMOUNTED)) {
            Log.d(TAG,"接收到系统启动后发出的广播，读取本地数据，重建推送!");
        }
    }

    //用于当广播到来时，解析参数值，并构建通知
    public void PushNotification(Context context, Intent intent){
        String message = intent.getStringExtra("message");
        // The id defaults to 0 when the extra is missing. Notifying with an id that is already
        // shown replaces that notification.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        Resources res = context.getResources();

        Class<?> unityClassActivity = null;
        try {
            unityClassActivity = Class.forName(UnityClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Tapping the notification opens the activity named by UnityClassName, loaded by
        // reflection.
        Intent notificationIntent = new Intent(context, unityClassActivity); // 点击该通知后要跳转的Activity
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);

        if (message!=null && message.length()>0)
            builder.setTicker(message);

        // Both icons come from the ic_launcher drawable, looked up by name.
        builder.setSmallIcon(res.getIdentifier( "ic_launcher", "drawable", context.getPackageName()));
        builder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier( "ic_launcher", "drawable", context.getPackageName())));
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
        builder.setVibrate(new long[]{1000, 1000});
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    /**
     * Stores one entry per id in the LocalNotificationContent preferences: the title directly
     * followed by the message, then year, month, day, hour, minute, second, the repeat flag and
     * repeatDay, each preceded by '|'. For example, id 7 with "Hi" and "Go" on 2 Mar 09:00:00,
     * repeating daily, gives key "7" and value "HiGo|Y|2|2|9|0|0|true|1", where Y is the year and
     * month is already 0-based.
     */
    public static void SaveOneToFile(int id, String title, String message,int year,int month,int day,int hour,int minute,int second,boolean isRepeatDay, int repeatDay){
        SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(FileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String key = String.valueOf(id);
        String value = title + message + SplitString + String.valueOf(year) + SplitString + String.valueOf(month) + SplitString + String.valueOf(day) + SplitString + String.valueOf(hour) + SplitString + String.valueOf(minute) + SplitString + String.valueOf(second) + SplitString + String.valueOf(isRepeatDay) + SplitString + String.valueOf(repeatDay);

        if (sharedPreferences.contains(key))
            editor.remove(key);// 先将原来存在的删除

        editor.putString(key, value);
        boolean isSuccess = editor.commit();// 提交修改
        if (isSuccess) {
            Log.d(TAG,"保存通知到文件成功:   "+key + "|" + value);
        } else {
            Log.d(TAG,"保存通知到文件失败:   "+key + "|" + value);
        }
    }

    public static void NotificationMessageImp(int id, String title, String message,int year,int month,int day,int hour,int minute,int second,boolean isRepeatDay, int repeatDay){
        // Starts from the current time and overwrites year through second, so milliseconds keep
        // their current value. month must be 0-based (Calendar.MONTH), which both
        // NotificationMessage overloads ensure.
        Date curDate = new Date(System.currentTimeMillis());
        Calendar date = Calendar.getInstance();
        date.setTime(curDate);

        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DATE, day);
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, minute);
        date.set(Calendar.SECOND, second);

        // A time already past is moved forward one day when repeating; otherwise no alarm is set.
        // Only one day is added, so a repeating time more than a day in the past is still in the
        // past.
        if(date.getTimeInMillis() < curDate.getTime()) {
            if(isRepeatDay)
                date.add(Calendar.DAY_OF_YEAR, 1); //推一天
            else
                return;
        }

        // Adds 1 back to the month so the log shows a 1-based month.
        Log.d(TAG,"通知时间：" + date.get(Calendar.YEAR) + (date.get(Calendar.MONTH) + 1) + date.get(Calendar.DATE) + "|" + date.get(Calendar.HOUR_OF_DAY) + ":" + date.get(Calendar.MINUTE) + ":" + date.get(Calendar.SECOND));
        AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(UnityPlayer.currentActivity, Unity3dNotificationManager.class); // 创建Intent对象
        intent.putExtra("message", message);
        intent.putExtra("id", id);
        intent.putExtra("title", title);

        intent.setAction(TIME_TOGGLE);
        // The id is the request code. A later call with the same id matches this PendingIntent and
        // updates its title and message, so its alarm replaces the earlier one, and CleanNotification
        // can cancel it.
        PendingIntent sender = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The interval is repeatDay whole days; for example, repeatDay 3 fires every 72 hours from
        // the first trigger time.
        if (isRepeatDay){
            am.setRepeating(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), repeatDay * AlarmManager.INTERVAL_DAY, sender);
        }
        else{
            am.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), sender);
        }
    }

    /**
     * Takes a 1-based month, for example 3 for March, passed on as 2, and repeats daily when
     * isRepeatDay is true. The entry is saved even when NotificationMessageImp set no alarm
     * because the time had passed.
     */
    public static void NotificationMessage(int id, String title, String message,int year,int month,int day,int hour,int minute,int second,boolean isRepeatDay){
        NotificationMessageImp(id,title,message,year,month -1,day,hour,minute,second,isRepeatDay,1);
        SaveOneToFile(id,title,message,year,month -1,day,hour,minute,second,isRepeatDay,1);
    }

    /**
     * Same as the overload above, but the repeat interval is repeatDay days instead of 1.
     */
    public static void NotificationMessage(int id, String title, String message,int year,int month,int day,int hour,int minute,int second,boolean isRepeatDay, int repeatDay){
        NotificationMessageImp(id,title,message,year,month -1,day,hour,minute,second,isRepeatDay,repeatDay);
        SaveOneToFile(id,title,message,year,month -1,day,hour,minute,second,isRepeatDay,repeatDay);
    }


    /**
     * Cancels the alarm for each saved id, then clears the whole store. Alarms whose ids were
     * never saved are not cancelled.
     */
    public static void CleanNotification(){
        Log.d(TAG,"CleanNotification......");
        AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(FileName, Context.MODE_PRIVATE);
        Map<String, ?> listMessage = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : listMessage.entrySet()) {
            // Keys are written by SaveOneToFile as String.valueOf(id), so they parse back to the
            // scheduling ids.
            int id = Integer.parseInt(entry.getKey());
            Intent intent = new Intent(UnityPlayer.currentActivity, Unity3dNotificationManager.class); // 创建Intent对象
            intent.setAction(TIME_TOGGLE);
            // Same request code, action and target class as in NotificationMessageImp; extras do
            // not affect PendingIntent matching, so this returns the scheduled PendingIntent and
            // cancels its alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, 0);
            am.cancel(pendingIntent);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }
}
