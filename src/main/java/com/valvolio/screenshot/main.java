/*
 * Drives the main settings screen of a screenshot tool. It binds to a screenshot service on start,
 * reads saved preferences into fields and check boxes, and passes each toggle to the service over
 * its remote interface while writing the new state back to shared preferences. onCreate asks for
 * root on a background thread, builds the UI through setupTakeShot and setupControls, then starts
 * a one-second poll that keeps the shake and overlay buttons in step with the service. The service
 * reference is null until onServiceConnected runs and again after onStop, so calls made in between
 * end in catch blocks or in a not-ready toast. Static ScreenshotState fields carry the save
 * directory, open-screen flags and the service handle.
 */
package com.valvolio.screenshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import net.bgreco.DirectoryPicker;

public class main extends SherlockActivity {

	/**
	 * Token returned by ScreenshotServiceHelper.bindService in onStart and handed back to
	 * unbindService in onStop; a null token makes onStart finish the activity.
	 */
	private ScreenshotServiceHelper.BindToken shotBinding;
	/**
	 * Dialog closed by goPlay before it opens the store page.
	 */
	private AlertDialog marketDialog;
	CheckBox shakeCheck;
	CheckBox colorsCheck;
	CheckBox notifsCheck;
	CheckBox flipCheck;
	CheckBox soundCheck;
	CheckBox afterCheck;
	CheckBox oldMethodCheck;
	CheckBox autoCropCheck;
	EditText directoryEdit;
	SharedPreferences prefs;
	Intent directoryPickerIntent;
	ImageButton takeShotButton;
	Handler handler = new Handler();
	/**
	 * These mirror the check boxes and are what savePreferences writes; the initial values here
	 * only hold until setupControls overwrites them from preferences.
	 */
	boolean invertColors = false;
	boolean shakeEnabled = false;
	boolean notifsEnabled = true;
	boolean flipEnabled = false;
	boolean soundEnabled = true;
	boolean afterEnabled = false;
	boolean autoCropEnabled = false;
	boolean forceFrameBuffer = false;

	/**
	 * Spinner positions for delay and save format, read from preferences under mIinterval and
	 * mSaveas.
	 */
	int delayIndex = 5;
	int saveIndex = 2;
	/**
	 * Loaded from chkFirstLaunch; while false, setupControls pings the setup address and shows the
	 * disclaimer, then sets it true.
	 */
	boolean firstLaunchDone = false;
	
	/**
	 * Remote interface to the screenshot service, set in onServiceConnected and cleared in onStop
	 * and onServiceDisconnected, so every use must cope with null.
	 */
	private IServiceScreenshot service = null;
	

	/**
	 * Only read by the take-shot button: when shotWaiting is true a shot also needs serviceReady,
	 * and the button shows the waiting image.
	 */
	boolean serviceReady = false;
	boolean shotWaiting = false;
	
	
 
