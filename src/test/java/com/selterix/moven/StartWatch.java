/*
 * Creates the phone's two services, signs the phone in and moves on a second, then builds the
 * watch's MainActivity. It waits until the watch's transaction table holds a row, then prints the
 * balance, the spent-so-far label and amount, and the text of each table row.
 */
package com.selterix.moven;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the watch app under Robolectric, its host here, after the phone app was signed in
 * through its JS bridge, and prints the main screen once the phone answered its /getPulse:
 * mvn -B test -Dtest=StartWatch
 */
@RunWith(RobolectricTestRunner.class)
public class StartWatch {
    /**
     * Collects text depth-first: a TextView gives its own text followed by " | ", a ViewGroup
     * gives the texts of its children in order, and any other view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void start() throws Exception {
        Robolectric.buildService(PulseDataService.class).create();
        Robolectric.buildService(MovenWearService.class).create();
        AppHost.signIn(AppHost.startMoven().get());
        AppHost.nextSecond();
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The table is checked for null first, since findViewById gives null until a view with
        // that id is in the hierarchy.
        AppHost.await(() -> {
            TableLayout table = watch.findViewById(R.id.transactionTable);
            return table != null && table.getChildCount() > 0;
        });
        System.out.println(((TextView) watch.findViewById(R.id.tvMovenBalanceandLbl)).getText());
        System.out.println(((TextView) watch.findViewById(R.id.spentSoFarLbl)).getText() + " "
                + ((TextView) watch.findViewById(R.id.spentSoFarAmountLbl)).getText());
        TableLayout table = watch.findViewById(R.id.transactionTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            System.out.println(texts(table.getChildAt(i)));
        }
    }
}
