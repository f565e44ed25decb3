package com.quanevo.bfg.placeholder;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queue of messages from Java to the game, taken by the game in the order they were pushed.
 */
public class GameNativeMsgProcessor
{
	public static class Message
	{
		public final int id;
		public final String param1;
		public final String param2;

		Message(int id, String param1, String param2)
		{
			this.id = id;
			this.param1 = param1;
			this.param2 = param2;
		}
	}

	/** The game's purchase states. */
	public static class IAPPurchaseState
	{
		public static final int PURCHASED = 0;
		public static final int CANCELED = 1;
		/** In-game store item bought and consumed. */
		public static final int STORE_ITEM_PURCHASED = 10;
		public static final int ERROR = 11;

		/** Maps a Play Billing response code to the game's purchase state. */
		public static int FromInAppBillingResponceCodeToAPPurchaseState(int responseCode)
		{
			switch (responseCode)
			{
				case 0: // OK
				case 7: // ITEM_ALREADY_OWNED
					return PURCHASED;
				case 1: // USER_CANCELED
					return CANCELED;
				default:
					return ERROR;
			}
		}
	}

	private final ConcurrentLinkedQueue<Message> m_Messages = new ConcurrentLinkedQueue<>();

	public void pushMessage(int id)
	{
		pushMessage(id, "", "");
	}

	public void pushMessage(int id, String param1)
	{
		pushMessage(id, param1, "");
	}

	public void pushMessage(int id, String param1, String param2)
	{
		m_Messages.add(new Message(id, param1, param2));
	}

	/** The game's call: the next message, or null when the queue is empty. */
	public Message popMessage()
	{
		return m_Messages.poll();
	}
}
