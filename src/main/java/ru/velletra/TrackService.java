/*
 * Records a GPS track in a foreground service and uploads it to a server. Fused location fixes
 * reach onLocationChanged, which drops inaccurate, repeated or too-fast fixes and appends the rest
 * to the in-memory trackDot buffer while updating the trackData summary kept in preferences.
 * trackSave moves the buffer into the myTrack file in the external documents directory, recomputes
 * the totals from that file and refreshes the foreground notification. Saved dots also trigger
 * periodic position reports, and a server reply with finish set calls sendTrack, which uploads the
 * whole file. The TrackRec preference, set by the START_TRACK, START_TRACK_CLEAR and SAVE_TRACK
 * intent actions, decides whether startTrack begins location updates.
 */
package ru.velletra;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackService extends Service
{

public SharedPreferences Prefs;
private Context context;
public Notif notif;
public LocationRequest mLocationRequest;
private FusedLocationProviderClient fusedLocationClient;
public FilesMan filesMan;

/**
 * Minimum gap in fix time, in ms, between position reports to the server; a server reply may
 * replace it.
 */
private int SEND_GPS_TIME = 300000;
private int SEND_GPS_ACCURACY = 30;
/**
 * Fix time of the last server report; starting at 0 makes the first saved dot report at once.
 */
public long SEND_GPS_LASTTIME = 0;
/**
 * Minimum gap in fix time, in ms, between buffer flushes in trackSave; the field below holds the
 * fix time of the last flush.
 */
public long SEND_NOFIF_UPDATE = 120000;
public long SEND_NOFIF_LAST = 0;

/**
 * Running totals in metres and m/s, mirrored into trackData; ServiceSaveDot counts dots saved
 * since the service started or the track was cleared, and 0 marks the next dot as a segment start.
 */
public int TRACK_MAX_SPEED = 0;
public int TRACK_DISTANCE = 0;
public int ServiceSaveDot = 0;

/**
 * Previous fix that passed the accuracy check, updated even when its dot is not saved; 0,0 means
 * none, so the next fix gets distance 0.
 */
private double latitude;
private double longitude = 0;
public JSONObject trackData = null;
/**
 * Dots not yet written to the track file.
 */
public JSONArray trackDot = new JSONArray();
public NotificationManager notificationManager=null;

public void LogShow(String result){}

public void onCreate()
{
	super.onCreate();
	Prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
	filesMan = new FilesMan();
	try {
		// With no stored summary, "{}" parses but getInt throws, so trackData is an empty object
		// and both totals stay 0.
		String tD = Prefs.getString("trackData", "{}");
		trackData = new JSONObject(tD);
		TRACK_MAX_SPEED = trackData.getInt("speedMax");
		TRACK_DISTANCE = trackData.getInt("distance");
	} catch (JSONException e) {e.printStackTrace();}
	LOCATION_ACCURATE = Prefs.getBoolean("LocationAccurate", false);
	// Stored in seconds and converted to ms: the default 5 gives 5000.
	LOCATION_INTERVAL = (long)Prefs.getInt("LocationUpdateInterval", 5) * 1000;
	LOCATION_MIN_DISTANCE = (long) Prefs.getInt("LocationMinDistance", 5);
	CHECK_DIST = Prefs.getInt("checkDist", 100);
	CHECK_TIME = Prefs.getInt("checkTime", 10);
	CHECK_SRED = Prefs.getInt("checkSred", 0);

	context = this;
	notif = new Notif(this);
	// Channels and the foreground start happen only when checkNotificationPerm(false) returns
	// true; startTrack then decides from TrackRec whether updates begin.
	if(notif.checkNotificationPerm(false)){
		notif.createChannel("VelleTraMess", "Чат", "Оповещения о событиях в чате.", true);
		notif.createChannel("VelleTra", "Enduro Club", "Гонки, Новости, Важные события", true);
		Notification not = notif.PushNotification(100000, "VelleTra", "Запись ТРЕКА", "Начало записи трека ", null, true);
		startForeground(100000, not);
	}
	startTrack();
}

public int onStartCommand(Intent intent, int flags, int startId){
	super.onStartCommand(intent, flags, startId);
	// Starts from the stored flag, so a sticky restart with a null intent resumes recording when
	// the flag was 1.
	int rec = Prefs.getInt("TrackRec", 0);
	if (intent != null) {
		String act = intent.getAction();
		if(act!=null){
			if(act.equals("START_TRACK")){
				SharedPreferences.Editor mEditor = Prefs.edit();
				mEditor.putInt("TrackRec", 1).apply();
				rec = 1;
			}
			if(act.equals("START_TRACK_CLEAR")){
				SharedPreferences.Editor mEditor = Prefs.edit();
				mEditor.putInt("TrackRec", 1).apply();
				rec = 1;
				clearTrack();
			}
			// rec keeps the value read above, but startTrack rereads the flag, now 0, so updates
			// are not requested again.
			if(act.equals("SAVE_TRACK")){
				SharedPreferences.Editor mEditor = Prefs.edit();
				mEditor.putInt("TrackRec", 0).apply();
				sendTrack();
			}
		}
	}
	// Reloaded because the actions above may have replaced or changed the stored summary.
	try {
		String tD = Prefs.getString("trackData", "{}");
		trackData = new JSONObject(tD);
		TRACK_MAX_SPEED = trackData.getInt("speedMax");
		TRACK_DISTANCE = trackData.getInt("distance");
	} catch (JSONException e) {e.printStackTrace();}
	if(rec==1) startTrack();
	return START_STICKY;
}

/**
 * Writes a fresh summary with zero totals and the start time both as wall-clock ms and as the
 * HH:mm:ss title that trackNotific shows.
 */
public void clearTrack(){
	try {
		JSONObject newList = new JSONObject();
		newList.put("id", "1");
		newList.put("dot", 0);
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getDefault());
		Date date_start = new Date();
		String dateT = dateFormat.format(date_start);
		long dateM = System.currentTimeMillis();
		newList.put("dateTitle", dateT);
		newList.put("date", dateM);
		newList.put("time", 0);
		newList.put("speedMax", 0);
		newList.put("speedRound",0);
		newList.put("distance",0);
		newList.put("save", 0);
		newList.put("saveTrackId", 0);
		newList.put("saveTrackTime", "0");
		SharedPreferences.Editor Editor1 = Prefs.edit();
		Editor1.putString("trackData", newList.toString()).apply();
	} catch (JSONException e) {e.printStackTrace();}
	// Empties the point file, the buffer and the previous point together with the summary, so the
	// totals and dot count restart from zero.
	filesMan.save(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/myTrack", "[]");
	trackDot = new JSONArray();
	latitude = 0;
	longitude = 0;
	ServiceSaveDot = 0;
}

@Override
public IBinder onBind(Intent intent) { throw new UnsupportedOperationException("Not yet implemented"); }

@Override
public void onDestroy() {
	super.onDestroy();
	// Updates stop first, then trackSave(0) flushes the buffer without throttling before the flag
	// is cleared.
	stopLocationUpdates();
	trackSave(0);
	setPrefInt("TrackRec", 0);
	if(notif.checkNotificationPerm(false)) notif.cancelNotif(100000);
}

public void startTrack()
{
	// Runs only while TrackRec is 1; without fine location permission it only posts a notification
	// asking for it.
	if(Prefs.getInt("TrackRec", 0)==1){
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
			trackNotific("Включите разрешения на доступ к местоположению");
		}else{
			locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
			startLocationNew();
			trackNotific("Запись трека ВКЛЮЧЕНА");
		}
	}
}

