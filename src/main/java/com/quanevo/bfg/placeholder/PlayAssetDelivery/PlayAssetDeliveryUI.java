package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanevo.cc5.R;

/**
 * The download screen of Play Asset Delivery: a progress bar and a message. The static calls act on
 * the open screen on its UI thread and do nothing when no screen is open.
 */
public class PlayAssetDeliveryUI extends Activity {
    private static PlayAssetDeliveryUI s_Screen;
    private ProgressBar m_Progress;
    private TextView m_Message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_asset_delivery_ui);
        m_Progress = findViewById(R.id.padProgress);
        m_Message = findViewById(R.id.padMessage);
        s_Screen = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (s_Screen == this)
            s_Screen = null;
    }

    public static void SetProgress(final int percent) {
        final PlayAssetDeliveryUI screen = s_Screen;
        if (screen != null)
            screen.runOnUiThread(() -> screen.m_Progress.setProgress(percent));
    }

    public static void SetMessage(final String text) {
        final PlayAssetDeliveryUI screen = s_Screen;
        if (screen != null)
            screen.runOnUiThread(() -> screen.m_Message.setText(text));
    }

    public static void Hide() {
        final PlayAssetDeliveryUI screen = s_Screen;
        if (screen != null)
            screen.runOnUiThread(screen::finish);
    }
}
