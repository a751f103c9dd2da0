/*
 * rowText flattens a row view to text depth-first. A CheckBox becomes "[x]" or "[ ]", any other
 * TextView its text, and a ViewGroup the non-empty texts of its children joined by " | ". So a row
 * holding "5550103" and "Work" reads "5550103 | Work", and the tests compare list rows through it.
 */
package hu.ralviro.voiceplus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the launcher activity as Android does, from the manifest's MAIN/LAUNCHER
 * intent, and prints what its rows show. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

   @Test
   public void launch() throws Exception {
      // setPackage limits matches to this app's activities.
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      // The first match is taken; with no launcher activity, get(0) throws
      // IndexOutOfBoundsException.
      ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(main, 0).get(0);
      main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
      // The class is loaded by the name the manifest gives, and setup takes it through create,
      // start and resume.
      Activity activity = Robolectric.buildActivity(
            Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
      ListView list = (ListView) activity.findViewById(android.R.id.list);
      System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ") ==");
      for (int i = 0; i < list.getAdapter().getCount(); i++)
         System.out.println("  " + rowText(list.getAdapter().getView(i, null, list)));
   }

   static String rowText(View v) {
      // CheckBox is itself a TextView, so it must be tested first to print its state rather than
      // its label.
      if (v instanceof CheckBox)
         return "[" + (((CheckBox) v).isChecked() ? "x" : " ") + "]";
      if (v instanceof TextView)
         return ((TextView) v).getText().toString();
      StringBuilder sb = new StringBuilder();
      if (v instanceof ViewGroup)
         for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String t = rowText(((ViewGroup) v).getChildAt(i));
            // Skipping empty texts keeps blank or image-only children from adding stray
            // separators.
            if (t.length() > 0)
               sb.append(sb.length() > 0 ? " | " : "").append(t);
         }
      return sb.toString();
   }
}
