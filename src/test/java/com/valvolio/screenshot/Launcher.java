/*
 * The single test starts the service through Host, launches whatever activity the manifest marks
 * as MAIN/LAUNCHER, and lets the main looper run. It then prints the activity's title, its
 * options-menu titles and a tree of the content view, followed by any dialog that is still
 * showing. print walks the views depth first and writes one line per leaf, adapter view or view
 * with an id.
 */
package com.valvolio.screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does, under Robolectric: the launcher activity that the manifest names
 * for MAIN/LAUNCHER, with its service bound, then prints what the screen shows. Run it with
 * mvn -q test -Dtest=Launcher (plain mvn test leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    // The first matching activity is used; if none matches, get(0) throws and the test fails.
    ActivityInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
    intent.setClassName(info.packageName, info.name);
    // The service is started before the activity so that the activity's bind finds it.
    Host.startService();
    // The activity is built from the class name the manifest gives, so the test never names it in
    // code.
    Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("== " + info.name + ": " + activity.getTitle());
    RoboMenu menu = new RoboMenu(activity);
    // A fresh RoboMenu, filled by the activity itself, lists the items it would show.
    activity.onCreateOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      System.out.println("[menu] " + item.getTitle());
    }
    print(activity.findViewById(android.R.id.content), "");
    if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
      System.out.println("== dialog: " + shadowOf(ShadowDialog.getLatestDialog()).getTitle());
      print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
    }
  }

  private static void print(View view, String indent) {
    // Views that are not visible are skipped together with all their children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    String line = view.getClass().getSimpleName();
    // Ids of 0 or below, including View.NO_ID, are given no name.
    if (view.getId() > 0) {
      try {
        line += " #" + view.getResources().getResourceEntryName(view.getId());
      } catch (Exception e) {
        // an id made in code has no name
      }
    }
    if (view instanceof CompoundButton) {
      line += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      line += " \"" + ((TextView) view).getText() + "\"";
    }
    // The content description is shown only for views without text, such as image buttons.
    if (!(view instanceof TextView) && view.getContentDescription() != null) {
      line += " (" + view.getContentDescription() + ")";
    }
    if (view instanceof AdapterView && ((AdapterView<?>) view).getSelectedItem() != null) {
      line += " = " + ((AdapterView<?>) view).getSelectedItem();
    }
    // A layout without an id is not printed, but its children still are, one level deeper.
    if (!(view instanceof ViewGroup) || view instanceof AdapterView || view.getId() > 0) {
      System.out.println(indent + line);
    }
    // An adapter view is printed as a single line with its selection and is not walked into.
    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
