package com.quanevo.bfg.placeholder;

import android.view.KeyEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands the activity's key downs and ups on to the game, which takes them in order.
 */
public class GameInputProcessor
{
	private final ConcurrentLinkedQueue<KeyEvent> m_Events = new ConcurrentLinkedQueue<>();

	public void onKeyDown(int keyCode, KeyEvent event)
	{
		m_Events.add(event);
	}

	public void onKeyUp(int keyCode, KeyEvent event)
	{
		m_Events.add(event);
	}

	/** The game's call: the next key event, or null when there is none. */
	public KeyEvent popKeyEvent()
	{
		return m_Events.poll();
	}
}