/**
 * Request settings overwritten from preferences in onCreate; CHECK_SRED is a speed limit in m/s
 * where 0 turns the check off, and LOCATION_LAST_TIME is the fix time of the last saved dot.
 */
public long LOCATION_INTERVAL = 5000;
public long LOCATION_MIN_DISTANCE = 5;
public boolean LOCATION_ACCURATE = false;
public long LOCATION_LAST_TIME = 0;
public int CHECK_DIST = 100;
public int CHECK_TIME = 10;
public int CHECK_SRED = 0;
/**
 * Fixes whose accuracy radius is 100 m or more are ignored.
 */
private static final int LOCATION_MIN_ACCURACY = 100;
protected LocationManager locationManager;

protected void startLocationNew(){
	// The same interval serves as both the desired and the minimum update interval, and updates
	// also wait for LOCATION_MIN_DISTANCE metres of movement.
	mLocationRequest =  new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, LOCATION_INTERVAL)
		.setWaitForAccurateLocation(LOCATION_ACCURATE)
		.setMinUpdateIntervalMillis(LOCATION_INTERVAL)
		.setMinUpdateDistanceMeters(LOCATION_MIN_DISTANCE)
		.setPriority(Priority.PRIORITY_HIGH_ACCURACY)
		.build();
	LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
	builder.addLocationRequest(mLocationRequest);
	LocationSettingsRequest locationSettingsRequest = builder.build();
	SettingsClient settingsClient = LocationServices.getSettingsClient(this);
	// The settings check result is not awaited; updates are requested regardless of it.
	settingsClient.checkLocationSettings(locationSettingsRequest);
	try{
	// Updates are requested only when no client exists yet, so later startTrack calls from
	// onStartCommand keep the existing subscription.
	if(fusedLocationClient == null){
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
   }
	}catch(java.lang.SecurityException se){se.printStackTrace();}
}

