/*
 * Fans the activity's lifecycle calls out to registered observers. The activity forwards each
 * callback here, and every observer receives it, with the activity given at construction, in the
 * order the observers were added.
 */
package com.quanevo.bfg.placeholder.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each lifecycle call of the activity to every registered observer, in the order they were
 * added.
 */
public class ActivityObservable
{
	private final Activity m_Activity;
	/**
	 * Observers are never removed. One added twice gets every call twice, and one added after a
	 * callback has passed does not receive it.
	 */
	private final List<ActivityObserver> m_Observers = new ArrayList<>();

	public ActivityObservable(Activity activity)
	{
		m_Activity = activity;
	}

	public void addObserver(ActivityObserver observer)
	{
		m_Observers.add(observer);
	}

	public void onCreate() { for (ActivityObserver o : m_Observers) o.onCreate(m_Activity); }
	public void onStart() { for (ActivityObserver o : m_Observers) o.onStart(m_Activity); }
	public void onResume() { for (ActivityObserver o : m_Observers) o.onResume(m_Activity); }
	public void onPause() { for (ActivityObserver o : m_Observers) o.onPause(m_Activity); }
	public void onStop() { for (ActivityObserver o : m_Observers) o.onStop(m_Activity); }
	public void onDestroy() { for (ActivityObserver o : m_Observers) o.onDestroy(m_Activity); }
	public void onNewIntent(Intent intent) { for (ActivityObserver o : m_Observers) o.onNewIntent(m_Activity, intent); }
	public void onBackPressed() { for (ActivityObserver o : m_Observers) o.onBackPressed(m_Activity); }

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (ActivityObserver o : m_Observers) o.onActivityResult(m_Activity, requestCode, resultCode, data);
	}
}
