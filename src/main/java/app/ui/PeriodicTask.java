/*
 * Self-rescheduling tasks on the main screen's handler, where each run posts the same instance
 * again so the cycle continues until a run stops posting. Kind 0 starts a server probe every 5000
 * ms. Kind 1 checks every 60000 ms whether the stored "rev" still matches the activity's revision.
 * Any other kind rotates the hero banner every 10000 ms.
 */
package app.ui;

import mx.elvarix.ckastv.MainActivity;

public final class PeriodicTask implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public PeriodicTask(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final MainActivity activity = this.activity;
                ConnectorLink.startProbe(activity);
                activity.mainHandler.postDelayed(this, 5000L);
                return;

            case 1:
                final MainActivity main = this.activity;
                // When the stored "rev" differs, the activity is recreated and this task is not
                // posted again, so only the new activity's tasks run after that; otherwise a sync
                // is attempted if one is due, and the check repeats.
                if (main.settings.prefs.getInt("rev", 0) != main.revision) {
                    main.recreate();
                } else {
                    ConnectorLink.syncIfDue(main);
                    main.mainHandler.postDelayed(this, 60000L);
                }
                return;

            default:
                final MainActivity home = this.activity;
                // The banner advances only when it has more than one item, the page is scrolled
                // less than 40 dp from the top and the play button does not have focus; for
                // example, with 3 items, index 2 wraps to 0.
                if (home.heroItems.size() > 1 && home.mainScroll.getScrollY() < CastvUi.dpToPx(home, 40.0f) && !home.playButton.hasFocus()) {
                    home.heroIndex = (home.heroIndex + 1) % home.heroItems.size();
                    home.showHero(true);
                }
                // The task is reposted whether or not the banner advanced, so rotation starts
                // again once the conditions hold.
                home.mainHandler.postDelayed(this, 10000L);
        }
    }
}