private final LocationCallback locationCallback = new LocationCallback(){
	@Override
	public void onLocationResult(LocationResult locationResult){
		if (locationResult == null) {
			return;
		}
		// Only the newest location of a batched result is processed.
		onLocationChanged(Objects.requireNonNull(locationResult.getLastLocation()));
	}
};

/**
 * Filters a fix and, when accepted, buffers it as a dot, updates the totals and may flush the
 * buffer and report the position to the server.
 */
public void onLocationChanged(Location location){
	if (location.getAccuracy() < LOCATION_MIN_ACCURACY){
		boolean SAVE = true;
		int distance = 0;
		long valeurEnMillisecondes = location.getTime();
		if(latitude !=0 && longitude!=0){
			Location checkDist = new Location("checkDist");
			checkDist.setLatitude(latitude);
			checkDist.setLongitude(longitude);
			// Metres from the previous fix, rounded to a whole number.
			distance = Math.round(location.distanceTo(checkDist));
		}
		latitude =  location.getLatitude();
		longitude = location.getLongitude();
		if(CHECK_SRED != 0){
			// Average speed in m/s since the last saved fix. Example: 120 m over 10 s gives 12,
			// which is rejected when CHECK_SRED is below 12. Integer division truncates; a gap
			// under a second counts as one second.
			long timeToLast = Math.max(1, (valeurEnMillisecondes-LOCATION_LAST_TIME)/1000);
			int checkSredn = Math.round(distance/timeToLast);
			if(checkSredn>CHECK_SRED) SAVE = false;
		}
		// A zero distance is kept only when the buffer is empty, at start or right after a flush,
		// and this overrides the speed check's result.
		if(distance==0){
			if(trackDot.length()==0){
				SAVE = true;
			}else{
				SAVE = false;
			}
		}
		if(SAVE){
			try {
				JSONObject newDot = new JSONObject();
				DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
				Date dateV = new Date(location.getTime());
				String dateTime = dateFormat.format(dateV);
				newDot.put("t", ""+dateTime);
				newDot.put("lt",""+latitude);
				newDot.put("ln",""+longitude);
				// "st" marks the first dot since the service started or the track was cleared.
				if(ServiceSaveDot==0) newDot.put("st", "1");
				newDot.put("d", ""+distance);
				trackDot.put(newDot);
				// getSpeed is in m/s; rounding 8.6 gives 9 for the maximum.
				int speed = Math.round(location.getSpeed());
				if(TRACK_MAX_SPEED < speed) TRACK_MAX_SPEED = speed;
				TRACK_DISTANCE += distance;
				LOCATION_LAST_TIME = valeurEnMillisecondes;
				// Passing 0 makes saveTrackData add one to the stored dot count.
				saveTrackData(0,TRACK_DISTANCE);
				// Flushes only when more than SEND_NOFIF_UPDATE ms of fix time have passed since
				// the last flush.
				trackSave(valeurEnMillisecondes);
				// Example: last report at fix time 1000000 and this fix at 1400000 give 400000,
				// above 300000, so this fix is reported.
				long t = valeurEnMillisecondes-SEND_GPS_LASTTIME;
				if(t>SEND_GPS_TIME){
					SEND_GPS_LASTTIME = valeurEnMillisecondes;
					sendLocationServer(valeurEnMillisecondes,latitude,longitude,location.getSpeed());
				}
				ServiceSaveDot++;
			} catch (JSONException e) {e.printStackTrace();}
		}
	}
}

