/*
 * Launches each launcher activity the package manager finds for the app under Robolectric, runs
 * every service that startup asked for, and prints what the resulting screen shows. Started
 * services are handled one at a time by calling onHandleIntent on a freshly created instance, with
 * the main looper drained after each so their results reach the activity before printing. The
 * print step walks the view tree and reports only visible views, summarising lists and printing
 * non-empty text.
 */
package com.valralin.mbts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app under Robolectric as Android would, launching each launcher
 * activity of the manifest, running the services it starts, and printing what the screen shows.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Restricting to the app's package keeps other launcher activities out of the query.
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            final Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
            // Runs work posted during setup so any startService calls are recorded before
            // draining.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Services are taken until none remain, so a service that starts another is handled
            // too.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                final Class<?> service = Class.forName(started.getComponent().getClassName());
                // The method must be declared on the service class itself, since getDeclaredMethod
                // ignores inherited ones.
                final java.lang.reflect.Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(service.asSubclass(android.app.Service.class), started).create().get(), started);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only the item count is printed, taken from the adapter, which must be set.
        if (view instanceof RecyclerView) {
            System.out.println("RecyclerView: " + ((RecyclerView) view).getAdapter().getItemCount() + " items");
        } else if (view instanceof ListView) {
            final StringBuilder items = new StringBuilder();
            for (int i = 0; i < ((ListView) view).getCount(); i++) {
                items.append(i > 0 ? " | " : "").append(((ListView) view).getItemAtPosition(i));
            }
            System.out.println("ListView: " + items);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
