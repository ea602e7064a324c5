/*
 * Shows the main screen and starts a headset reader when it is created. The help button opens the
 * device-discovery screen and the exit button finishes the activity. mHandler is handed to the
 * headset and logs the text of each code-0 message it gets.
 */
package android.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import us.renrozo.RenrozoHeadset;

public class MainActivity extends Activity implements View.OnClickListener {
	
	private EditText ed;
	private Button BTButton, exitButton;
	private RenrozoHeadset headset;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ed = findViewById(R.id.ed);
		BTButton = findViewById(R.id.help_btn);
		BTButton.setOnClickListener(this);
		exitButton = findViewById(R.id.exit_btn);
		exitButton.setOnClickListener(this);
		
		try {
			// Any exception from construction or start is only logged; headset then stays null, or
			// stays set but unstarted if start throws, and onDestroy guards the null case.
			headset = new RenrozoHeadset("00:12:F3:17:B1:9C", 64, 250, "myName", true, mHandler, null);
			headset.start();
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			
		}
	}

	@Override
	protected void onDestroy() {
		// the reader ends at its next pass, and closes its socket
		if (headset != null) headset.setIsStop(true);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	private String TAG = "main";
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there;
	 * msg.obj is cast to String, so code-0 messages must carry a String.
	 */
	private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                	Log.i(TAG, (String)msg.obj);
                    break;
            }
        }
    };

	@Override
	public void onClick(View v) {
		// Clicks from any view other than the two buttons fall through and do nothing.
		if (R.id.exit_btn == v.getId()){
			finish();
		}
		else if(R.id.help_btn == v.getId()) {
			Intent serverIntent = new Intent(this, DiscoverDevicesAndServices.class);
            startActivity(serverIntent);
		}
	}

}
