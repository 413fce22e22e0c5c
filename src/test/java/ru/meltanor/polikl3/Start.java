/*
 * Launches the main activity with a launcher intent under Robolectric and prints the URL its
 * WebView last loaded and each toolbar menu title, as a quick look at the main screen rather than
 * a check.
 */
package ru.meltanor.polikl3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric as the launcher does and prints its main screen: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MeltaNor activity = Robolectric.buildActivity(MeltaNor.class, launcher).setup().get();
        // Drains the main looper so work posted during setup has run before the page and menu are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page: " + shadowOf(MeltaNor.ReadBrowser).getLastLoadedUrl());
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }
}
