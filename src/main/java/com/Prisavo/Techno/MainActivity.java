/*
 * Hosts the Unity player and gives its callers four services: headset connection status, a command
 * channel through ComWireLiteWrapper, accelerometer readings and music playback delegated to
 * PlayMp3. The static bt_connected flag is shared state: onResume, the headset receiver,
 * StartComWireLite and StopComWireLite each rewrite it, and get_BT_connected reads it. The music
 * volume is saved in onCreate and restored in onDestroy, while the channel and the polling method
 * push it to maximum in between. onCreate must set the static activity before building PlayMp3,
 * and the sensor getters return 0 until init_sensor has run and a reading has arrived.
 */
package com.Prisavo.Techno;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import generalplus.com.GPLib.ComWireLiteWrapper;

import java.util.TimerTask;

public class MainActivity extends UnityPlayerActivity implements SensorEventListener{

	public static Activity activity;
	
	AudioManager        audio;	
	BluetoothAdapter bluetoothAdapter;
	
	private  ComWireLiteWrapper m_ComWireLite;
    private AudioManager audioManager;
    
    int record_volum;
    int max_volum;
    
    public static boolean bt_connected = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must come before new PlayMp3() below, because the PlayMp3 constructor reads
        // MainActivity.activity to query the media store.
        activity = this;
        
		getWindow().setFlags(
			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  
		audio=(AudioManager)getSystemService(AUDIO_SERVICE);
		audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// Saved so that onDestroy can put back the user's level after StartComWireLite and
		// get_BT_connected raise the stream to maximum.
		record_volum = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		max_volum=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        // StopComWireLite sets this to null, and StartComWireLite creates a new one when it finds
        // null.
        m_ComWireLite = new ComWireLiteWrapper();
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        
        vPlayMp3 = new PlayMp3();
        // permitAll lifts every StrictMode thread check, so disk or network work on the main
        // thread raises no policy violation.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) 
        {
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }
    }

    @Override
    public void onStart()
    {
       super.onStart();        
    }