    @Override
    public void onResume() {
        super.onResume();

    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
	public void onPause() {  
		super.onPause();
	}
    
	  
    /**
     * Parses the string SDK field rather than reading an int; a parse failure is logged and
     * reported as false, so onCreate then hides the tip block.
     */
    public static boolean isSdk14OrNewer(){
    	try{
    		int sdk = Integer.parseInt(Build.VERSION.SDK);
        	if( sdk>=14 ){	
        		return 	true;
        	}       
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        return 	false;
    }
    
    /**
     * Matches the fragment "amsung" in the manufacturer or device name, which covers both
     * capitalised and lower-case spellings, and only for SDK 14 and above. A null Build field
     * makes contains throw, which lands in the catch and yields false.
     */
    public static boolean isSamsungSdk14(){
    	try{
    		int sdk = Integer.parseInt(Build.VERSION.SDK);
    		String manufacturer = Build.MANUFACTURER;
    		String device = Build.DEVICE;
    		
        	if( sdk>=14 ){	
        		if( manufacturer.contains("amsung") || device.contains("amsung") )
        			return true;
        	}       
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        return 	false;
    }
    
	/**
	 * Maps the external storage state to usable or not: mounted and read-only count as usable, the
	 * listed failure states do not, and any other state string counts as usable. setupControls
	 * uses it to choose between the first-launch work and a warning toast.
	 */
	public static Boolean isStorageMounted()
	{
	   boolean bR = true;
	   
	   String state = Environment.getExternalStorageState();

	   if (state.equals(Environment.MEDIA_MOUNTED)) 
	   {
	       // We can read and write the media
	       bR = true;
	   } 
	   else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
	   {
	       // We can only read the media
	       bR = true;
	   } 
	   else if (state.equals(Environment.MEDIA_NOFS))
	   {
	       // Filesystem corrupt
	       bR = false;
	   } 
	   else if (state.equals(Environment.MEDIA_REMOVED))
	   {
	       // Storage does not exist at all
	       bR = false;
	   } 
	   else if (state.equals(Environment.MEDIA_SHARED))
	   {
	       // Physically attached via USB cable
	       bR = false;
	   } 
	   else if (state.equals(Environment.MEDIA_UNMOUNTABLE))
	   {
	       // Can't attach for some reason
	       bR = false;
	   } 
	   else if (state.equals(Environment.MEDIA_UNMOUNTED))
	   {
	       // Storage exists but not mounted
	       bR = false;
	   }
	   else
	   {
	       // Any other state is treated as usable
	       bR = true;
	   }
	   
	   return bR;
	}
	
    /**
     * Unbinds before the superclass call and drops the service reference, so listeners see null
     * until the next onStart reconnects; the poll keeps running but skips its body while service
     * is null.
     */
    @Override
	protected void onStop() {
    	ScreenshotServiceHelper.unbindService(shotBinding);
        service = null;
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Binding happens on every start, paired with the unbind in onStop; if the helper cannot
		// bind, the screen closes because its controls need the service.
		shotBinding = ScreenshotServiceHelper.bindService(this, serviceConnection);
		if (shotBinding == null) {
			finish();
		}
	}
	
	 /**
	  * Handler and runnable for the one-second UI poll; onCreate runs it once directly and
	  * onDestroy removes any pending post.
	  */
	 Handler pollHandler = new Handler();
	 Runnable pollRunnable = new Runnable() {
	     public void run() {
	    	 main.this.refreshButtons();
	     }
	 };
    
	
   
	
	/**
	 * Reads shake and overlay state from the service, mirrors it on the buttons, then posts itself
	 * again, so the loop runs until onDestroy removes the callback. Any exception, including a
	 * remote failure, is swallowed so the next poll is still scheduled.
	 */
	public void refreshButtons(){
		try{
			if( service != null ){
				
				shakeCheck = (CheckBox)findViewById(R.id.chkShake);
				ImageButton takeShotShake = (ImageButton)findViewById(R.id.takeShotShake);
				// Unchecks the box and resets the image only when the service reports shake off
				// while this screen still shows it on; a service with shake on never ticks the box
				// here.
				if( !service.isShakeEnabled() ){
					if( shakeCheck.isChecked() ){
						shakeCheck.setChecked(false);
						takeShotShake.setImageResource(R.xml.imgshake);
					}
				}
				
				
				ImageButton takeShotIcon = (ImageButton)findViewById(R.id.takeShotIcon);
				// The overlay image follows the service on every poll, in both directions.
				if( service.hasOverlay() ){
					takeShotIcon.setImageResource(R.xml.imgiconoverlayrunning);
				}
				else
					takeShotIcon.setImageResource(R.xml.imgiconoverlay);
			}
		}catch(Exception e){
			
		}
		
		// Poll the service state again in one second
		pollHandler.postDelayed(pollRunnable, 1000);	
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    
	    switch(id) {
	    case 2:
	    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) main.this.getSystemService(LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.dialog, null);
		TextView text = (TextView)layout.findViewById(R.id.txtDescription);
		
		text.setText("THIS SOFTWARE IS PROVIDED 'AS IS' AND ANY EXPRESSED OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL THE REGENTS OR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS _ INTERRUPTION HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.");
		
		builder.setIcon(R.drawable.info);
		builder.setTitle("Disclaimer");
		builder.setView(layout);
		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		

			}
		});
		
		AlertDialog alertDialog = builder.create();
		
		dialog = alertDialog;

		break;
	    
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 
		 
		boolean bRet = true;
		
		switch (item.getItemId()) {
		case 1:
			startActivity(new Intent(main.this,aboutcls.class));
			bRet = true;
			break;
			
		case 2:
			savePreferences();
	    	
			if( ScreenshotState.recordsOpen == 1 ){
				finish();
			}
			else
			{
				Intent intent = new Intent(getBaseContext(), Records.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            getApplication().startActivity(intent);
			}
			
			
			bRet = true;
			break;

		case 5:
			finish();
			bRet = true;
			break;

		default:
			bRet = false;
			break;
			
		}
		return bRet;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(0, 2, 0, "Library")
				.setIcon(R.drawable.library)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 1, 0, getString(R.string.about))
				.setIcon(R.drawable.info)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Toggles the floating overlay while keeping overlay and shake exclusive: turning the overlay
	 * on first turns shake off in the service, the field, the box and the image. After the overlay
	 * starts the screen finishes; turning it off keeps the screen open. With no service connected
	 * the first service call throws and the catch only logs it.
	 */
	public void activateIconOverlay(View view) {
		
		try{
			Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(40);
			
			if ( !service.hasOverlay() ) {
				
				if ( service.isShakeEnabled() ) {
					service.setShakeEnabled(false);
					((ImageButton)findViewById(R.id.takeShotShake)).setImageResource(R.xml.imgshake);
					shakeEnabled = false;
					shakeCheck.setChecked(false);
				}
				
				service.showOverlay(true);
				((ImageButton)findViewById(R.id.takeShotIcon)).setImageResource(R.xml.imgiconoverlayrunning);
				
				finish();
				
			}else{
			
			service.showOverlay(false);
			((ImageButton)findViewById(R.id.takeShotIcon)).setImageResource(R.xml.imgiconoverlay);
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Chooses the action from the service's current shake state rather than from the box, then
	 * sets the box and reads it back to pick the service call, image and field. Enabling shake
	 * first hides the overlay so the two modes stay exclusive.
	 */
	public void activateShake(View view) {
			
		try{
			Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(40);
			
			if ( !service.isShakeEnabled() ) {
				if ( service.hasOverlay() ) {
					service.showOverlay(false);
					((ImageButton)findViewById(R.id.takeShotIcon)).setImageResource(R.xml.imgiconoverlay);
				}
				shakeCheck.setChecked(true);

			} else {
				shakeCheck.setChecked(false);
			}
			
			if ( shakeCheck.isChecked() ) {
				service.setShakeEnabled(true);
				((ImageButton)findViewById(R.id.takeShotShake)).setImageResource(R.xml.imgshakerunning);
				shakeEnabled = true;
			} else {
				service.setShakeEnabled(false);
				((ImageButton)findViewById(R.id.takeShotShake)).setImageResource(R.xml.imgshake);
				shakeEnabled = false;
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds both spinners, loads preferences into fields, runs the first-launch work, sets each
	 * check box from its field and then attaches click listeners. Both spinners get a fixed
	 * selection first and the stored index near the end. The save spinner's listener is attached
	 * in between, so applying the stored index can trigger savePreferences.
	 */
	private void setupControls() {
		// Create an ArrayAdapter using the string array and a default spinner layout
		Spinner spinner =  (Spinner) findViewById(R.id.delaySpin);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.Delay, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		
		spinner =  (Spinner) findViewById(R.id.delaySpin);
        if (spinner != null) {
        	spinner.setSelection(3);
        }
        
        // Must run before the prefs reads below because it assigns prefs; it also sets
        // firstLaunchDone and the shared save directory.
        loadPreferences();
        
        // These defaults apply only to keys never saved, and for mbNotifs and mbAfter they differ
        // from the field initialisers.
        invertColors = prefs.getBoolean("mbInvertColor", false);
		shakeEnabled = prefs.getBoolean("mbShake", false);
        notifsEnabled = prefs.getBoolean("mbNotifs", false);
        flipEnabled = prefs.getBoolean("mbFlip", false);
        delayIndex = prefs.getInt("mIinterval", 5);
        saveIndex = prefs.getInt("mSaveas", 1);
        soundEnabled = prefs.getBoolean("mbSound", true);
        afterEnabled = prefs.getBoolean("mbAfter", true);
        autoCropEnabled = prefs.getBoolean("mbAutoCrop", false);
        forceFrameBuffer = prefs.getBoolean("mbForceFrameBuffer", false);

        // The old-method box is hidden when neither system capture binary exists; it still gets
        // its state and listener below.
        File filePng = new File("/system/bin/screencap");
		File fileCompressed = new File("/system/bin/screenshot");
		if( !filePng.exists() && !fileCompressed.exists() ){
			
			oldMethodCheck = (CheckBox)findViewById(R.id.chkOldMethod);
	        oldMethodCheck.setVisibility(View.GONE);
			
		}  

		
        spinner =  (Spinner) findViewById(R.id.saveSpin);

		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapterSave = ArrayAdapter.createFromResource(
		        this, R.array.Save, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapterSave.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		
		spinner.setAdapter(adapterSave);
		
		spinner =  (Spinner) findViewById(R.id.saveSpin);
        if (spinner != null) {
        	spinner.setSelection(1);
        }
        
        spinner.setOnItemSelectedListener(
            new Spinner.OnItemSelectedListener() {
                public void onItemSelected(
                    AdapterView<?> parent, View v, int position, long id) {
                	savePreferences();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
        });
        
        // Ping the setup URL once, on first launch
        if (main.isStorageMounted()) {
			
			// First-launch work runs only when storage is usable, so with unusable storage it
			// waits for a later launch while the toast below warns the user.
			try{
				
				// see if this is first launch
				if( !firstLaunchDone ){
								
					UrlPingTask pingTask = new UrlPingTask();
					pingTask.setUrl("http://www.vendor.example/setup.php?soft=screenshot");
					pingTask.execute();	
			
					
					 // The flag is committed straight away rather than left for savePreferences,
					 // so the ping and the disclaimer happen once even if the process ends before
					 // finish.
					 firstLaunchDone = true;
					 showDialog(2);
					 
					 try{
							SharedPreferences.Editor editor = prefs.edit();
					   		editor.putBoolean("chkFirstLaunch", firstLaunchDone);
					        editor.commit();
							  
						}catch(Exception e){
							e.printStackTrace();
						}
				}	
			
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		} else {

			Toast toast1 = Toast.makeText(this, "Warning: can't read/write on your SDcard. Please check your SDcard is mounted", Toast.LENGTH_LONG);
			toast1.show();
		}
        
		// Tapping the directory field opens the picker; the chosen path comes back in
		// onActivityResult under DIR_PICKER_ID.
		directoryPickerIntent = new Intent(this, DirectoryPicker.class);
		
		directoryEdit = (EditText) main.this.findViewById(R.id.editDirectory);  
		directoryEdit.setText(ScreenshotState.screenshotDir);
		directoryEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 startActivityForResult(directoryPickerIntent, DIR_PICKER_ID);
			}
		});
		
        if( afterEnabled ){ 
        	afterCheck = (CheckBox)findViewById(R.id.chkAfter);
        	afterCheck.setChecked(true);
        } else {
        	afterCheck = (CheckBox)findViewById(R.id.chkAfter);
        	afterCheck.setChecked(false);
        }	
        
        if( forceFrameBuffer ){ 
        	oldMethodCheck = (CheckBox)findViewById(R.id.chkOldMethod);
        	oldMethodCheck.setChecked(true);
        } else {
        	oldMethodCheck = (CheckBox)findViewById(R.id.chkOldMethod);
        	oldMethodCheck.setChecked(false);
        }	
        
        if( autoCropEnabled ){ 
        	autoCropCheck = (CheckBox)findViewById(R.id.chkAutoCrop);
        	autoCropCheck.setChecked(true);
        } else {
        	autoCropCheck = (CheckBox)findViewById(R.id.chkAutoCrop);
        	autoCropCheck.setChecked(false);
        }
        
        if( soundEnabled ){ 
        	soundCheck = (CheckBox)findViewById(R.id.chkSound);
        	soundCheck.setChecked(true);
        } else {
        	soundCheck = (CheckBox)findViewById(R.id.chkSound);
        	soundCheck.setChecked(false);
        }
        
        if( invertColors ){ 
        	colorsCheck = (CheckBox)findViewById(R.id.chkColors);
        	colorsCheck.setChecked(true);
        } 
        else
        {
        	colorsCheck = (CheckBox)findViewById(R.id.chkColors);
        	colorsCheck.setChecked(false);
        }
        
        // The shake image is set along with the box, so the button matches the saved state before
        // the service connects.
        if( shakeEnabled ){ 
			shakeCheck = (CheckBox)findViewById(R.id.chkShake);
			shakeCheck.setChecked(true);
			((ImageButton)findViewById(R.id.takeShotShake)).setImageResource(R.xml.imgshakerunning);
		}
		else
		{
			shakeCheck = (CheckBox)findViewById(R.id.chkShake);
			shakeCheck.setChecked(false);
			((ImageButton)findViewById(R.id.takeShotShake)).setImageResource(R.xml.imgshake);

		}
      			
		// Notifications and flip are only ticked here, never unticked, so with a false field their
		// boxes keep the state from the layout.
		if( notifsEnabled ){
			notifsCheck = (CheckBox)findViewById(R.id.chkNotifs);
			notifsCheck.setChecked(true);
		}
			
		if( flipEnabled ){
			
			flipCheck = (CheckBox)findViewById(R.id.chkFlip);
			flipCheck.setChecked(true);
			
		}
		
		// The stored indices replace the fixed selections made at the top of this method.
		Spinner spinnerDelay =  (Spinner)findViewById(R.id.delaySpin);
		spinnerDelay.setSelection(delayIndex);
		Spinner spinnerSave =  (Spinner)findViewById(R.id.saveSpin);
		spinnerSave.setSelection(saveIndex);
        
		oldMethodCheck = (CheckBox)findViewById(R.id.chkOldMethod);
		// Each box listener follows one pattern: tell the service when it has a matching setting,
		// update the field, then save. A service error is logged and the field and preferences
		// still change.
		oldMethodCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( oldMethodCheck.isChecked() ){
					
					try {
						service.setForceFrameBuffer(true);
					} catch (Exception e) {
						e.printStackTrace();
					}		
					
					forceFrameBuffer = true;

					savePreferences();
										
				} else {
					
					try {
						service.setForceFrameBuffer(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					forceFrameBuffer = false;
	
					savePreferences();
					
				}
			
			}
		});		
		
		colorsCheck = (CheckBox)findViewById(R.id.chkColors);
		colorsCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( colorsCheck.isChecked() ){
					
					try {
						service.setInvertColor();
					} catch (Exception e) {
						e.printStackTrace();
					}		
					
					invertColors = true;

					savePreferences();
										
				} else {
					
					try {
						service.setNormalColor();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					invertColors = false;
	
					savePreferences();
					
				}
			
			}
		});		
		
		soundCheck = (CheckBox)findViewById(R.id.chkSound);
		soundCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( soundCheck.isChecked() ){
					
					soundEnabled = true;

					savePreferences();
										
				} else {
					
					soundEnabled = false;
	
					savePreferences();
					
				}
			
			}
		});	
		
		afterCheck = (CheckBox)findViewById(R.id.chkAfter);
		afterCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( afterCheck.isChecked() ){
					
					afterEnabled = true;

					savePreferences();
										
				} else {
					
					afterEnabled = false;
	
					savePreferences();
					
				}
			
			}
		});
		
		autoCropCheck = (CheckBox)findViewById(R.id.chkAutoCrop);
		autoCropCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( autoCropCheck.isChecked() ){
					
					autoCropEnabled = true;

					savePreferences();
										
				} else {
					
					autoCropEnabled = false;
	
					savePreferences();
					
				}
			
			}
		});
		
		// savePreferences writes no shake key, so this toggle changes only the service, the image
		// and the field.
		shakeCheck = (CheckBox)findViewById(R.id.chkShake);
		shakeCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( shakeCheck.isChecked() ){
					
					try {
						// Turns the overlay off first so shake and overlay stay exclusive, as in
						// activateShake.
						if( service.hasOverlay() ){
							service.showOverlay(false);
						}
						service.setShakeEnabled(true);
						((ImageButton)findViewById(R.id.takeShotShake)).setImageResource(R.xml.imgshakerunning);

						
					} catch (Exception e) {
						e.printStackTrace();
					}
				
				
					shakeEnabled = true;

				} else {
					
					try {
						service.setShakeEnabled(false);
						((ImageButton)findViewById(R.id.takeShotShake)).setImageResource(R.xml.imgshake);

						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					shakeEnabled = false;
					
				}
		}});
				
		notifsCheck = (CheckBox)findViewById(R.id.chkNotifs);
		notifsCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( notifsCheck.isChecked() ){
					
					notifsEnabled = true;

					savePreferences();
										
				} else {
					
					notifsEnabled = false;
	
					savePreferences();
					
				}
			
			}
		});
		
		flipCheck = (CheckBox)findViewById(R.id.chkFlip);
		flipCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( flipCheck.isChecked() ){
					
					try {
						service.setFlip();
					} catch (Exception e) {
						e.printStackTrace();
					}		
					
					flipEnabled = true;

					savePreferences();
										
				} else {
					
					try {
						service.setNoFlip();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					flipEnabled = false;
	
					savePreferences();
					
				}
			
			}
		});
		
	}

	/**
	 * Sets the capture button image from shotWaiting and wires its tap to a delayed shot taken by
	 * the service.
	 */
	private void setupTakeShot() {
		takeShotButton = (ImageButton) findViewById(R.id.takeShot);
		
		if( shotWaiting )
		{
			takeShotButton.setImageResource(R.drawable.capwait);
		}
		else
			takeShotButton.setImageResource(R.xml.img);
		
		takeShotButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) main.this.getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(40);
				Spinner spinner = (Spinner) main.this.findViewById(R.id.delaySpin);
				
				// Maps the delay spinner position to milliseconds, for example position 7 gives
				// 10000; positions outside 0 to 13 fall back to 5000.
				int delaySec = 5000;
				try {
					int selected = spinner.getSelectedItemPosition();
		  			switch(selected){
		        		case 0:
		        			delaySec = 500;
		        			break;
		        		case 1:
		        			delaySec = 1000;
		        			break;
		        		case 2:
		        			delaySec = 2000;
		        			break;
		        		case 3:
		        			delaySec = 3000;
		        			break;
		        		case 4:
		        			delaySec = 4000;
		        			break;
		        		case 5:
		        			delaySec = 5000;
		        			break;
		        		case 6:
		        			delaySec = 6000;
		        			break;
		        		case 7:
		        			delaySec = 10000;
		        			break;
		        		case 8:
		        			delaySec = 15000;
		        			break;
		        		case 9:
		        			delaySec = 20000;
		        			break;
		        		case 10:
		        			delaySec = 25000;
		        			break;
		        		case 11:
		        			delaySec = 30000;
		        			break;
		        		case 12:
			        		delaySec = 35000;
			        		break;
		        		case 13:
		        			delaySec = 40000;
		        			break;
		        		default:
		        			delaySec = 5000;
		        	}
		  			
					// After scheduling the shot the screen finishes, which also saves preferences
					// through the finish override; without a service only a toast appears and the
					// screen stays open.
					if(shotWaiting){
							if( serviceReady ){
								service.takeShotAfter(delaySec);
								finish();
							}else{
								Toast.makeText(main.this, "App not ready. Initialisation, please retry", Toast.LENGTH_SHORT).show();
							}
					} else if( service != null ){
						service.takeShotAfter(delaySec);
						finish();
					} else {
						Toast.makeText(main.this, "App not ready. Initialisation, please retry", Toast.LENGTH_SHORT).show();
					}
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}
			
		});
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cleared again in onDestroy.
		ScreenshotState.mainOpen = 1;
		
		// Runs on its own thread, so the layout is built without waiting for the su exchange.
		this.requestRoot();
		
		// Main view
		setContentView(R.layout.main);
		
		// Tiled striped ActionBar backgrounds
		try
		{
			// Cast to BitmapDrawable so tiling can be set; any other drawable type throws here,
			// and the catch leaves the default bar background.
			BitmapDrawable bgDrawable = (BitmapDrawable) this.getResources().getDrawable(R.drawable.bg_striped);
			bgDrawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT );
			ActionBar bar = getSupportActionBar();
			bar.setBackgroundDrawable(bgDrawable);
			
			BitmapDrawable bgDrawable2 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.bg_striped_split_img);
			bgDrawable2.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT );

			bar.setSplitBackgroundDrawable(bgDrawable2);	
		}
		catch( Exception exp)
		{
			exp.printStackTrace();
		}
		
		
		TextView titleTipShot = (TextView) findViewById(R.id.titleTipShot);
		// Samsung is tested first because it also passes the SDK 14 test but uses a different key
		// combination; below SDK 14 the tip block is hidden.
		if ( isSamsungSdk14() ) {
			titleTipShot.setText("TIP: Simply hold down the Home button and Power button for about 2 seconds to take a screenshot");
		} else if ( isSdk14OrNewer() ) {
			titleTipShot.setText("TIP: Simply hold down the Volume Down button and Power button for about 1 second to take a screenshot");
		} else {
			((RelativeLayout) findViewById(R.id.relativeLayout2)).setVisibility(View.GONE);
		}

		ensureDirectory(ScreenshotState.screenshotDir);
		setupTakeShot();
		setupControls();
		
		// Starts the self-rescheduling poll; the first pass normally finds service null, since
		// binding starts in onStart and connects later.
		pollRunnable.run();
	
	
	}
	
	/**
	 * Closes the market dialog and opens a store page through a market: URI view intent.
	 */
	public void goPlay(View v){
		marketDialog.dismiss();
		Intent svc=new Intent(Intent.ACTION_VIEW);
	    	svc.setData(Uri.parse("market://details?id=com.example.videoapp"));
	    	startActivity(svc);
	}
	
	/**
	 * Request code for the directory picker, matched in onActivityResult.
	 */
	private static final int DIR_PICKER_ID = 43522432;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == DIR_PICKER_ID){
			if(resultCode == RESULT_OK){
				Bundle bundle = data.getExtras();
				String chosenDir = (String)bundle.get("chosenDir");
				String lastChar = chosenDir.substring(chosenDir.length()-1,chosenDir.length());
				if(lastChar.compareTo("/")!=0){
					chosenDir = chosenDir + "/";
				}
				
				directoryEdit = (EditText) main.this.findViewById(R.id.editDirectory);
				directoryEdit.setText(chosenDir);
				ScreenshotState.screenshotDir = chosenDir;
				savePreferences();
				
			}
		}
	}
	
	/**
	 * Assigns prefs and reads the values shared with other screens; setupControls and
	 * onServiceConnected both call it, and savePreferences needs prefs to be set. The default
	 * directory is a screenshots folder on external storage.
	 */
	private void loadPreferences()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		firstLaunchDone = prefs.getBoolean("chkFirstLaunch", false);
					
		ScreenshotState.screenshotDir = prefs.getString("directoryApp", Environment.getExternalStorageDirectory().getPath() + "/screenshots/");
		
		ScreenshotState.interstitialCountdown = prefs.getInt("intersticialcountDown", 0);
	}
	
	@Override
	protected void onDestroy(){
		ScreenshotState.mainOpen = 0;
		pollHandler.removeCallbacks(pollRunnable);
		super.onDestroy();
	}
	
	/**
	 * Writes every field and both spinner positions in one commit; before loadPreferences prefs is
	 * null and the catch only logs. Spinner positions are read live, not from delayIndex and
	 * saveIndex, so a new delay choice reaches storage only when something else triggers a save.
	 */
	private void savePreferences(){
		try{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("chkFirstLaunch", firstLaunchDone);
			prefsEditor.putBoolean("mbInvertColor", invertColors);
			prefsEditor.putBoolean("mbNotifs", notifsEnabled);
			prefsEditor.putBoolean("mbFlip", flipEnabled);
			prefsEditor.putBoolean("mbSound", soundEnabled);
			prefsEditor.putBoolean("mbAfter", afterEnabled);
			prefsEditor.putBoolean("mbAutoCrop", autoCropEnabled);
			prefsEditor.putBoolean("mbForceFrameBuffer", forceFrameBuffer);
			prefsEditor.putInt("mIinterval", ((Spinner)findViewById(R.id.delaySpin)).getSelectedItemPosition());
			prefsEditor.putInt("mSaveas", ((Spinner)findViewById(R.id.saveSpin)).getSelectedItemPosition());			
			prefsEditor.putString("directoryApp", ScreenshotState.screenshotDir);
			prefsEditor.putInt("intersticialcountDown", ScreenshotState.interstitialCountdown);
			prefsEditor.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void finish() {
		savePreferences();
		super.finish();
	}
	
	/**
	 * Returns 1 if the path already exists, 0 if it was created and -1 if mkdirs failed; an
	 * existing plain file also gives 1.
	 */
	private int ensureDirectory(String dir){
		File dirF = new File(dir);
		if(!dirF.exists()){
			if(!dirF.mkdirs())
				return -1;
		}else{
			return 1;
		}
		return 0;
	}
	
	@Override
	protected void finalize() throws Throwable {
		savePreferences();
		super.finalize();
	}
	
	/**
	 * Result of the uid check in requestRoot, written from its background thread.
	 */
	private boolean rootGranted = false;
	
	
	/**
	 * Starts a thread that runs su, sends id and checks the first output line for uid=0; when su
	 * prints nothing, exit is not sent. A second root shell then makes this app's uid the owner of
	 * the framebuffer device nodes so it can read them directly. The method returns true at once,
	 * before either step finishes.
	 */
	private boolean requestRoot() {
		new Thread() {
			public void run() {
				try {
					boolean suMissing = false;
					Process su;
					su = Runtime.getRuntime().exec("su");
					DataOutputStream outputSu = new DataOutputStream(su.getOutputStream());
					DataInputStream inputSu = new DataInputStream(su.getInputStream());
					if(outputSu!=null && inputSu!=null)
					{
						outputSu.writeBytes("id\n");
						outputSu.flush();
						// readLine blocks this thread until su prints a line or closes its output.
						String line = inputSu.readLine();
						if (null == line) {
							rootGranted = false;
							Log.d("ROOT", "Can't get root access or denied by user");
							suMissing = true;
						}
						else if (line.contains("uid=0"))
						{
							rootGranted = true;
							Log.d("ROOT", "Root access granted");
						}
						else {
							rootGranted = false;
							Log.d("ROOT", "Root access rejected: " + line);
						}
						if(!suMissing){
							outputSu.writeBytes("exit\n");
							outputSu.flush();
						}
					}
					su.destroy();
					
					// Give the framebuffer devices to this app's user for direct reading; their mode,
					// and so what other apps may do, stays as it is
					String owner = String.valueOf(android.os.Process.myUid());
					// Runs whatever the id check above decided.
					Process chownProc = Runtime.getRuntime().exec("su -c sh");
					
					DataOutputStream chownOut = new DataOutputStream(chownProc.getOutputStream());
					chownOut.write(("chown " + owner + " /dev/graphics/fb0\n").getBytes("ASCII"));
					chownOut.write(("chown " + owner + " /dev/graphics/fb1\n").getBytes("ASCII"));
					chownOut.write(("chown " + owner + " /dev/graphics/fb2\n").getBytes("ASCII"));
					chownOut.write(("chown " + owner + " /dev/fb0\n").getBytes("ASCII"));
					chownOut.write(("exit\n").getBytes("ASCII"));
					chownOut.flush();
					try{
						// Waits for the shell to work through the chown commands before destroying
						// it; an interrupt skips the wait.
						chownProc.waitFor();
						chownProc.exitValue();
					}catch (java.lang.InterruptedException ex){
						;
					}
					chownProc.destroy();
	            
	            
				} catch (IOException e) {
					// An IOException from either process, for example when su cannot be started,
					// leaves rootGranted false.
					rootGranted = false;
				}
			}
		}.start();
		return true;
	}

/**
 * On connect, stores the interface here and in ScreenshotState, then pushes flip and colour state
 * by resetting each to its default before applying the stored option, so the service matches
 * whatever it held before. Shake is only ever switched on here. The option fields come from
 * setupControls, since loadPreferences refreshes only the directory, first-launch flag and
 * countdown. Any failure is swallowed and can leave the service partly set.
 */
private ServiceConnection serviceConnection = new ServiceConnection() {
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		service = IServiceScreenshot.Stub.asInterface(binder);
		ScreenshotState.screenshotService = service;
		Log.v("ServiceConnection", "On Service connected !!");
		try {
			
			 main.this.loadPreferences();
			
			 service.initSensor();
			if(shakeEnabled){
				service.setShakeEnabled(true);
			}
			service.setNoFlip();
			
			if(flipEnabled){
				service.setFlip();
			}
			
			service.setNormalColor();
			if(invertColors){
				service.setInvertColor();
			}			
			
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		service = null;
	}
	
};

}
