package app.billing;

import com.valsara.healthcard.R;

/**
 * String resources shared by the queued alerts.
 */
public final class AlertMessages {
    /**
     * Label of the button that closes an alert.
     */
    public static final int POSITIVE_BUTTON = R.string.OK;

    private AlertMessages() {
    }
}
