package ru.velletra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    public Context context = this;
    public SharedPreferences Prefs;

    public void LogShow(String text) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
    }
    @Override
    public void onDeletedMessages(){
    }
    @Override
    public void onNewToken(String newToken){
        SharedPreferences.Editor editor = Prefs.edit();
        editor.putString("FirebaseToken", newToken).apply();
        String androidId = Prefs.getString("androidID", "");
        String Request = "mod=newToken&androidId="+androidId+"&token="+newToken;
        HttpConnection connect = new HttpConnection(getApplicationContext(), Request, new CustomCallback<JSONObject>(){
            @Override
            public void onSuccess(JSONObject responseData) {}
            @Override
            public void onFailure(String errorMessage) {}
        });
        connect.execute((Void) null);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            try {
                String mess = remoteMessage.getData().get("message");
                if (mess != null) {
                    JSONObject data = new JSONObject(mess);
                    String type = data.getString("type");
                    switch (type) {
                        case "chatNewMess":
                            break;
                        case "startTrack":
                            long time = data.getLong("time");
                            Boolean useTimezone = data.getBoolean("timeZone");
                            Boolean clearTrack = data.getBoolean("clearTrack");
                            if (time == 1L) {
                                Intent intent = new Intent(context, TrackService.class);
                                if (clearTrack) {
                                    intent.setAction("START_TRACK_CLEAR");
                                } else {
                                    intent.setAction("START_TRACK");
                                }
                                context.startService(intent);
                            } else {
                                startAlarmManager(time, useTimezone);
                            }
                            break;
                        case "saveTrack":
                            Intent intent = new Intent(context, TrackService.class);
                            intent.setAction("SAVE_TRACK");
                            context.startService(intent);
                            break;
                        case "newMess":
                            Notif notif = new Notif(context);
                            if (notif.checkNotificationPerm(false)) {
                                String messData = data.getString("messData");
                                try {
                                    JSONObject DAT = new JSONObject(messData);
                                    int chat = DAT.getInt("chat");
                                    String title = DAT.getString("title");
                                    JSONArray messArr = DAT.getJSONArray("messArr");
                                    notif.chatMain(chat, title, messArr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "notification":
                            Notif notif2 = new Notif(context);
                            if (notif2.checkNotificationPerm(false)) {
                                String messData = data.getString("messData");
                                notif2.sendData(messData);
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void startAlarmManager(long time, boolean useTimezone) {
        TimeZone tz = TimeZone.getDefault();

        long alarmTime = time;
        if (useTimezone) {
            long offset = tz.getOffset(time);
            if (offset >= 3 * 3600000) {
                offset -= 3 * 3600000;
            } else {
                offset -= 3 * 3600000;
            }
            alarmTime = time + offset;
        }
        // Set the alarm here.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("START_TRACK");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (pendingIntent != null && alarmManager != null) {
            boolean canSchedule = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                canSchedule = alarmManager.canScheduleExactAlarms();
            }
            if (canSchedule) {
                if (time != 0) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
                } else {
                    alarmManager.cancel(pendingIntent);
                }
            }
        }
    }
}
