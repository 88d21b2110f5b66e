/*
 * Static Android helpers. They check whether any activity resolves a web VIEW intent, fetch the
 * default shared preferences, test bit 2 of the application flags and open a URL. openUrl unwraps
 * the context to look for a hosting Activity and, without one, adds FLAG_ACTIVITY_NEW_TASK, which
 * Android requires when starting an activity from a non-activity context.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

public final class BrowserUtils {
    public static final boolean hasBrowser(Context ctx) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
        return ctx.getPackageManager().queryIntentActivities(browserIntent, 0).size() > 0;
    }

    public static final SharedPreferences getPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static final boolean isDebugBuild(Context ctx) {
        return (ctx.getApplicationInfo().flags & 2) != 0;
    }

    public static final void openUrl(Context ctx, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Walk the wrapper chain to find out whether an Activity hosts this context
        Context currentContext = ctx;
        Activity activity = null;
        while (true) {
            // The loop stops at the first Activity or at the first context that is not a wrapper.
            if (currentContext instanceof ContextWrapper) {
                if (currentContext instanceof Activity) {
                    activity = (Activity) currentContext;
                    break;
                }

                currentContext = ((ContextWrapper) currentContext).getBaseContext();
            } else {
                break;
            }
        }

        if (activity == null) {
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            // Started on the original context; a failure, such as no app handling the URI, is
            // swallowed, so the call silently does nothing.
            ctx.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
