package com.quanevo.bfg.placeholder.UI;

/**
 * A store's way of asking the player to rate the game.
 */
public interface RateDialogInterface {
    void startRateDialog();
}
