package hu.ralviro.voiceplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.CallLogAdapter;
import unnamed.CallLogLoaderThread;
import unnamed.CallLogRefreshHandler;

/**
 * The scrolling view containing the recent call log items
 */

public class CallLogListView extends ListView {

   public CallLogListView(Context context, AttributeSet attrs) {
      super(context, attrs);
      
      // display a blank list, then refresh with a wait dialog
      setItems(new ArrayList());
      // The first load shows a toast only on failure.
      refresh(false);
   }

   /**
    * Shows a wait dialog the user cannot cancel, then loads on a separate thread. The handler is
    * given the dialog so that it can close it.
    */
   public final void refresh(boolean showToast) {
      ProgressDialog progressDialog = ProgressDialog
            .show(this.getContext(), null, this.getResources().getString(R.string.callog_list_refresh), true, false, null);
      
      CallLogRefreshHandler refreshHandler = new CallLogRefreshHandler(this, showToast, progressDialog);

      (new CallLogLoaderThread(this,refreshHandler)).start();
   }

   /**
    * Static entry point for other classes to swap in new items. Each call replaces the adapter.
    */
   public static void updateItems(CallLogListView list, ArrayList cli) {
      list.setItems(cli);
   }

   private void setItems(ArrayList cli) {
      setAdapter(new CallLogAdapter(this,this.getContext(), cli));
   }   
}
