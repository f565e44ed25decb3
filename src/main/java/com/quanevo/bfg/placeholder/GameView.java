package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view the native game draws in. The game's engine and renderer are not part of this project:
 * onDraw is a plain renderer stand-in that fills the view with one colour. The view holds the state
 * the game reads, and its input processor hands key events on to the game.
 */
public class GameView extends View
{
	public GameInputProcessor m_GameInputProcessor = new GameInputProcessor();
	public GameNativeMsgProcessor m_GameNativeMsgProcessor;
	public boolean m_bMoreGamesShown = false;
	public boolean m_bPermissionReady = false;
	public boolean m_bObbResourceReady = false;
	public boolean m_bHasFocus = false;
	public boolean m_bPaused = false;

	public GameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void SetGameNativeMsgProcessor(GameNativeMsgProcessor processor)
	{
		m_GameNativeMsgProcessor = processor;
	}

	public void setMoreGamesShownFlag()
	{
		m_bMoreGamesShown = true;
	}

	public void onViewPermissionReady()
	{
		m_bPermissionReady = true;
	}

	/**
	 * The game has started, so this launch is no failed start.
	 */
	public void onObbResourceReady()
	{
		m_bObbResourceReady = true;
		SharedPreferences.Editor editor = GameActivity.m_SharedPreferences.edit();
		editor.putInt(GameActivity.m_StartFailed, 0);
		editor.apply();
	}

	public void onFocusChanged(boolean hasFocus)
	{
		m_bHasFocus = hasFocus;
	}

	public void onPause()
	{
		m_bPaused = true;
	}

	public void onResume()
	{
		m_bPaused = false;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.rgb(0x22, 0x33, 0x62));
	}
}