/**
 * Builds the foreground notification from the stored summary. Elapsed time is formatted in GMT so
 * a duration shows as a clock: 3725000 ms gives 01:02:05, and values past 24 hours wrap around.
 */
public void trackNotific(String title){
	if(notif.checkNotificationPerm(false)){
		int dot = 0;
		String track = Prefs.getString("trackData", "{}");
		String dateT = "00:00:00";
		String dist = "0";
		String times = "00:00:00";
		if(!track.equals("{}")){
			try {
				trackData = new JSONObject(track);
				dot = trackData.getInt("dot");
				dist = trackData.getString("distance");
				dateT = trackData.getString("dateTitle");
				long dateStart = trackData.getLong("date");
				long date_now = System.currentTimeMillis();
				long dsk = date_now-dateStart;
				DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date dateV = new Date(dsk);
				times = dateFormat.format(dateV);
			} catch (JSONException e) { e.printStackTrace(); }
		}
		ArrayList<String> catNames = new ArrayList<String>();
		catNames.add("Точек: "+dot);
		catNames.add("Дистанция: "+dist+" м.");
		catNames.add("Время записи: "+times);
		catNames.add("Старт записи: "+dateT);
		Notification not = notif.PushNotification(100000, "VelleTra", title, "Точек: "+dot+"; Дистанция: "+dist+" м;", catNames, false);
		startForeground(100000, not);
	}
}

public void setPrefInt(String Name, int result){
	SharedPreferences.Editor mEditor = Prefs.edit();
	mEditor.putInt(Name, result).apply();
}

private void stopLocationUpdates(){
	if(fusedLocationClient != null) { fusedLocationClient.removeLocationUpdates(locationCallback); }
}

/**
 * A dot of 0 increments the stored count, and any other value replaces it, as trackSave does with
 * the file length; commit writes synchronously.
 */
private void saveTrackData(int dot, int distance){
	try {
		if(dot==0) dot = (trackData.getInt("dot"))+1;
		trackData.remove("dot");
		trackData.put("dot",dot);
		trackData.remove("distance");
		trackData.put("distance",distance);
		trackData.put("speedMax",TRACK_MAX_SPEED);
		SharedPreferences.Editor mEditor = Prefs.edit();
		mEditor.putString("trackData", trackData.toString()).commit();
	} catch (JSONException e) {e.printStackTrace();}
}
/**
 * Time 0 forces a flush; otherwise the throttle applies, e.g. last flush at 1000000 and a fix at
 * 1100000 differ by 100000, not above 120000, so nothing is written.
 */
