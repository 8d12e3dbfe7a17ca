/*
 * Defers one call to the receiver's showNotification until run executes, so the notification can
 * be handed to any executor or handler as a Runnable. The constructor stores the receiver,
 * channel, id and every text part in final fields, and run passes them on unchanged in the same
 * order.
 */
package ru.velletra;

import org.json.JSONArray;

	public final class AlarmNotificationTask implements Runnable{
	public final AlarmReceiver receiver;
	public final String channel;
	public final int notificationId;
	public final String title;
	public final String text;
	public final String subtitle;
	public final String ticker;
	public final JSONArray items;
	public final String summary;
	public final String detail;
	public final String footer;
	public AlarmNotificationTask(AlarmReceiver receiver, String channel, int notificationId, String title, String text, String subtitle, String ticker, JSONArray items, String summary, String detail, String footer) {
		this.receiver = receiver;
		this.channel = channel;
		this.notificationId = notificationId;
		this.title = title;
		this.text = text;
		this.subtitle = subtitle;
		this.ticker = ticker;
		this.items = items;
		this.summary = summary;
		this.detail = detail;
		this.footer = footer;
}

public final void run() {receiver.showNotification(channel, notificationId, title, text, subtitle, ticker, items, summary, detail, footer);
}

}
