/*
 * Launches MainActivity under Robolectric and runs the main looper in real time for about three
 * seconds. It then prints the visible view tree, the installations that
 * HostApplication.parseServer has received, and the first activity the app started, if there is
 * one. print walks the tree depth first and indents each level. It prints only views with an id
 * name, text, a description, a drawable name or a character tag, or views that are checkable.
 */
package com.galrilor.everyday;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilor.everyday.models.ChatCharacter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android would (the manifest's application, then the launcher activity), lets
 * it run three seconds and prints what the screen shows, then the activity it opened (the rate
 * prompt). Run: mvn -q test -Dtest=Start -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            // Sleeping as well as idling gives work on other threads time to finish and post back
            // to the main looper between steps.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        System.out.println("== " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView(), "");
        System.out.println("== push installations at the stand-in Parse server: "
                + HostApplication.parseServer.getInstallations());
        Activity opened = Screens.nextStarted();
        if (opened != null) {
            System.out.println("== opened " + opened.getClass().getSimpleName());
            print(opened.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views made in code, such as the radio dots, have small generated ids and no name.
        String id = view.getId() <= 0xffffff ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String desc = view.getContentDescription() == null ? "" : " [" + view.getContentDescription() + "]";
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A resource id of 0 or less means the drawable was not loaded from a resource, so no
            // name is printed.
            int image = Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            desc += image <= 0 ? "" : " @drawable/" + view.getResources().getResourceEntryName(image);
        }
        if (view.getTag() instanceof ChatCharacter) {
            desc += " for " + ((ChatCharacter) view.getTag()).getName();
        }
        String selected = (view.isSelected() ? " (selected)" : "")
                + (view instanceof Checkable && ((Checkable) view).isChecked() ? " (checked)" : "");
        // Checkable views print even with nothing else to show, so their checked state always
        // appears.
        if (!id.isEmpty() || !text.isEmpty() || !desc.isEmpty() || view instanceof Checkable) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + desc + selected);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
