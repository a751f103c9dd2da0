/*
 * Lets the user sort callback numbers into a visible group and a hidden group, and owns the text
 * format stored under "ForwardingNumbers". populateList lays the stored entries out as a header,
 * the visible ones, a second header and then the hidden ones. Pressing back walks the adapter and
 * saves the new order and grouping. Static helpers parse, filter, save and merge that list for
 * other classes.
 */
package hu.ralviro.voiceplus;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.CallbackEntry;
import unnamed.PhoneNumber;
import unnamed.SortableItem;
import unnamed.SortableListAdapter;
import unnamed.RefreshClickListener;

/**
 * 
 * Enable which callback numbers will be available on new call dialog
 * 
 * 
 */
public class CallbackNumberSettings extends ListActivity {

   private SortableListAdapter adapter;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.callback_num_settings);

      populateList();

      Button refreshButton = (Button) findViewById(R.id.refresh);
      refreshButton.setOnClickListener(new RefreshClickListener(this));
   }

   public static void rebuildList(CallbackNumberSettings cns) {
      cns.populateList();
   }

   /**
    * An entry whose visibility is neither 0 nor 1 appears in neither group, so the next save on
    * back drops it.
    */
   private void populateList() {
      SharedPreferences settings = getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
      CallbackEntry[] numbers = CallbackNumberSettings.loadCallbackNumbers(settings);
      ArrayList<SortableItem> l = new ArrayList<SortableItem>();
      SortableItem h1 = new SortableItem(SortableItem.TYPE_SEPARATOR,
            getResources().getString(R.string.visible_numbers));
      l.add(h1);
      for (CallbackEntry fe : numbers)
        if (fe.visibility == 0)
           l.add(new SortableItem(fe.number, fe.name, fe));
      SortableItem h2 = new SortableItem(SortableItem.TYPE_SEPARATOR,
            getResources().getString(R.string.hidden_numbers));
      l.add(h2);
      for (CallbackEntry fe : numbers)
        if (fe.visibility == 1)
           l.add(new SortableItem(fe.number, fe.name, fe));
      adapter = new SortableListAdapter(this,l);
      setListAdapter(adapter);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         SharedPreferences settings = getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
         ArrayList<CallbackEntry> l = new ArrayList<CallbackEntry>();
         int count = adapter.getCount();
         // each separator starts the next visibility group
         int visibility = -1;
         for (int i = 0; i < count; i++) {
            SortableItem si = (SortableItem) adapter.getItem(i);
            if (si.isSeparator())
               visibility++;
            else if (si.isItem())
               {
            	  CallbackEntry fe = (CallbackEntry) si.getTag(); 
            	  l.add(new CallbackEntry(visibility, fe.type, fe.name, fe.number));
               }
         }
         // The order is written before super handles the key and the activity closes.
         saveNumbers(settings, l);
      }
      return super.onKeyDown(keyCode, event);
   }

   private static ArrayList<CallbackEntry> parseForwardingNumbers(SharedPreferences settings) {
      ArrayList<CallbackEntry> numbers = new ArrayList<CallbackEntry>();
      String fwdSettings = settings.getString("ForwardingNumbers", "");
      // A record looks like 0,"Home","5551234","2"; where group 1 is the one-digit visibility and
      // groups 3, 5 and 7 are name, number and type. The reluctant .*? ends each field at its
      // first closing quote, and find skips text that does not fit. A non-numeric type makes
      // parseInt throw.
      Pattern p = Pattern.compile("(\\d)(,\")(.*?)(\",\")(.*?)(\",\")(.*?)(\";)");
      Matcher m = p.matcher(fwdSettings);
      while (m.find()) {
         CallbackEntry fe = new CallbackEntry(Integer.parseInt(m.group(1)),Integer.parseInt(m.group(7)),
               m.group(3), m.group(5));
         numbers.add(fe);
      }
      return (numbers);
   }

   public static CallbackEntry[] loadCallbackNumbers(SharedPreferences settings)
   {
      ArrayList<CallbackEntry> an = parseForwardingNumbers(settings);
      return (an.toArray(new CallbackEntry[0]));
   }

   public static ArrayList<CallbackEntry> loadVisibleNumbers(
         SharedPreferences settings) {
      ArrayList<CallbackEntry> vn1 = parseForwardingNumbers(settings);
      ArrayList<CallbackEntry> vn2 = new ArrayList<CallbackEntry>();
      for (CallbackEntry fe : vn1)
        if (fe.visibility == 0)
           vn2.add(fe);
      return (vn2);
   }

   private static void saveNumbers(SharedPreferences settings,
         ArrayList<CallbackEntry> numbers) {
      String data = "";
      // Records are written in the layout parseForwardingNumbers reads, with the fields in the
      // order visibility, name, number, type.
      for (CallbackEntry fe : numbers) {
         data += Integer.toString(fe.visibility) + ",\"" + fe.name + "\",\""
               + fe.number + "\",\"" + fe.type + "\";";
      }
      SharedPreferences.Editor edit = settings.edit();
      edit.putString("ForwardingNumbers", data);
      edit.commit();
   }

   public static void updateNumbers(SharedPreferences settings,
         PhoneNumber[] numbers) {
      // With null, the empty list is saved, which clears every stored number.
      ArrayList<CallbackEntry> stored = new ArrayList<CallbackEntry>();
      // if method was called with null, skip to saving the empty forwarding list
      if (numbers != null) {
         stored = parseForwardingNumbers(settings);
         // Each pass removes at most one stored entry whose name and number pair is not in
         // numbers, then restarts. Removing inside the for-each and carrying on would break its
         // iterator. The loop ends when every remaining entry matches or none is left.
         merge: while (true) {
            boolean common = true;
            // drop the first stored number that is no longer present
            for (CallbackEntry storedNum : stored) {
               common = false;
               for (PhoneNumber remoteNum : numbers)
                  if (storedNum.name.equals(remoteNum.name)
                        && storedNum.number.equals(remoteNum.number)) {
                     common = true;
                     break;
                  }
               if (!common) {
                  stored.remove(storedNum);
                  break;
               }
            }
            if (!common)
               continue merge;
            // append the numbers not stored yet
            for (PhoneNumber remoteNum : numbers) {
               boolean isStored = false;
               for (CallbackEntry fwNum : stored)
                  if (fwNum.name.equals(remoteNum.name)
                        && fwNum.number.equals(remoteNum.number)) {
                     isStored = true;
                     break;
                  }
               if (!isStored)
                  stored.add(new CallbackEntry(stored.isEmpty() ? 0 : 1, remoteNum.type,
                        remoteNum.name, remoteNum.number));
            }
            break merge;
         }
      }
      saveNumbers(settings, stored);
   }
}