private void trackSave(long time) {
	boolean saveTrack = true;
	int  newDot = 0, newDist=0;
	if (time != 0) {
		long t = time - SEND_NOFIF_LAST;
		if(t>SEND_NOFIF_UPDATE){
			SEND_NOFIF_LAST = time;
		}else{
			saveTrack = false;
		}
	}
	if(saveTrack){
		// The file is read, the buffer appended and written back, then the buffer is emptied so no
		// dot is stored twice.
		String track = filesMan.read(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/myTrack", "[]");
		try {
			JSONArray newTrack = new JSONArray(track);
			for (int i = 0; i < trackDot.length(); i++) newTrack.put(trackDot.getJSONObject(i));
			filesMan.save(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/myTrack", newTrack.toString());
			trackDot = new JSONArray();
			JSONObject d;
			for(int i=0; i<newTrack.length();i++){
				// Elements stored as strings are parsed as JSON text instead.
				try{ d = newTrack.getJSONObject(i);}catch(JSONException je){d = new JSONObject(newTrack.getString(i));}
				if(d!=null){
					int dist = d.getInt("d");
					newDist += dist;
				}
			}
			// The running total is replaced by the sum of every dot's "d" in the file, and the dot
			// count by the file length.
			TRACK_DISTANCE = newDist;
			newDot = newTrack.length();
			saveTrackData(newDot, TRACK_DISTANCE);
		} catch (JSONException e) {e.printStackTrace();}
		if(notif.checkNotificationPerm(false)) {
			ArrayList<String> catNames = new ArrayList<String>();
			catNames.add("Точек: "+newDot);
			catNames.add("Дистанция: "+TRACK_DISTANCE+" м.");
			Notification not = notif.PushNotification(100000, "VelleTra", "Запись трека", "Точек: "+newDot+"; Дистанция: "+TRACK_DISTANCE+" м;", catNames, false);
			startForeground(100000, not);
		}
	}
}

/**
 * Reports one position as a query string; a reply carrying both gps keys updates the report
 * interval and accuracy, and finish set to true uploads the track.
 */
private void sendLocationServer(long time,double lat, double lon,float speed){
	String androidId = Prefs.getString("androidID", "");
	String Request;
	Request = "mod=locationSave&androidId="+androidId+"&time="+time+"&lat="+lat+"&lon="+lon+"&speed="+speed;
	HttpConnection connect = new HttpConnection(getApplicationContext(), Request, new CustomCallback<JSONObject>() {
		public void onSuccess(JSONObject responseData) {
			if (responseData.has("send_gps_time") && responseData.has("send_gps_accuracy")) {
				int sgp, sga;
				try {
					sgp = responseData.getInt("send_gps_time");
					if(sgp!=SEND_GPS_TIME) SEND_GPS_TIME = sgp;
					sga = responseData.getInt("send_gps_accuracy");
					if(sga!=SEND_GPS_ACCURACY) SEND_GPS_ACCURACY = sga;
					if (responseData.has("finish")) {
						boolean finish = responseData.getBoolean("finish");
						if (finish) sendTrack();
					}
				} catch (JSONException e) {e.printStackTrace();}
			}
		}
		public void onFailure(String error) {}
	});
	connect.execute((Void) null);
}

private void sendTrack(){
	// Buffered dots are written to the file first, so the whole track is sent.
	trackSave(0);
	String track = filesMan.read(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/myTrack", "[]");
	String androidId = Prefs.getString("androidID", "");
	String Request;
	// The whole file's JSON goes into the request as data under the fixed track_id 1.
	Request = "mod=saveTrack&androidId="+androidId+"&track_id=1&data="+track;
	HttpConnection connect = new HttpConnection(getApplicationContext(), Request, new CustomCallback<JSONObject>() {
		public void onSuccess(JSONObject responseData) {
			if (responseData.has("trackId") && responseData.has("save")) {
				int save, trackId;
				String trackTime;
				try {
					save = responseData.getInt("save");
					// On save 1 updates stop, the returned track id and time are stored in the
					// summary, TrackRec is cleared and a finish notification replaces the
					// recording one.
					if(save==1){
						stopLocationUpdates();
						trackId = responseData.getInt("trackId");
						trackTime = responseData.getString("trackTime");
						trackData.remove("save");
						trackData.put("save", save);
						trackData.remove("saveTrackId");
						trackData.put("saveTrackId", trackId);
						trackData.remove("saveTrackTime");
						trackData.put("saveTrackTime", trackTime);
						SharedPreferences.Editor mEditor = Prefs.edit();
						mEditor.putString("trackData", trackData.toString()).apply();
						mEditor.putInt("TrackRec", 0).apply();
						if(notif.checkNotificationPerm(false)) {
							Notification not = notif.PushNotification(100000, "VelleTra", "Запись трека Остановлена", "Вы финишировали. Трек сохранён. ", null, true);
							startForeground(100000, not);
						}
					}
				} catch (JSONException e) {e.printStackTrace();}
			}
		}
		public void onFailure(String error) {
			// Not saved: recording goes on, as the location updates do, and the track can be sent again.
			setPrefInt("TrackRec", 1);
			trackNotific("Трек не сохранён, запись продолжается");
		}
	});
	connect.execute((Void) null);
}

}
