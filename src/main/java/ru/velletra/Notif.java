/*
 * Builds and posts the app's status-bar notifications through one NotificationManager and a
 * private preferences file, both fetched in the constructor. Chat messages go through chatMain. It
 * reads the notifications already showing and merges the lines stored in a chat's extras with the
 * new JSON messages. It then reposts the chat under its own id and, when more than one chat is
 * showing, posts a group summary with id 0 through main. Other notifications arrive as a JSON
 * string in sendData and go to sendNotif; when an image URL is given, a background thread
 * downloads the large icon first. On API 26 and later, each channel named in these calls must
 * already exist, for example through createChannel, before posting.
 */
package ru.velletra;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notif {
    NotificationManager notificationManager;
    public SharedPreferences Prefs;
    public Context context;
    public Notif(Context cont){
        context = cont;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Prefs = context.getSharedPreferences("PREFS", context.MODE_PRIVATE);
    }

    /**
     * The body is empty, so no LogShow call in this class produces output; the Log.d call in main
     * is the only logging that is written.
     */
    public void LogShow(String text){
    }

    /**
     * Returns true only when notifications can be shown. On API 33+ the POST_NOTIFICATIONS runtime
     * permission must be granted; below that, the app's notifications must be enabled in system
     * settings. When checkSwitch is true, the "SwitchNotif" preference must also be true, which it
     * is when it was never stored.
     */
    public boolean checkNotificationPerm(boolean checkSwitch){
        LogShow("CHEcK NOTIFICATION PERMISSION");
        boolean granted = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                LogShow("CHEcK NOTIFICATION PERMISSION 2 false");
                return false;
            }
        }else {
            granted = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if(!granted){
                LogShow("CHEcK NOTIFICATION PERMISSION 1 false");
                return false;
            }
        }

        if(checkSwitch){
            if(!Prefs.getBoolean("SwitchNotif", true)){
                LogShow("CHEcK NOTIFICATION PERMISSION 3 false");
                return false;
            }
        }

        LogShow("CHEcK NOTIFICATION PERMISSION 4 TRUE");
        return true;
    }

    /**
     * Creates the channel only when no channel with this id exists, so later calls with another
     * name, description or priority leave an existing channel as it was. priority picks HIGH
     * importance, otherwise MIN. Does nothing below API 26.
     */
    public void createChannel(String id, CharSequence name, String description, boolean priority){
        // NotificationChannel Id, CharSequence name, int importance
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean isCreate = false;
            List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
            for (NotificationChannel notifChann : notificationChannels){
                if(id.equals(notifChann.getId())){
                    isCreate = true;
                }
            }
            int imp = NotificationManager.IMPORTANCE_MIN;
            if(priority) imp = NotificationManager.IMPORTANCE_HIGH;
            if(!isCreate) {
                NotificationChannel channel = new NotificationChannel(id, name, imp);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public void cancelNotif(int id){
        notificationManager.cancel(id);
    }

    /**
     * Posts or refreshes the notification for one chat, using the chat number as the notification
     * id. messArr holds new messages, each an object with id, name, date and text. The running
     * count and all shown lines are stored in the notification's own extras, so the next call for
     * the same chat can rebuild from them. The caller's messArr is extended in place with the
     * older lines.
     */
    public void chatMain(int chat, String title, JSONArray messArr) {
        int allMess = 0;
        Map<Integer, Integer> notifShow = new HashMap<Integer, Integer>();
        Map<Integer, Bundle> notifShowChat = new HashMap<Integer, Bundle>();

        // Active notifications are read only on API 23+. Below that, allMess starts at 0 and the
        // chat always counts as new, so summChat becomes 1 and no summary is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : activeNotifications) {
                int tag = notification.getId();
                // Ids below 100000 are taken as chat notifications and id 0 as the group summary.
                // The summary carries no count extra, so getInt yields 0 and it adds nothing to
                // allMess. Only nonzero ids are recorded per chat, so chat ids must lie in
                // 1..99999 to be found again here.
                if (tag < 100000) {
                    Bundle extras = notification.getNotification().extras;
                    if (extras != null) {
                        int count = extras.getInt("count");
                        allMess = allMess + count;
                        if (tag != 0) {
                            notifShowChat.put(notification.getId(), extras);
                            LogShow("NOTIFICATION CHAT SHOW |" + notification.getId() + "|" + count + "| " + extras.toString());
                        }
                    }
                } else {
                    notifShow.put(notification.getId(), 1);
                    LogShow("NOTIFICATION MAIN SHOW |" + notification.getId() + "|");
                }
            }
        }

        LogShow("ALL MESS COUNT " + allMess + "| CHAT " + notifShowChat.size());
        // Number of chats showing after this post: those already visible, plus one further down if
        // this chat is not showing yet.
        int summChat = notifShowChat.size();
        int sumMess = 0;

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setSummaryText("Новые сообщения");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.app_bar_icon);

        JSONArray linesArr = new JSONArray();
        int oldCount = 0;
        String str = "";
        // Recovers this chat's previous total and its stored lines JSON; a malformed lines string
        // leaves linesArr empty, so only the new messages are shown.
        if(notifShowChat.containsKey(chat)){
            Bundle extras = notifShowChat.get(chat);
            if(extras != null){
                oldCount = extras.getInt("count");
                str = extras.getString("lines");
                if(str != null){
                    try {
                        linesArr = new JSONArray(str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            summChat = summChat + 1;
        }

        JSONArray linesArrSave = new JSONArray();
        String lastMess = "";
        int mess_id = 0;
        try {
            // Used as a set of the new message ids (keys with empty values), so stored lines with
            // the same id are not shown twice.
            JSONObject messId = new JSONObject();
            if (messArr.length() > 0) {
                for (int i = 0; i < messArr.length(); i++) {
                    JSONObject mess = messArr.getJSONObject(i);
                    int id = mess.getInt("id");
                    messId.put(id + "", "");
                }
                // Example: 2 new messages for a chat that already showed 3 give sumMess 5. With an
                // empty messArr, sumMess stays 0 even though the old lines are still shown.
                sumMess = messArr.length() + oldCount;
                allMess = allMess + messArr.length();
            }

            LogShow("2 ALL MESS COUNT " + allMess);
            LogShow("MESS ID " + messId.length() + "|" + messId.toString());

            int maxLim = 10;
            if (linesArr != null) {
                // a broken old line stops merging but the notification is still built
                try {
                    for (int i = 0; i < linesArr.length(); i++) {
                        LogShow("CHAT DATA " + i);
                        // messId does not grow inside this loop, so this stops merging at the
                        // first old line only when more than 10 new ids arrived. Otherwise every
                        // stored line whose id is not new is appended after the new messages.
                        if (messId.length() > maxLim) {
                            break;
                        }
                        LogShow("CHAT DATA " + i + " ok");
                        JSONObject mess = linesArr.getJSONObject(i);
                        int id = mess.getInt("id");
                        LogShow("CHAT DATA ID " + i + "|" + id);
                        if (!messId.has(id + "")) {
                            LogShow("CHAT DATA ID " + i + "|" + id + " ADD");
                            messArr.put(linesArr.get(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            LogShow("MESS ARR " + messArr.toString());
            // A message missing id, name, date or text throws and ends the whole block. Lines
            // added so far are kept, and lastMess and mess_id keep whatever they already held (""
            // and 0 if the first message failed).
            if (messArr.length() > 0) {
                for (int i = 0; i < messArr.length(); i++) {
                    JSONObject mess = messArr.getJSONObject(i);
                    int id = mess.getInt("id");
                    String from = mess.getString("name");
                    String date = mess.getString("date");
                    String text = mess.getString("text");
                    linesArrSave.put(mess);
                    style.addLine(from + ": " + text);
                    // The first element supplies the collapsed text and the message id sent as
                    // "last" in the open intent.
                    if (i == 0) {
                        lastMess = from + ": " + text;
                        mess_id = id;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        builder.setContentTitle(title);
        builder.setContentText(lastMess);
        builder.setStyle(style);

        LogShow("NOTIF LINES ARR |" + sumMess + "|" + messArr.toString() + "|");
        // These extras are what the active-notification scan reads back on the next call: count
        // for the totals and lines for the merge.
        Bundle bundle = new Bundle();
        bundle.putInt("count", sumMess);
        bundle.putString("lines", messArr+"");
        builder.addExtras(bundle);

        Calendar calendar = Calendar.getInstance();
        builder.setWhen(calendar.getTimeInMillis());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "VelleTraMess" channel must already exist, or the system will not show the
            // notification on API 26+.
            builder.setChannelId("VelleTraMess");
        }
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Shares the "chat" group with the summary that main posts under id 0.
        builder.setGroup("chat");

        Intent resultIntent = new Intent(context, MainActivity.class);
        // The action includes the chat number because request code 0 is used for every chat.
        // PendingIntents whose intents differ only in extras count as the same, and
        // FLAG_UPDATE_CURRENT would overwrite one chat's data with another's.
        resultIntent.setAction("ShowChatBtn_"+chat+"_action");
        // Payload for MainActivity; chat 42 with last message 917 gives
        // {"type":"chat","id":"42","last":"917"}.
        resultIntent.putExtra("data", "{\"type\":\"chat\",\"id\":\""+chat+"\",\"last\":\""+mess_id+"\"}");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent resultPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.addAction(R.drawable.app_bar_icon, "Открыть ЧАТ", resultPendingIntent);

        Intent snoozeIntent = new Intent(context, AlarmReceiver.class);
        // The per-chat action keeps each chat's broadcast PendingIntent distinct, as with the open
        // intent; AlarmReceiver receives the chat number as a string in VelleTraCancelNotif.
        snoozeIntent.setAction(chat+"snooze_action");
        snoozeIntent.putExtra("VelleTraCancelNotif", chat+"");
        snoozeIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultPendingIntent2 = PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            resultPendingIntent2 = PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.addAction(R.drawable.app_bar_icon, "Прочитано", resultPendingIntent2);
        // The same broadcast fires when the user swipes the notification away, so dismissing it
        // has the same effect as the read action.
        builder.setDeleteIntent(resultPendingIntent2);

        Notification build = builder.build();
        notificationManager.notify(chat, build);

        LogShow("FINAL NOTIF " + allMess + "|" + summChat);
        // A summary is posted only when at least two chats are showing. allMess then holds the
        // counts of all showing chats plus the new messages.
        if (summChat > 1) {
            main(allMess, summChat, false);
        }
    }

    /**
     * Posts the group summary under id 0 in the "VelleTraMess" channel, silent unless sound is
     * true. Example: 7 messages in 2 chats give the title "7 сообщений из 2 чатов".
     */
    public void main(int summMess, int summChat, boolean sound) {
        String SummTitle = summMess+" "+plurals(summMess, "сообщение", "сообщения", "сообщений")+" из "+summChat+" "+plurals(summChat, "чата", "чатов", "чатов");
        Log.d("console", " NOTIFI SUMM TITLE "+summMess+"| "+SummTitle);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setSummaryText(SummTitle);
        NotificationCompat.Builder builderSumm = new NotificationCompat.Builder(context, "VelleTraMess");
        builderSumm.setContentTitle(SummTitle);
        builderSumm.setContentText(SummTitle);
        builderSumm.setSmallIcon(R.drawable.app_bar_icon);
        if(sound == false) {
            builderSumm.setSilent(true);
        }
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_foreground);
        builderSumm.setLargeIcon(icon);
        builderSumm.setStyle(style);
        builderSumm.setGroup("chat");
        builderSumm.setGroupSummary(true);
        Notification buildSumm = builderSumm.build();
        notificationManager.notify(0, buildSumm);
    }
    /**
     * Starts a new thread for each call because loadImg does network I/O, then posts from that
     * thread. A failed download passes null, so the notification appears without a large icon.
     */
    public void sendNotifImg(int id, String channel, String title, String sumaryText, String text, String bigText, JSONArray bigTextArr, String img, String url, String activity, String data){
        new Thread(() -> {
            Bitmap bitm = loadImg(img);
            sendNotif(id, channel, title, sumaryText, text, bigText, bigTextArr, bitm, url, activity, data);
        }).start();
    }

    /**
     * Expects a JSON object with every key present: id, title, channel, sumaryText, text, bigText,
     * bigTextArr, img, url, activity and data. A missing or wrongly typed key throws, is caught,
     * and nothing is posted. An empty img posts at once without a picture.
     */
    public void sendData(String data){
        JSONObject DAT;
        try {
            DAT = new JSONObject(data);
            int id = DAT.getInt("id");
            String title = DAT.getString("title");
            String channel = DAT.getString("channel");
            String sumaryText = DAT.getString("sumaryText");
            String text = DAT.getString("text");
            String bigText = DAT.getString("bigText");
            JSONArray bigTextArr = DAT.getJSONArray("bigTextArr");
            String img = DAT.getString("img");
            String url = DAT.getString("url");
            String activity = DAT.getString("activity");
            String openData = DAT.getString("data");
            if(!img.equals("")){
                sendNotifImg(id, channel, title, sumaryText, text, bigText, bigTextArr, img, url, activity, openData);
            }else{
                sendNotif(id, channel, title, sumaryText, text, bigText, bigTextArr, null, url, activity, openData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping opens url in a viewer when url is non-empty, otherwise MainActivity with data as its
     * "data" extra; the same PendingIntent also backs the Open action.
     */
    public void sendNotif(int id, String channel, String title, String sumaryText, String text, String bigText, JSONArray bigTextArr, Bitmap bigImg, String url, String activity, String data){
        PendingIntent contentIntent;
        if(!url.equals("")){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            }else{
               contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
        }else{
            Intent resultIntent = new Intent(context, MainActivity.class);
            // The id in the action keeps the PendingIntents of different notifications apart, as
            // in chatMain.
            resultIntent.setAction("ShowNotifShowNotif_"+id+"_action");
            resultIntent.putExtra("data", data);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(resultIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.app_bar_icon);
        builder.addAction(R.drawable.app_bar_icon, "Открыть", contentIntent);
        builder.setAutoCancel(true);

        Calendar calendar = Calendar.getInstance();
        builder.setWhen(calendar.getTimeInMillis());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channel);
        }

        if(bigImg != null) {
            builder.setLargeIcon(bigImg);
        }

        // An empty bigText selects an inbox of the bigTextArr lines with sumaryText as summary; an
        // entry that fails to read stops adding lines, but the notification is still posted.
        // Otherwise bigText is shown as expanded text.
        if(bigText.equals("")){
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setSummaryText(sumaryText);
            try {
                for (int b = 0; b < bigTextArr.length(); b++) {
                    style.addLine(bigTextArr.getString(b));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            builder.setStyle(style);

        }else{
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(bigText);
            builder.setStyle(style);
        }

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Group "main" keeps these apart from the chat group and its summary.
        builder.setGroup("main");

        Notification notification = builder.build();
        notificationManager.notify(id, notification);
    }

    /**
     * Posts an ongoing notification that opens MainActivity and returns it so the caller can use
     * the same object. bigText is shown as an inbox only when it has more than one line. On API
     * 31+ a PendingIntent must state its mutability, hence FLAG_MUTABLE there.
     */
    public Notification PushNotification(int id, String channel, String title, String text, ArrayList<String> bigText, Boolean sound) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else {
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setContentIntent(contentIntent);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channel);
        }
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_foreground);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.app_bar_icon);
        if(bigText != null){
            if(bigText.size()>1){
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for(int i = 0; i<bigText.size(); i++){
                    style.addLine(bigText.get(i));
                }
                builder.setStyle(style);
            }
        }
        if(!sound) {
            builder.setSilent(true);
        }
        builder.setLargeIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOngoing(true);
        Notification notification = builder.build();
        notificationManager.notify(id, notification);
        return notification;
    }

    /**
     * Blocks on network I/O, so it must not run on the main thread. Returns null on any
     * IOException, and decodeStream itself returns null when the bytes are not an image.
     * try-with-resources closes the stream.
     */
    protected Bitmap loadImg(String imgUrl) {
        try {
            URL url = new URL(imgUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Picks the Russian noun form for n: 1, 21 and 101 give text_1; 2-4 and 22-24 give text_2_4;
     * 0, 5-20 and 111-114 give text_5, because 11 to 19 is checked before the last digit. Example:
     * 112 becomes 12, which lies in 11..19, so text_5.
     */
    private String plurals(Integer n, String text_1, String text_2_4, String text_5) {
        if (n == 0) return text_5;
        n = Math.abs(n) % 100;
        Integer n1 = n % 10;
        if (n > 10 && n < 20) return text_5;
        if (n1 > 1 && n1 < 5) return text_2_4;
        if (n1 == 1) return text_1;
        return text_5;
    }
}
