/*
 * Base screen that keeps an app-wide count of resumed screens and asks for a stored lock password
 * when the app comes back after a pause. onResume and onPause raise and lower the shared counter,
 * and onPause also records the pause time. onRestart calls password_proc only when the counter is
 * zero and more than 1000 ms have passed since the last pause. With a lock password saved,
 * password_proc shows a dialog that repeats until the right password is entered or the user exits.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.android.dream.ibooloo.preference.SharedPreferencesSettings;
import com.android.dream.ibooloo.utils.Utils;

public abstract class RootActivity extends Activity {
        
        @Override
        protected void onResume() {
                super.onResume();
                SharedPreferencesSettings.counter++;
        }

        @Override
        protected void onPause() {
                super.onPause();     
                SharedPreferencesSettings.counter--;
                SharedPreferencesSettings.pause_time = System.currentTimeMillis();
        }
        
        @Override
        protected void onRestart() {
                super.onRestart();
                // Going back from screen B to screen A pauses B (counter 1 to 0, pause_time set)
                // just before A restarts, so the counter is 0 but under 1000 ms have passed and no
                // prompt appears; after a minute in the background the same check prompts.
                if(SharedPreferencesSettings.counter == 0 && System.currentTimeMillis() - SharedPreferencesSettings.pause_time > 1000) {
                       password_proc();
               }
        }
        
        public void password_proc() {
        	
        	final SharedPreferencesSettings preferencesSettings=new SharedPreferencesSettings(this);
        	final String lock_pwd = preferencesSettings.getPreferenceValue(SharedPreferencesSettings.PREFERENCE_PASSWORD,"");
        	// An empty or missing lock password turns the lock off.
        	if(lock_pwd!=null && !"".equals(lock_pwd)){
       	final EditText inputPassword = new EditText(this);
       	inputPassword.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入保护密码").setIcon(
				android.R.drawable.ic_dialog_info).setView(inputPassword)
				.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        final String input =inputPassword.getText().toString();
		        // A wrong entry toasts and queues password_proc again, so a fresh dialog replaces
		        // the one the button closed; with cancelling disabled, the only ways out are the
		        // right password or exit.
		        if(!lock_pwd.equals(input)) {
                    Utils.showTost(RootActivity.this, "密码错误");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            password_proc();
                        }
                    });   
                }   
			}
		});
		builder.setNegativeButton("退出程序", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Exit clears the saved email, login password and lock password, then finishes
				// every screen of the app's task, so none below resumes unlocked. A tab screen
				// does it through the screen that holds it.
				preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_USER_EMAIL, "");
				preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_USER_PASSWORD, "");
				preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_PASSWORD, "");
				Activity screen = RootActivity.this;
				while (screen.getParent() != null) {
					screen = screen.getParent();
				}
				screen.finishAffinity();
			}
		});
		builder.show();
	}
}

}