    @Override
    public synchronized void onResume()
    {
        super.onResume();
        // bt_connected is worked out again on each resume from the headset profile state, and a
        // device with no adapter ends the activity.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter==null) 
        {
            finish();
        }
          
        else if(bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED)
        	bt_connected = true;
        else
        	bt_connected = false;
        
        IntentFilter i = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Registered on every resume and unregistered in onPause, so the two calls must stay
        // paired.
        registerReceiver(mReceiver, i);   
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() 
    { 
    	@Override 
    	public void onReceive(Context context, Intent intent) 
    	{
    		final String action = intent.getAction();  
    		if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action))
    		{  
    			// the state might be STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTING.  
    			int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);  
    			// Only the connected and disconnected states act here. Connecting and
    			// disconnecting leave bt_connected as it is, and StopComWireLite clears the flag
    			// on disconnect.
    			if(BluetoothHeadset.STATE_CONNECTED == state)
    			{
    				audio.setBluetoothScoOn(true);  
    				audio.startBluetoothSco();
    				bt_connected = true;
    			}
    			else if(state == BluetoothHeadset.STATE_DISCONNECTED)
    			{
    				StopComWireLite();
    			}
    		}  
    	} 
    };
    
    @Override
    public synchronized void onPause() 
    {	       
        super.onPause();
        
        unregisterReceiver(mReceiver);
        
        // Pausing always stops the channel and clears the flag, so StartComWireLite has to be
        // called again after a resume.
        StopComWireLite();
    }
 
    @Override
    public void onStop() 
    {
        super.onStop();
    }
 
    @Override
    public void onDestroy() 
    {
       super.onDestroy();
       audio.setStreamVolume(AudioManager.STREAM_MUSIC, record_volum, 0);
       vPlayMp3.release();
    }
    
    /*****************************************************************************
     * Commands Functions
     ****************************************************************************/
    public void StartComWireLite()
    {
    	// The calls run in a fixed order: rate and stream type are set before StartComWireLite,
    	// tone and bit modes after it, and audio routing is changed before transmit starts.
    	if ( m_ComWireLite == null )
        	m_ComWireLite = new ComWireLiteWrapper();
    	
    	m_ComWireLite.SetSampleRate(48000);
		m_ComWireLite.SetStreamType(AudioManager.STREAM_MUSIC);
		m_ComWireLite.StartComWireLite();
        m_ComWireLite.SetUnitToneMode(ComWireLiteWrapper.E_ComWireLiteToneMode.eComWireLiteToneMode_2XSpeed.getVal());
        m_ComWireLite.SetBitMode(ComWireLiteWrapper.E_ComWireLiteBitMode.eComWireLiteBitMode_16Bit.getVal());
        
        // This undoes the communication mode set in onCreate and the SCO routing turned on by the
        // receiver, then plays the music stream at full volume.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
		m_ComWireLite.StartComWireLiteTx();
		
		// The flag is set whatever the headset state is, and then the fixed open sequence is sent.
		bt_connected = true;
		write_open_command();
    }

   public void StopComWireLite()
    {
    	// A second call finds the wrapper null and only clears the flag again.
    	if ( m_ComWireLite != null )
    	{
    		m_ComWireLite.StopComWireLiteTx();
        	m_ComWireLite.StopComWireLite();
        	m_ComWireLite = null;
    	}
    	
    	bt_connected = false;
    }
   public boolean get_BT_connected()
   {
	   if(bt_connected==true)
	   {
		   // Polling also forces the volume back up while connected, so with a maximum of 15 and a
		   // current level of 10, the stream is set to 15 with no UI flag.
		   if(max_volum!=audio.getStreamVolume(AudioManager.STREAM_MUSIC))
		   {
			   audio.setStreamVolume(AudioManager.STREAM_MUSIC, max_volum, 0);
		   }
	   }
	   
	   return bt_connected;
   }
   public void write(int cmd)
   {
	   int pi32CommandArray[] = { cmd };
	   // When the channel is stopped the command is dropped without any notice.
	   if ( m_ComWireLite != null )
		   m_ComWireLite.SendCommand( pi32CommandArray, pi32CommandArray.length);	
	   
   }
   public void write_open_command()
   {
	   // The fixed sequence is six copies of the same word, sent in one call.
	   int pi32CommandArray[] = { 0xAAAA , 0xAAAA , 0xAAAA , 0xAAAA , 0xAAAA , 0xAAAA};
	   if ( m_ComWireLite != null )
		   m_ComWireLite.SendCommand( pi32CommandArray, pi32CommandArray.length);	
	   
   }
   public void init_sensor()
   {
	   mSensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
	   mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	   // After registration, onSensorChanged fills mGX, mGY and mGZ at game rate.
	   mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME );
   }
   public float get_GX()
   {
	   // X and Y come back negated and Z does not, so a raw values[0] of 2.5 returns -2.5.
	   return 0-mGX;
   }
   public float get_GY()
   {
	   return 0-mGY;
   }
   public float get_GZ()
   {
	   return mGZ;
   }
   public void test_print()
   {}
   public class SendOpenCommandTimer extends TimerTask
   {
       /**
        * Each run sends this one word, and a run does nothing while disconnected or while the
        * channel is stopped.
        */
       int pi32CommandArray[] = { 0x3F80 };
       public void run() 
       {
			if ( bt_connected == true && m_ComWireLite != null )
				m_ComWireLite.SendCommand( pi32CommandArray, pi32CommandArray.length );
       }
   }
   public void destroy_sensor()
   {
	   // The null check turns repeated calls into no-ops, and readings stop until init_sensor
	   // registers again.
	   if(mSensorMgr!=null)
	   {
		   mSensorMgr.unregisterListener(this);
		   mSensorMgr=null;
		   mSensor=null;
	   }
   }
   
   
   public SensorManager mSensorMgr=null;
   Sensor mSensor=null;
   public float mGX=0,mGY=0,mGZ=0;   
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	@Override
	public void onSensorChanged(SensorEvent e) {
		// For an accelerometer these are the x, y and z axes in m/s², and they are stored raw,
		// with the sign applied in the getters.
		mGX = e.values[0];
		mGY = e.values[1];
		mGZ = e.values[2];
	}
	final Boolean DevelopMode=false;
	
	
	PlayMp3 vPlayMp3;
	/**
	 * Each playback method below forwards to the PlayMp3 built in onCreate.
	 */
	public boolean RandomPlayMP3Init()
	{
		return vPlayMp3.start();
	}
	public boolean RandomPlayMP3()
	{
		return vPlayMp3.play();
	}
	public void RandomPlayNumber(int num)
	{
		vPlayMp3.PlayNumber(num);
	}
	
	public void RandomPauseMP3()
	{
		vPlayMp3.pause();
	}
	public void RandomResumeMP3()
	{
		vPlayMp3.resume();
	}
	public void RandomStopMP3()
	{
		vPlayMp3.stop();
	}
	
	public void RandomPageUp()
	{
		vPlayMp3.page_up();
	}
	public void RandomPageDown()
	{
		vPlayMp3.page_down();
	}
	
	
	public String RandomGetPath()
	{
		return vPlayMp3.GetPath();
	}
	public String RandomGetPath2(int num)
	{
		// This index and the one in GetName2 are used unchecked, so a value outside 0 to
		// GetSongNumber()-1 throws IndexOutOfBoundsException.
		return vPlayMp3.GetPath2(num);
	}
	public void RandomMP3SetValume(float val)
	{
		vPlayMp3.SetValume(val);
	}
	public String GetMp3Name()
	{
		return vPlayMp3.GetName();
	}
	public String GetName2(int num)
	{
		return vPlayMp3.GetName2(num);
	}
	public int GetSongNumber()
	{
		return vPlayMp3.GetSongNumber();
	}
	public void show_dialog(Activity currentActivity)
	{
	    // The dialog is built on the given activity's UI thread. YES kills the whole process, and
	    // CANCEL only dismisses it.
	    currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
			    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
			    builder.setTitle("Warning!");
			    builder.setMessage("Leave the game?");
			    builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which) {
			              android.os.Process.killProcess(android.os.Process.myPid());
			          }
			    });

			    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
			    {
			        @Override
			        public void onClick(DialogInterface dialog, int which) { // Do nothing
			        }
			    });
			
			    AlertDialog alert = builder.create();
			    alert.show();  
			}
		});
	    
	}
    
}
