/*
 * Builds a list of MP3 files from the device media store when constructed and plays them one at a
 * time through a single MediaPlayer. songs and SongName are parallel lists sharing the index
 * play_num, which play, PlayNumber, page_up, page_down and the getters all use. Each track start
 * resets and prepares the player and installs a completion listener that advances to the next
 * track, so playback cycles the list and wraps at the end. It must be constructed only after
 * MainActivity.activity is set.
 */
package com.Prisavo.Techno;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class PlayMp3
{
    float valume=0.5f;
	/**
	 * This is an index into both songs and SongName, and the constructor sets it to 0.
	 */
	int play_num=-1;
	ArrayList<File> songs=new ArrayList<File>();
	ArrayList<String> SongName=new ArrayList<String>();
	
	FilenameFilter mediafilefilter=new FilenameFilter()  
	{	
		private String filter=".mp3";

		@Override  
		public boolean accept(File dir, String filename) 
		{  
			// This matches ".mp3" anywhere in a name, so "a.mp3.bak" also passes; only
			// check_file_type uses it.
			return filename.indexOf(filter) != -1;
		}
	};
	
	private MediaPlayer mediaPlayer = new MediaPlayer();

	public PlayMp3()
	{
		this.play_num = 0;
		SearchAllMp3File();
	}
	int GetSongNumber()
	{
		if(this.songs!=null)
			return this.songs.size();
		else
			return 0;
	}
	boolean start()
	{
		boolean success=false;
		// It only rewinds the index and starts nothing, returning false for an empty list.
		if(this.songs.size() > 0)
		{
			this.play_num=0;
			success=true;
		}
		return success;
	}
	boolean play()
	{ 
		boolean success=false;
		if(mediaPlayer!=null && songs.size()!=0)
		{
			// play() always restarts at the first track, whatever was playing before.
			play_num=0;
		String path = songs.get(play_num).getPath();
		success=play(path);
		}
		return success;
	}
	void PlayNumber(int num)
	{	if(num>=0 && num<this.songs.size())
		{	play_num=num;
			String path = songs.get(play_num).getPath();
		play(path);
		}
	}
	void pause()
	{	if(this.mediaPlayer!=null)
		this.mediaPlayer.pause();
	}
	void resume()
	{	if(this.mediaPlayer!=null)
		this.mediaPlayer.start();
	}
	void stop()
	{
		if(this.mediaPlayer!=null)
			this.mediaPlayer.stop();
	}
	void page_up()
	{
		if(this.songs.size()==0)
			return;
		this.play_num--;
		// This wraps backwards: at index 0 with 5 songs the next index is 4.
		if(play_num<0)
			play_num=this.songs.size()-1;
		String path = songs.get(play_num).getPath();
		play(path);
	}
	void page_down()
	{
		if(this.songs.size()==0)
			return;
		this.play_num++;
		// This wraps forwards: at index 4 of 5 the next index is 0.
		if(this.play_num>=this.songs.size())
			this.play_num=0;
		String path = songs.get(play_num).getPath();
		play(path);
	}
	String GetPath()
	{
		if(this.songs.size()==0)
			return null;
		return songs.get(play_num).getPath();
	}
	String GetPath2(int n)
	{
		return songs.get(n).getPath();
	}
	boolean play(String path)
	{
		try
		{   mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() 
			{
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					page_down();
				}
			});
            // The left channel is always muted, so SetValume(0.8f) plays only the right channel,
            // at 0.8.
            mediaPlayer.setVolume(0.0f,valume);
		    
	        mediaPlayer.start();
		} catch (Exception e) {
			// Any failure is printed and reported as false, and the player stays in whatever state
			// the failure left it.
			e.printStackTrace();
			return false;
		}
		return true;
	}
	void release()
	{
		this.mediaPlayer.release();
		// After this, pause, resume, stop and SetValume find null and do nothing.
		this.mediaPlayer=null;
	}
	void SetValume(float val)
	{
		this.valume=val;
		if(this.mediaPlayer!=null)
        {
			this.mediaPlayer.setVolume(0.0f, this.valume);
        }
	}
	String GetName()
	{
		if(SongName.size()==0)
			return null;
		return SongName.get(play_num);
	}
	String GetName2(int num)
	{
		return SongName.get(num);
	}
	void SearchAllMp3File()
	{
		// Both lists are cleared so that a rescan replaces the list instead of appending to it.
		this.songs.clear();
		SongName.clear();
        ContentResolver cr = MainActivity.activity.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The IS_MUSIC filter leaves out non-music audio, and the ascending title order becomes
        // the playback order.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0"; 
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        Cursor cur = cr.query(uri, null, selection, null, sortOrder);
        if (cur != null) 
        {			        	
        	if (cur.getCount() > 0) 
        	{			
    			while (cur.moveToNext()) 
    			{ 
    				String data = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA)); 
    				boolean yes_no=false;
    				char tab[] = data.toCharArray(); 
    				int len = tab.length;			  
    				// keep only paths ending in ".mp3"
    				if ( tab[len-1]=='3' && tab[len-2]=='p' && tab[len-3]=='m' && tab[len-4]=='.')
    					yes_no=true;				
    				if( yes_no )
    				{			
    					File mediaDiPath = new File(data);
    					String ss=mediaDiPath.getName();
    					// Duplicates are judged by file name alone, so of two "a.mp3" files in
    					// different folders only the first in title order is kept.
    					if( !SongName.contains(ss) )
    					{	SongName.add(ss);	this.songs.add(mediaDiPath);
    					}					
    				}
    			}
        	}
        }
        // The cursor is closed whether or not it returned rows.
        if (cur != null)
        	cur.close();
        
	}
	/**
	 * This walks the tree recursively and collects files only from subdirectories, through
	 * check_file_type, never from the starting directory itself.
	 */
	void ToSearchFiles(File file)
	{
		File[] the_Files = file.listFiles();   
		if(the_Files!=null)
		{
			for(File tempF :the_Files)
			{     
				if(tempF.isDirectory()) 
				{
					ToSearchFiles(tempF); 
					check_file_type(tempF, mediafilefilter);
				}
			} 
	    }
	}
	void check_file_type(File file, FilenameFilter mediafilefilter)
	{				
		File[] mediaInDir = file.listFiles(mediafilefilter);  
		for (int i=0; i<mediaInDir.length; i++)     		    
		{   
			String ss=mediaInDir[i].getName();
			// The same name-only duplicate rule as SearchAllMp3File keeps songs and SongName
			// aligned by index.
			if( !SongName.contains(ss) )
			{	SongName.add(ss);	songs.add(mediaInDir[i]);
			}
   		}	    		
	}
}
