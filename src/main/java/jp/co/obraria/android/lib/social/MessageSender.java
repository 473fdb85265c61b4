/*
 * Process-wide singleton that passes each typed message to every registered MessageHandler in
 * registration order, with the same context and params. The int constants are the message type
 * codes.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

public class MessageSender {

	public static final int URL_TRACK = 0;
	public static final int ON_CREATE = 1;
	public static final int ON_NEW_INTENT = 2;
	public static final int SEND_TRANSACTION = 3;
	public static final int TAPJOY = 4;
	public static final int START_BUTTON = 5;
	public static final int ON_RESUME = 6;
	public static final int FIRST_BOOT = 7;

	public static final int COSMIC4_TRANSACTION = 8;

	public static final int AD_ON_CREATE = 9;

	public static final int YOUTUBE_MOVIE_START = 10;
	public static final int APPDRIVER = 11;
	public static final int ADJUST_ON_RESUME = 12;
	public static final int ADJUST_ON_PAUSE = 13;
	public static final int FULL_RECOVERY_NOTIFICATION = 14;
	
	private final static MessageSender self = new MessageSender();
	private ArrayList<MessageHandler> messageHandlers;

	public static MessageSender getInstance() {
		return self;
	}

	private MessageSender() {
		messageHandlers = new ArrayList<MessageHandler>();
	}

	/**
	 * There is no duplicate check: a handler added twice receives each message twice. Handlers
	 * stay registered for the singleton's lifetime.
	 */
	public void registerHandler(MessageHandler handler) {
		messageHandlers.add(handler);
	}

	public void notifyHandlers(Context context, int messageType, Map<String, String> params) {
		// The size is read again on every pass, so a handler registered during dispatch is called
		// in the same pass.
		for(int i = 0; i < messageHandlers.size(); ++i) {
			messageHandlers.get(i).handleMessage(context, messageType, params);
		}
	}

}
