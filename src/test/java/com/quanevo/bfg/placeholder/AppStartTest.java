/*
 * Starts new LocalServers before each test and stops them afterwards, even when the test fails.
 * The single test asserts that the game view has replaced the progress bar. It then prints the
 * window's view tree depth-first, two spaces per level.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import android.view.View;
import android.view.ViewGroup;

import com.quanevo.cc5.R;
import com.quanevo.standin.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does (manifest, Application, launcher activity) with the local server
 * stand-in running, and prints what the screen holds. The README's start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private LocalServers servers;

    @Before
    public void startServers() throws Exception {
        servers = LocalServers.start();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void launcherActivityStartsTheGame() {
        // launch idles the main looper after setup, so the checks see the screen after startup
        // work has run.
        GameActivity activity = GameTestSupport.launch().get();

        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.mView.getVisibility());
        System.out.println("The screen of " + activity.getGameLocalizedName() + ":");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Views without an id print no #name, and anything not VISIBLE counts as hidden, e.g.
        // "ProgressBar #progressBar (hidden)" for a gone bar.
        String id = view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String shown = view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
        System.out.println(indent + view.getClass().getSimpleName() + id + " (" + shown + ")");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
