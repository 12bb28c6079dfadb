/*
 * Handles clicks on the player's control buttons. The action code fixed at construction picks what
 * a click does: cycle the video aspect format, cycle the sleep timer, jump past the intro, play
 * the next episode, or close the panel. Every branch reads and writes fields of the
 * ReproductorActivity passed in, so the listener keeps no state beyond that activity and the code.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Player;

import mx.elvarix.ckastv.ReproductorActivity;

public final class PlayerButtonListener implements View.OnClickListener {
    public final int action;
    public final ReproductorActivity activity;

    public PlayerButtonListener(ReproductorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ReproductorActivity reproductorActivity = this.activity;
        switch (this.action) {
            case 0:
                int index = 0;
                // Finds the index of the current format among the seven modes. If nothing matches,
                // index stays 0 and the next pick is index 1; if there are duplicates, the last match
                // wins.
                for (int mode = 0; mode < 7; mode++) {
                    if (ReproductorActivity.ASPECT_MODES[mode][0].equals(reproductorActivity.videoFormat)) {
                        index = mode;
                    }
                }
                // Advances in a circle: from index 6, (6 + 1) % 7 gives 0. The new value is saved
                // under formato_video before applyAspectRatio, so the choice is persisted.
                reproductorActivity.videoFormat = ReproductorActivity.ASPECT_MODES[(index + 1) % 7][0];
                new AppSettings(reproductorActivity, 0).putString("formato_video", reproductorActivity.videoFormat);
                reproductorActivity.applyAspectRatio();
                Toast.makeText(reproductorActivity, "Formato: " + ReproductorActivity.aspectLabel(reproductorActivity.videoFormat), Toast.LENGTH_SHORT).show();
                return;
            
            case 1:
                // The option cycles 0 to 4 and wraps back to 0, which is off. Options 1 to 3 set
                // the end time 30, 60 or 90 minutes from now. Option 4 stores -1, which the toast
                // describes as stopping at the end of the current chapter.
                reproductorActivity.sleepTimerOption = (reproductorActivity.sleepTimerOption + 1) % 5;
                switch (reproductorActivity.sleepTimerOption) {
                    case 1:
                        reproductorActivity.sleepTimerEndMs = System.currentTimeMillis() + 1800000;
                        break;
                    case 2:
                        reproductorActivity.sleepTimerEndMs = System.currentTimeMillis() + 3600000;
                        break;
                    case 3:
                        reproductorActivity.sleepTimerEndMs = System.currentTimeMillis() + 5400000;
                        break;
                    case 4:
                        reproductorActivity.sleepTimerEndMs = -1L;
                        break;
                    default:
                        reproductorActivity.sleepTimerEndMs = 0L;
                        break;
                }
                TextView sleepButton = reproductorActivity.sleepButton;
                String[] labels = ReproductorActivity.SLEEP_LABELS;
                // SLEEP_LABELS is indexed by the option, so it needs at least five entries.
                sleepButton.setText("Dormir: " + labels[reproductorActivity.sleepTimerOption]);
                Toast.makeText(reproductorActivity, reproductorActivity.sleepTimerOption == 0 ? "Temporizador apagado" : new StringBuilder("El video se detiene ").append(reproductorActivity.sleepTimerOption == 4 ? "al terminar este capítulo" : "en " + labels[reproductorActivity.sleepTimerOption]).toString(), Toast.LENGTH_SHORT).show();
                return;
            
            case 2:
                Player current = reproductorActivity.player;
                // Does nothing when the activity has no player yet.
                if (current != null) {
                    long currentPosition = current.getCurrentPosition();
                    long introOffset = reproductorActivity.getIntroOffset();
                    // The target is the intro offset while playback has not reached it, and
                    // otherwise 90000 ms past the current position. At 10000 with offset 30000 the
                    // target is 30000; at 40000 it is 130000. The skip button is then set to GONE
                    // and focus goes back to the player view.
                    reproductorActivity.player.seekTo(introOffset <= currentPosition ? currentPosition + 90000 : introOffset);
                    reproductorActivity.skipIntroButton.setVisibility(View.GONE);
                    reproductorActivity.playerView.requestFocus();
                    return;
                }
                return;
            
            case 3:
                reproductorActivity.playNextEpisode();
                return;
            
            // Any action code outside 0 to 3 closes the panel.
            default:
                reproductorActivity.closePanel();
                return;
        }
    }
}
