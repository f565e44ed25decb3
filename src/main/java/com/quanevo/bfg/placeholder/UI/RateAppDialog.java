package com.quanevo.bfg.placeholder.UI;

import android.app.AlertDialog;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;

/**
 * Asks the player to rate the game (Google Play and Amazon). Rate opens the store page; Rate and
 * Never stop the dialog from being offered again, Later just closes it.
 */
public class RateAppDialog implements RateDialogInterface {
    static final String NEVER_RATE_DIALOG = "never_rate_dialog";

    @Override
    public void startRateDialog() {
        final GameActivity activity = GameActivity.getGameActivity();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_rate, (dialog, which) -> {
                    neverAgain();
                    activity.rateApp();
                })
                .setNeutralButton(R.string.rate_dialog_later, null)
                .setNegativeButton(R.string.rate_dialog_never, (dialog, which) -> neverAgain())
                .show());
    }

    private static void neverAgain() {
        GameActivity.m_SharedPreferences.edit().putInt(NEVER_RATE_DIALOG, 1).apply();
    }
}
