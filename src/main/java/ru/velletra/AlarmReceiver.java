/*
 * Handles alarm and notification-action broadcasts: it can persist a recording flag and start
 * TrackService, and it can cancel one notification by id. A polling path builds a GET request from
 * stored device data and last-seen ids. A worker thread then parses the reply, schedules the next
 * exact alarm from the server's reload interval, merges chat data into a stored unread list, posts
 * per-chat and summary notifications, and finally posts general notifications. State persists as
 * strings in two SharedPreferences files: "PREFS" holds the recording flag, and "JSON" holds
 * request data, unread chats and last-seen ids. The context field is assigned only in onReceive,
 * and every helper that touches preferences or notifications reads it, so onReceive must run on an
 * instance before those helpers.
 */
package ru.velletra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver  extends BroadcastReceiver {
    //Общие параметры
    public  Context context;
    /**
     * Assigned only in onReceive, in the cancel branch; messageNotif uses this field directly, and
     * notification passes it on to sendNotif.
     */
    NotificationManager notificationManager = null;
    public final int alarmReceiverTimeReload = 300;


    //Параметры сообщений
    Integer notificDelete;
    /**
     * Checked by notification() before posting: an id present here is not posted again.
     */
    Map<Integer, Integer> notifShow = new HashMap<>();
    /**
     * Chat ids present here are not reposted by messageNotif unless they arrived as new; a
     * cancelled chat id is removed from it.
     */
    Map<Integer, Integer> notifShowChat = new HashMap<>();

    /**
     * Diagnostic hook called throughout with trace strings. Its body is empty, so the messages are
     * discarded and only the string building is done.
     */
    public  void LogShow(String message){
    }

    /**
     * Entry point for the poll alarm, START_TRACK and the per-chat mark-read or swipe actions. It
     * always ends by deciding whether TrackService must be running.
     */
    @Override
    public void onReceive(Context cont, Intent intent) {
        // Stored first because getJson, saveJson and the notification builders all read this
        // field.
        context = cont;
        SharedPreferences Prefs = cont.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // 0 means no recording. The flag is persisted, so once START_TRACK has been seen, a later
        // alarm broadcast with no action also restarts the service.
        int rec = Prefs.getInt("TrackRec", 0);

        if (intent != null) {
            final String act = intent.getAction();
            if (act != null) {
                // Any other action leaves the stored flag unchanged.
                if (act.equals("START_TRACK")) {
                    SharedPreferences.Editor mEditor = Prefs.edit();
                    // apply writes asynchronously, so the local rec is set as well and this same
                    // call acts on it without re-reading.
                    mEditor.putInt("TrackRec", 1).apply();
                    rec = 1;
                }
            }
            if (intent.hasExtra("VelleTraCancelNotif")) {
                // The extra is a decimal string (mark-read actions put "" + chatId); non-numeric
                // text makes Integer.valueOf throw NumberFormatException. The value is kept in
                // notificDelete so that messageNotif on this instance can drop that chat too.
                notificDelete = Integer.valueOf(intent.getStringExtra("VelleTraCancelNotif"));
                notificationManager = (NotificationManager) cont.getSystemService(Context.NOTIFICATION_SERVICE);
                // Chat notifications use the chat id as their notification id and the summary uses
                // 0, so this removes one chat notification or the summary.
                notificationManager.cancel(notificDelete);
            }
        }

        //Запускаем запись если требуется
        Notif notif = new Notif(context);
        // The result of the Notif check chooses between the version-dependent start below and a
        // plain startService.
        if (notif.checkNotificationPerm(false)) {
            if (rec == 1) {
                // From Android O on, a service started from the background must go through
                // startForegroundService and then call startForeground itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, TrackService.class));
                } else {
                    context.startService(new Intent(context,TrackService.class));
                }
            }
        }
        else {
            // When the check fails, a plain startService is used on every API level.
            if (rec == 1) context.startService(new Intent(context,TrackService.class));
        }
    }

    /**
     * Builds the polling URL and passes it to getResponse, which does the network work on its own
     * thread, so this method returns at once.
     */
    public void sendRequest(){
        LogShow("REQUEST SEND");
        String id = "0";
        String  version = "0";
        String sdk = "0";

        //Получаем  данные о приложении и телефоне (номер версии, номер версии андроид и id)
        String RequestString = getJson("RequestString");
        // Keys are read in the order id, sdk, version. A missing key stops there: a missing sdk
        // keeps the parsed id but leaves sdk and version at "0". An empty RequestString throws at
        // the constructor and leaves all three at "0".
        try {
            JSONObject d = new JSONObject(RequestString);
            id = d.getString("id");
            sdk = d.getString("sdk");
            version = d.getString("version");
        }
        catch (org.json.JSONException e) {
            e.printStackTrace();
        }


        //Загружаем последние id прочитанных сообщений и уведомлений
        String localLastMess = getJson("lastMess");
        // lastMess holds "chatId:lastId," pairs as written by saveLastId, e.g. "5:120,7:33,";
        // lastNotif holds the highest general notification id as decimal text. Both go into the
        // query string exactly as stored, without URL encoding.
        String localLastNotif = getJson("lastNotif");

        LogShow("["+localLastMess + "]" + "https://api.messages.example/getMess.php?mod=load&androidId="+id+"&sdk="+sdk+"&version="+version+"&chat="+localLastMess+"&notif="+localLastNotif);
        getResponse("https://api.messages.example/getMess.php?mod=load&androidId="+id+"&sdk="+sdk+"&version="+version+"&chat="+localLastMess+"&notif="+localLastNotif);
    }

    public String getJson(String name) {
        SharedPreferences mPrefs = context.getSharedPreferences("JSON", Context.MODE_PRIVATE);
        // An absent key reads as an empty string, never null, so callers compare with "" instead
        // of checking for null.
        return mPrefs.getString(name, "");
    }

    public void saveJson(String name, String json) {
        SharedPreferences mPrefs = context.getSharedPreferences("JSON", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        // apply returns before the write reaches disk, but getJson sees the new value at once.
        mEditor.putString(name, json).apply();
    }

    /**
     * После выполнения запроса запускает обратную связь через заданное время
     * @param toStart Интервал в секундах, через который требуется обратная связь
     */
    public  boolean startAlarmManager(int toStart){
        LogShow("ALARM RECEIVER START ALARM "+toStart);

        // The intent carries no action or extras, so when the alarm fires, onReceive only
        // re-checks the recording flag and does not cancel any notification.
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent;
        // Request code 0 with this same explicit intent yields the same PendingIntent on every
        // call, and AlarmManager replaces an alarm whose PendingIntent matches, so only one poll
        // alarm is pending. FLAG_IMMUTABLE exists from API 23, hence the version split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: toStart 300 sets the trigger five minutes after now; 0 or a negative value puts
        // it at or before now, and the alarm fires right away.
        calendar.add(Calendar.SECOND, toStart);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        // Always returns false; getResponse ignores the result.
        return  false;
    }

    //Подгружает изображение для пушей
    protected Bitmap loadImg(String imgUrl){
        // Blocking network read, so it is called only from the worker threads started in
        // notification(). It returns null on an IOException or when BitmapFactory cannot decode
        // the bytes, and sendNotif then falls back to the text style.
        try {
            //Загружаем изображение
            URL url = new URL(imgUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream in = connection.getInputStream()) {
                return  BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  null;
    }

    //Показывеам уведомление
    public void notification(JSONArray notifs){
        String title, channel, sumaryText,text,img,url,activity,data;
        int id;
        JSONArray bigText;
        // Starts at 0 so an absent or empty lastNotif counts as nothing seen; otherwise the stored
        // text must parse as an int.
        int localLastNotif = 0;

        //Обрабатываем оповещения
        String lastN = getJson("lastNotif");
        if (lastN != null) {
            if (!lastN.equals("")) {
                localLastNotif = Integer.parseInt(lastN);
            }
        }

        for (int i = 0; i < notifs.length(); i++) {
            try {
                JSONObject d = notifs.getJSONObject(i);
                id = d.getInt("id");
                // The maximum is raised before the other keys are read, so an item that then fails
                // to parse still counts toward the saved id. Items at or below the stored id are
                // not skipped. Example: stored "10" with ids 12 then 11 saves "12".
                if (localLastNotif < id) localLastNotif = id;

                // getString and getJSONArray throw when a key is absent, so each item must carry
                // all nine keys, even as empty strings or arrays.
                title = d.getString("title");
                channel = d.getString("channel");
                sumaryText = d.getString("sumaryText");
                text = d.getString("text");
                bigText = d.getJSONArray("bigText");
                img = d.getString("img");
                url = d.getString("url");
                activity = d.getString("activity");
                data = d.getString("data");

                if (!notifShow.containsKey(id)) {
                    // The loop variables are reassigned on each pass, so these effectively final
                    // copies are what the lambda may capture.
                    int finalId = id;
                    String finalTitle = title;
                    String finalChannel = channel;
                    String finalSumaryText = sumaryText;
                    String finalText = text;
                    JSONArray finalBigText = bigText;
                    String finalUrl = url;
                    String finalActivity = activity;
                    String finalData = data;

                    if (!img.equals("")) {
                        String finalImg = img;
                        // Posting waits on the download in a new thread; that thread calls
                        // sendNotif once the image has loaded or failed.
                        new Thread(() -> loadImageAndSendNotif(finalImg, finalId, finalChannel, finalTitle, finalSumaryText,
                                finalText, finalBigText, finalUrl, finalActivity, finalData)).start();
                    }
                    else {
                        // Without an image the notification is posted at once, on the calling
                        // thread.
                        sendNotif(id, channel, title, sumaryText, text, bigText,
                                null, url, activity, data, notificationManager);
                    }
                }

            } catch (JSONException e) {
                LogShow("JSON ERROR " + e.toString());
                // A malformed item ends the loop, so later items are not shown in this pass. The
                // maximum id reached so far is still saved below.
                break;
            }
        }
        // Written before any image thread has posted, so the stored id can run ahead of
        // notifications still being built.
        saveJson("lastNotif",""+localLastNotif);
    }

    /**
     * Body for the image threads: it blocks on the download, then posts with the bitmap, or with
     * null if the download failed.
     */
    public void loadImageAndSendNotif(String img, int id, String channel, String title, String sumaryText,
                                      String text, JSONArray bigText, String url, String activity, String data) {
        // Загрузка изображения
        Bitmap bitmap = loadImg(img);

        // Отправка уведомления
        sendNotif(id, channel, title, sumaryText,
                text, bigText, bitmap, url, activity, data, notificationManager);
    }


    //Показывеам уведомление
    public void  sendNotif(int id, String channel, String title, String sumaryText, String text,
                           JSONArray bigText, Bitmap bigImg, String url, String activity, String data, NotificationManager notificationManager){
        // Shared by the content click and the Открыть action. It opens either the url through
        // ACTION_VIEW or MainActivity with the data extra.
        PendingIntent resultPendingIntent;

        //Формируем намерение срабатывания по клику
        if(!url.equals("")) {
            // The data URI is part of PendingIntent identity, so different urls give different
            // PendingIntents despite request code 0. FLAG_CANCEL_CURRENT replaces an earlier one
            // for the same url.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            }
            else {
                resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
        }
        else {
            Intent resultIntent = new Intent(context, MainActivity.class);
            // PendingIntent identity compares actions but not extras. The per-id action keeps
            // FLAG_UPDATE_CURRENT from overwriting another notification's data extra.
            resultIntent.setAction("ShowNotif_" + id + "_action");
            resultIntent.putExtra("data", data);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Puts the parent activities declared for MainActivity beneath it, so back navigation
            // follows that hierarchy.
            stackBuilder.addNextIntentWithParentStack(resultIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            } else {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        // On Android O and later, a notification posted to a channel id that has not been created
        // is not displayed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channel);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(resultPendingIntent);
        builder.setSmallIcon(R.drawable.app_bar_icon);
        builder.addAction(R.drawable.app_bar_icon, "Открыть", resultPendingIntent);
        builder.setAutoCancel(true);
        long notifTime = Calendar.getInstance().getTimeInMillis();
        builder.setWhen(notifTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channel);
        }
        // A loaded image takes the big-picture style; without one, the bigText lines fill an inbox
        // style.
        if (bigImg != null) {
            builder.setLargeIcon(bigImg);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImg));
        }
        else {
            NotificationCompat.InboxStyle messagingStyle = new NotificationCompat.InboxStyle();
            messagingStyle.setSummaryText(sumaryText);
            // A non-string entry stops adding lines, but the lines already added stay.
            try {
                for (int i = 0; i < bigText.length(); i++) {
                    messagingStyle.addLine(bigText.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            builder.setStyle(messagingStyle);
        }

        //Устанавливаем группу и приоритет
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // The "main" group keeps these apart from the "chat" group used for chat notifications.
        builder.setGroup("main");

        Notification notification =builder.build();
        // notify with an id that is already shown replaces that notification, so the server id
        // also serves as the update key.
        notificationManager.notify(id, notification );
        LogShow("NOTIFICATION ADD MAIN |" + id + "|");
    }

    //Показываем уведомление
    public void  messageNotif(JSONArray chats, Boolean sound) {
        Notification notification;
        // Built chat notifications keyed by chat id. They are posted only after every chat has
        // been processed, in time order.
        Map<Integer, Notification> arrayNotif = new HashMap<>();

        //Список всех включеных чатов
        Map<Integer, Integer> arrChat = new HashMap<>(); //Кол-во не прочитанных собщений
        Map<Integer, Integer> arrChatTime = new HashMap<>(); //Время сообщений
        Map<Integer, Integer> arrChatNew = new HashMap<>(); //Если пришли сообщения сохраняем этот чат
        Map<Integer, String> arrTitle = new HashMap<>();
        // chat id → (message id → message object). Keying by message id lets stored and server
        // copies of the same message merge into one entry.
        Map<Integer, Map<Integer, JSONObject>> arrMess = new HashMap<>();

        // Set when a chat notification is posted or one was removed; it decides whether the
        // summary with id 0 is rebuilt.
        Boolean mainNotifUpdate = false;

        LogShow("NOTIFICATION SHOW |" + notifShowChat.toString() + "|");
        LogShow("NOTIFICATION DELETE |" + notificDelete + "|");

        //Загружаем непрочитанные, если требуется удаляем чат
        String UMString;
        // An array of {id, count, title, mess} objects written at the end of this method. An empty
        // string makes the JSONArray constructor throw, so nothing is loaded.
        UMString = getJson("unreadMess");
        LogShow("LOAD UNREAD MESS " + UMString);
        try {
            JSONArray UMArr = new JSONArray(UMString);
            LogShow("LOAD UNREAD MESS " + UMArr.length() + "|" + UMArr.toString() + "");
            for (int i = 0; i < UMArr.length(); i++) {
                Integer UMChatId;
                String UMChatTitle;
                Integer UMChatCount;
                int lastTime = 0;
                JSONArray UMMess;
                JSONObject chatArr = UMArr.getJSONObject(i);

                LogShow("LOAD UNREAD MESS " + chatArr.toString());
                // A failing getInt on id or count jumps to the outer catch, so one bad entry stops
                // the loading of every later stored chat.
                UMChatId = chatArr.getInt("id");
                //Проверяем если требуется удаляем
                boolean isDelete = false;
                if (notificDelete != null) {
                    // 0 is the summary's notification id, so dismissing the summary drops every
                    // stored chat.
                    if (notificDelete == 0) isDelete = true;
                    // Integer.equals compares values, not references.
                    if (UMChatId.equals(notificDelete)) {
                        isDelete = true;
                        LogShow("NOTIFICATION DELETE OK |" + notificDelete + "|");
                        mainNotifUpdate = true;
                        LogShow("NOTIFI UPDATE 000  " + notificDelete + "");
                    }
                }

                //Если удаление не требуется, добавляем чат и его сообщения в список
                if (!isDelete) {
                    UMChatCount = chatArr.getInt("count");
                    UMChatTitle = chatArr.getString("title");
                    arrTitle.put(UMChatId, UMChatTitle);
                    arrChat.put(UMChatId, UMChatCount);
                    LogShow("UNREA LOCAL ADD CHAT |" + UMChatId + "|" + UMChatTitle);

                    //Сохранённые сообщения чата
                    try {
                        UMMess = chatArr.getJSONArray("mess");
                        if (!arrMess.containsKey(UMChatId)) {
                            Map<Integer, JSONObject> arrMessnew = new HashMap<>();
                            for (int j = 0; j < UMMess.length(); j++) {
                                JSONObject messArr = UMMess.getJSONObject(j);
                                int messId = messArr.getInt("id");
                                int messTime = messArr.getInt("time");
                                arrMessnew.put(messId, messArr);
                                // lastTime ends as the newest message time among the stored
                                // messages of this chat.
                                if (lastTime < messTime) lastTime = messTime;
                            }
                            arrMess.put(UMChatId, arrMessnew);
                        }
                    } catch (JSONException e) {
                        // A missing or malformed mess array keeps the chat's count and title but
                        // leaves it without messages or a time.
                        LogShow("JSON ERROR 1 " + e.toString());
                    }

                    //Времени последнего сообщение
                    if (lastTime != 0) arrChatTime.put(UMChatId, lastTime);
                }
            }
        } catch (JSONException e) {
            LogShow("JSON ERROR " + e.toString());
        }

        //Удаляем требуемое уведомление
        if(notificDelete!=null) {
            // Cancels the notification itself. The chat's data was already left out during the
            // load, so it is not saved again unless the server sends it in chats.
            notificationManager.cancel(notificDelete);
            if (notifShowChat.containsKey(notificDelete)) notifShowChat.remove(notificDelete);
            mainNotifUpdate = true;
            LogShow("NOTIFICATION CANCEL |" + notificDelete + "|");
        }
        LogShow("MAIN NOTIFICATION UPDATE |" + mainNotifUpdate + "|");

        LogShow("CHAT TIME " + arrChatTime.toString());
        String channelName  = "VelleTraMess";

        // Добавлем не прочитанные сообщения
        String chName;
        int chatId, lastId, countMess, i, m, lastTime;
        JSONArray chatMess;
        JSONObject messArr;
        int countNewMess = 0;

        //Иконка общего уведомления о сообщениях
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_foreground);
        try {
            for (i = 0; i < chats.length(); i++) {
                JSONObject chat = chats.getJSONObject(i);
                chatId = chat.getInt("id");
                chName = chat.getString("chName");
                lastId = chat.getInt("lastId");
                countMess = chat.getInt("newMess");
                lastTime = chat.getInt("lastTime");
                // Only logged below; the summary uses summMess instead.
                countNewMess += countMess; //Увеличиваем счетчик непрочитанных собщений
                arrTitle.put(chatId, chName);
                // The server's time replaces any stored time for this chat.
                arrChatTime.put(chatId, lastTime);
                if (!arrChat.containsKey(chatId)) {
                    arrChat.put(chatId, countMess);
                } else {
                    //Чат уже есть, суммируем количество
                    int chVal = arrChat.get(chatId);
                    // Counts add up. Example: a chat stored with 2 unread that arrives with
                    // newMess 3 becomes 5.
                    arrChat.put(chatId, chVal + countMess);
                }
                chatMess = chat.getJSONArray("mess");
                LogShow("CHAT  " + chatId + "|" + lastId + "|" + chatMess.length());
                Map<Integer, JSONObject> MessArrs = new HashMap<>();
                if (!arrMess.containsKey(chatId)) {
                    for (m = 0; m < chatMess.length(); m++) {
                        messArr = chatMess.getJSONObject(m);
                        int messId = messArr.getInt("id");
                        MessArrs.put(messId, messArr);
                        LogShow("CHAT MESS NEW  " + chatId + "| " + messId + " | " + messArr.toString() + "");
                    }
                    arrMess.put(chatId, MessArrs);
                } else {
                    // The same map object is updated in place, and a server message whose id is
                    // already stored replaces the stored copy.
                    MessArrs = arrMess.get(chatId);
                    for (m = 0; m < chatMess.length(); m++) {
                        messArr = chatMess.getJSONObject(m);
                        int messId = messArr.getInt("id");
                        MessArrs.put(messId, messArr);
                        LogShow("CHAT MESS NEW  " + chatId + "| " + messId + " | " + messArr.toString() + "");
                    }
                    arrMess.put(chatId, MessArrs);
                }
                LogShow("RESULT TRUE save 2  " + chatId + ", " + lastId + "|" + arrMess.toString());
                // Records the newest message id per chat, so that the next poll's chat parameter
                // reports it.
                saveLastId(chatId, lastId);

                // Marks the chat as new. This forces its notification to be built and posted even
                // outside the top four.
                arrChatNew.put(chatId, 1);
            }
        } catch (JSONException e) {
            // A JSON error aborts the remaining server chats; chats merged before it are kept.
            e.printStackTrace();
        }
        LogShow("CHAT ARR NEW " + arrChatNew.toString());
        //Ищем последнии сообщения
        ArrayList<Integer> list = new ArrayList<Integer>();

        //Собираем в список последнии сообщения
        //Сортируем список
        ArrayList<Integer> arrTime = new ArrayList<Integer>();
        Integer chTime;
        for (Map.Entry entry : arrChatTime.entrySet()) {
            chTime = (Integer) entry.getValue();
            arrTime.add(chTime);
        }
        LogShow("CHAT TIME NOT SORT "+arrTime.toString());
        // Newest first, so the first four positions are the most recent chats.
        Collections.sort(arrTime, Collections.reverseOrder());
        LogShow("CHAT TIME SORT "+arrTime.toString());

        //Показываем 4 последних чата, остальные уведомления убираем
        LogShow("CHAT TIME DEL " + arrTime.size());
        // Maps each time back to a chat by scanning arrChatTime; when chats share a time, the
        // entry met last is chosen for each of them. Example: 7→500, 3→900, 9→700, 4→100, 5→300
        // sorts to 900, 700, 500, 300, 100, so chats 3, 9, 7 and 5 are kept and 4 is cancelled.
        for (int ch = 0; ch < arrTime.size(); ch++) {
            lastTime = arrTime.get(ch);
            chatId = 0;
            for (Map.Entry entry : arrChatTime.entrySet()) {
                chTime = (Integer) entry.getValue();
                // Integer is compared with int here, so the value is unboxed and compared
                // numerically.
                if (chTime == lastTime) chatId = (Integer) entry.getKey();
            }
            if (ch < 4) {
                LogShow("NOTIF ADD " + chatId + "|" + lastTime);
                list.add(chatId); //Добавляем
            }
            else {
                LogShow("CANCCEL NOTIF" + chatId + "|" + lastTime);
                notificationManager.cancel(chatId);
            }
        }

        LogShow("NOTIF ARR SHOW " + list.toString());

        int summMess = 0;
        int summChat = 0;
        int ArrChId;
        int ArrChCount;
        String ArrChTitle;
        LogShow("CHAT TIME 1 " + countNewMess + " | " + arrChatTime.toString());

        //Сохранение остальных оповщений
        JSONArray UMArrSave = new JSONArray();
        // Every remaining chat, shown or not, counts toward the summary and is written back to
        // storage.
        for (Map.Entry entry : arrChat.entrySet()) {
            //Общие значения
            ArrChId = (int) entry.getKey();
            ArrChCount = (int) entry.getValue();
            ArrChTitle = arrTitle.get(ArrChId);
            summMess += ArrChCount;
            summChat++;

            //Значения для показа и сохранения значений
            ArrayList<String> arrChatNotifLine = new ArrayList<>();
            chName = ArrChTitle;
            String lastMessText = "";
            JSONArray SaveArrayMess = new JSONArray();

            LogShow("SHOW NOTIFICATION CHAT " + ArrChId + "|" + ArrChCount + "|" + arrChatNew.containsKey(ArrChId));

            //Заполняем Array сообщений
            if (arrMess.containsKey(ArrChId)) {
                Map<Integer, JSONObject> MessArrs = arrMess.get(ArrChId);
                ArrayList<Integer> sortedKeys = new ArrayList<Integer>(MessArrs.keySet());
                // Message ids are sorted descending and treated as newest first. Only the first
                // seven go to storage and become inbox lines, and the j == 0 entry supplies the
                // collapsed text.
                Collections.sort(sortedKeys,Collections.reverseOrder());
                for(int  j = 0; j< sortedKeys.size();j++) {
                    int key = sortedKeys.get(j);
                    if (MessArrs.containsKey(key)) {
                        JSONObject ArrMessObj = MessArrs.get(key);
                        if (j < 7) {
                            SaveArrayMess.put(ArrMessObj);
                            try {
                                String messName = ArrMessObj.getString("name");
                                String messText = ArrMessObj.getString("mess");
                                arrChatNotifLine.add("" + messName + ": " + messText + "");
                                if (j == 0) lastMessText = messName + ": " + messText;
                            } catch (JSONException e) {
                                // A message missing name or mess is still saved, but it adds no
                                // line.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            //Сохраняем массив
            try {
                JSONObject dat = new JSONObject();
                dat.put("id", ArrChId);
                dat.put("count", ArrChCount);
                dat.put("title", "" + ArrChTitle);
                dat.put("mess", SaveArrayMess);
                UMArrSave.put(dat);
                LogShow("UNREAD MESS ADD " + dat.toString() + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //Проверяем показывать ли данное оповещение?
            boolean chIsShow = false;
            int chId;

            //Если чат в списке либо это новый чат, который не был показан
            for (int ch = 0; ch < list.size(); ch++) {
                chId = list.get(ch);
                if (chId == ArrChId) {
                    chIsShow = true;
                }
            }
            if (arrChatNew.containsKey(ArrChId)) {
                chIsShow = true;
            }

            if (chIsShow) {
                NotificationCompat.InboxStyle messagingStyle = new NotificationCompat.InboxStyle();
                messagingStyle.setSummaryText("" + ArrChTitle);
                if (arrChatNotifLine.size() > 0) {
                    for (int j = 0; j < arrChatNotifLine.size(); j++) {
                        messagingStyle.addLine(arrChatNotifLine.get(j));
                    }
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentText(lastMessText);
                builder.setSmallIcon(R.drawable.app_bar_icon);
                builder.setContentTitle(chName);
                builder.setStyle(messagingStyle);
                long notifTime = Calendar.getInstance().getTimeInMillis();
                if (arrChatTime.containsKey(ArrChId)) {
                    Integer chatTime = arrChatTime.get(ArrChId);
                    // Times are in seconds and setWhen takes milliseconds, e.g. 900 becomes
                    // 900000. The cast to long comes before the multiply, so the product cannot
                    // overflow int.
                    notifTime = (long) chatTime;
                    notifTime = notifTime * 1000;
                }
                builder.setWhen(notifTime);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(channelName);
                }

                //Устанавливаем группу и приоритет
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setGroup("chat");

                //Намерение открытия чата
                Intent resultIntent = new Intent(context, MainActivity.class);
                // The per-chat action keeps these PendingIntents distinct under request code 0, so
                // each chat's data extra survives FLAG_UPDATE_CURRENT.
                resultIntent.setAction("ShowChatBtn_" + ArrChId + "_action");
                resultIntent.putExtra("data", "{\"type\":\"chat\",\"id\":\"" + ArrChId + "\"}");
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(resultIntent);
                PendingIntent resultPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                builder.addAction(R.drawable.app_bar_icon, "Открыть ЧАТ", resultPendingIntent);

                //Действие «прочитано», оно же срабатывает при смахивании уведомления
                Intent snoozeIntent = new Intent(context, AlarmReceiver.class);
                // The per-chat action keeps the broadcast PendingIntents distinct. The extra makes
                // onReceive cancel the notification with this chat id.
                snoozeIntent.setAction(ArrChId + "snooze_action");
                snoozeIntent.putExtra("VelleTraCancelNotif", "" + ArrChId);
                snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent snoozePendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    snoozePendingIntent = PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    snoozePendingIntent = PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                builder.addAction(R.drawable.app_bar_icon, "Пометить как прочитанное", snoozePendingIntent);
                // Swiping the notification away sends the same broadcast as the mark-read action.
                builder.setDeleteIntent(snoozePendingIntent);
                notification = builder.build();
                arrayNotif.put(ArrChId, notification);
            }
        }

        //Сохранение
        saveJson("unreadMess", UMArrSave.toString());

        //Вывод уведомлений
        Collections.sort(arrTime);
        LogShow("ARR TIME SORT " + arrTime.toString());
        for (int l = 0; l<arrTime.size();l++) {
            lastTime = arrTime.get(l);
            chatId = 0;
            for (Map.Entry entry : arrChatTime.entrySet()) {
                chTime = (Integer) entry.getValue();
                if (chTime == lastTime) chatId = (Integer) entry.getKey();
            }

            // 0 is the scan's not-found default and also the summary's notification id.
            if (chatId != 0) {
                for (int ch = 0; ch < list.size();  ch++) {
                    int chId = list.get(ch);
                    if (chatId == chId) {
                        LogShow("NOT ARR SHOW " + chId);
                        boolean chIsShow = false;
                        if (arrChatNew.containsKey(chId)) {
                            chIsShow = true;
                            LogShow("NOT ARR SHOW " + chId + " 1");
                        }
                        // A built notification is reposted unless its chat is in notifShowChat;
                        // new chats are reposted in either case.
                        if (arrayNotif.containsKey(chId)) {
                            if (!notifShowChat.containsKey(chId)) {
                                chIsShow = true;
                            }
                            LogShow("NOT ARR SHOW " + chId + "  2");
                        }
                        if (chIsShow) {
                            LogShow("NOT ARR SHOW UPDATE " + chId);
                            notification = arrayNotif.get(chId);
                            notificationManager.notify(chId, notification);
                            mainNotifUpdate = true;
                        }
                    }
                }
            }
        }

        //Показываем уведомление
        if (summChat == 0) {
            mainNotifUpdate = false;
            notificationManager.cancel(0);
        }
        if (mainNotifUpdate) {
            // Example: summMess 5 and summChat 2 give "5 сообщений из 2 чатов".
            String SummTitle = summMess + " " + plurals(summMess, "сообщение", "сообщения", "сообщений") + " из " + summChat + " " + plurals(summChat, "чата", "чатов", "чатов");
            LogShow("NOTIFI SUMM TITLE " + summMess + "| " + SummTitle);
            NotificationCompat.InboxStyle summaryStyle = new NotificationCompat.InboxStyle();
            summaryStyle.setSummaryText(SummTitle);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName);
            builder.setContentTitle(SummTitle);
            builder.setContentText(SummTitle);
            builder.setSmallIcon(R.drawable.app_bar_icon);
            // The poll passes true. With false, the summary updates without sound.
            if (!sound) builder.setSilent(true);
            builder.setLargeIcon(icon);
            builder.setStyle(summaryStyle);
            builder.setGroup("chat");
            // Marked as the summary of the "chat" group, so the system can bundle the per-chat
            // notifications under it.
            builder.setGroupSummary(true);

            Notification summaryNotification = builder.build();
            notificationManager.notify(0, summaryNotification);
        }
    }

    /**
     * Picks a noun form by Russian number agreement: text1 for a last digit 1, text2 for last
     * digits 2 to 4, and text3 otherwise, with 0 and 11 to 19 (mod 100) always giving text3.
     * Examples: 1 and 21 give text1, 3 gives text2, 12 and 25 give text3.
     */
    private String plurals(Integer n, String text1, String text2, String text3){
        String result = "";
        if(n == 0){
            result = text3;
        }else {
            Integer n1 = Math.abs(n) % 100;
            Integer n2 = n1 % 10;
            if (n1 > 10 && n1 < 20) {
                result = text3;
            } else {
                if (n2 > 1 && n2 < 5) {
                    result = text2;
                } else {
                    if (n2 == 1) {
                        result = text1;
                    } else {
                        result = text3;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Rewrites lastMess while keeping its order. The pair for chId gets the new id, or a new pair
     * is appended. Example: "5:120,7:33," with chId 7 and last 40 gives "5:120,7:40,"; with chId 9
     * it gives "5:120,7:33,9:40,".
     */
    public void saveLastId(int chId, int last){
        String localLastMess = getJson("lastMess");
        String newLast = "";
        LogShow("SAVE localLastMess |"+localLastMess+"|");

        //Если 1 элемнет при появленее добавлеия
        boolean chIdIsSave = false;
        boolean firstEl = false;

        if (localLastMess.equals("")) {
            firstEl = true;
        }
        else{
            LogShow("SAVE localLastMess PROVERKA " + localLastMess);
            int chatId,lastId;
            // split drops trailing empty strings, so the trailing comma adds no entry. A string of
            // only commas splits to zero entries and falls through to firstEl.
            String[] ids = localLastMess.split(",");
            if ((ids != null)&&(ids.length!=0)) {
                for (String chStr: ids) {
                    LogShow("SAVE localLastMess chID " + chStr);
                    String[] chat = chStr.split(":");
                    if ((chat != null)&&(chat[0] != null)&&(chat[1] != null)) {
                        // Both halves must be decimal ints, or parseInt throws
                        // NumberFormatException.
                        chatId =  Integer.parseInt(chat[0]);
                        lastId =  Integer.parseInt(chat[1]);
                        if (chatId == chId) {
                            lastId = last;
                            chIdIsSave = true;
                        }
                        newLast += "" + chatId + ":" + lastId + ",";
                        LogShow("SAVE localLastMess chID " + chatId + "|" + lastId);
                    }
                }
                if (!chIdIsSave) {
                    LogShow("SAVE localLastMess NEW chID " + chId + "|" + last);
                    newLast += "" + chId + ":" +  last+ ",";
                }
            } else {
                firstEl = true;
            }


        }
        if (firstEl) {
            newLast += "" + chId + ":" +  last+",";
        }

        //Сохраняем
        saveJson("lastMess",newLast);
        LogShow("SAVE localLastMess NEW " + newLast);
    }

    /**
     * Android refuses network access on the main thread, so the request runs on a new thread, and
     * that thread also parses and acts on the reply.
     */
    public void getResponse(final String host) {
        Thread checkServer = new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(host);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    int code = connection.getResponseCode();
                    StringBuilder response = new StringBuilder();
                    // Only a 200 body is read, with lines joined without separators, which JSON
                    // parsing tolerates. With any other code the response stays empty, the
                    // JSONObject constructor throws, and nothing is processed or rescheduled.
                    if(code == 200){
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                            String currentLine;
                            while((currentLine = br.readLine()) != null){
                                response.append(currentLine);
                            }
                        }
                    }
                    LogShow("RESPONCE " + response.toString());

                    //Обрабатываем ответ
                    JSONObject d;
                    JSONArray chats,notif;

                    try {
                        d = new JSONObject(response.toString());
                        boolean result = d.getBoolean("result");

                        // A false result leaves notifications and the alarm untouched.
                        if (result) {
                            LogShow("RESULT TRUE ");
                            JSONObject dat = d.getJSONObject("data");

                            //Устанавливаем таймер обратной связи
                            int reload = dat.getInt("reload");
                            // Scheduled before the chat and notification steps, so the next poll
                            // is set even when those steps throw.
                            startAlarmManager(reload);

                            //Загружаем все чаты и их сообщения
                            chats = dat.getJSONArray("chats");
                            // Passing true lets the summary notification play sound.
                            messageNotif(chats,true);

                            //Уведомления
                            notif = dat.getJSONArray("notif");
                            // Runs only after messageNotif returns and only if chats parsed; a
                            // missing notif key skips the general notifications.
                            notification(notif);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        checkServer.start();
    }
}
