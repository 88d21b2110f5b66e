/*
 * Kotlin three-argument function object passed to GDPRHelper from the drawer's consent item; when
 * invoked, it asks the helper to show the consent dialog, ignoring the status and error it
 * receives. A single shared instance is used because it holds no state.
 */
package com.valsara.healthcard.activity;

import ads.gdpr.GDPRHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class GdprDialogCallback extends Lambda<Unit> implements Function3<GDPRHelper, String, String, Unit> {
    public static final GdprDialogCallback INSTANCE = new GdprDialogCallback();

    GdprDialogCallback() {
        // Declares an arity of three, matching Function3.
        super(3);
    }

    public final void onConsent(GDPRHelper helper, String status, String error) {
        // No dismiss callback is given.
        helper.showConsentDialog(null);
    }

    /**
     * Kotlin callers invoke this; it delegates to onConsent and returns Unit as the function type
     * requires.
     */
    @Override
    public Unit invoke(GDPRHelper helper, String status, String error) {
        onConsent(helper, status, error);
        return Unit.INSTANCE;
    }
}
