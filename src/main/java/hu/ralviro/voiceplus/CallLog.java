/*
 * Hosts the call log layout and wires its refresh button to a listener that receives this
 * activity.
 */
package hu.ralviro.voiceplus;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import unnamed.CallLogRefreshListener;

/**
 * Shows the last call log items
 */

public class CallLog extends Activity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.calllog);
      
      Button refreshButton = (Button)(this.findViewById(R.id.refresh));
      refreshButton.setOnClickListener(new CallLogRefreshListener(this));
   }
}
