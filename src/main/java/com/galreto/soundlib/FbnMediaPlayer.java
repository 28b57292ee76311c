/*
 * Plays one sound channel from an asset file descriptor, either through a SoundPool shared by all
 * channels or through a MediaPlayer owned by the channel. Play stops whatever is playing, picks
 * the engine, then starts an asynchronous load: MediaPlayer preparation ends in PreparedListener,
 * and a SoundPool load is routed through the static loadingChannels map to the
 * LoadCompleteListener of the channel that asked for it. Both paths then post spTimer, which
 * tracks the play position in milliseconds on the channel's Handler and, for a non-looping
 * SoundPool sound, calls Stop once the duration is reached. Pause, Resume, Stop and SetVolume act
 * on whichever engine playerType names, and the static startedPlayback and stopedPlayback
 * callbacks report starts and stops.
 */
package com.galreto.soundlib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FbnMediaPlayer 
{
	public enum TypePlayer{SOUNDPOOL, MEDIAPLAYER};
	/**
	 * GetStatus reports these as numbers: STOP 0, PLAYBACK 1, PAUSE 2, FAILED 3, PREPARE 4.
	 */
	public enum StatePlayer{PREPARE, PLAYBACK, STOP, PAUSE, FAILED};
	
	private final static String LOG_TAG = "androidsoundlib";
	private TypePlayer playerType;
	private StatePlayer playerState;
	private MediaPlayer mediaPlayer;
	/**
	 * Sample id returned by sp.load; 0 means no sample is loaded, and Play reuses the sample only
	 * while it is above 0.
	 */
	private int soundID;
	/** The stream that sp.play started, which pause, resume, stop and volume act on. */
	private int streamID;
	private int Channel;
	private int duration;
	/**
	 * Shared by every channel and never created in this class, so it must be set before a
	 * SoundPool sound is played.
	 */
	public static SoundPool sp;
	/**
	 * Milliseconds since playback started, as spTimer computes it from initTimer.
	 */
	private int position;
	/**
	 * Length in milliseconds after which spTimer stops a non-looping SoundPool sound; each start
	 * adds duration to it and Stop clears it.
	 */
	private int timecicle; 
	private int volume;
	/**
	 * Start offset of the last file within its asset descriptor; it serves as the sound's identity
	 * in logs, callbacks and GetFileHash, and Play compares it to decide whether a SoundPool
	 * sample can be reused.
	 */
	private long offSet;
	private boolean isLoop;
	private boolean showLog;
	private int mediaPlayerPausePosition;
	/**
	 * Wall-clock start time, moved forward by Resume by the length of a pause so that position
	 * leaves out paused time.
	 */
	private long initTimer;
	private long pauseTimer;
	private LoadCompleteListener spLoadListener; 
	/** The channel waiting for each sample SoundPool is loading. */
	private static final Map<Integer, FbnMediaPlayer> loadingChannels = new ConcurrentHashMap<Integer, FbnMediaPlayer>();
	private Handler handler; 
	/**
	 * Size in bytes above which automatic selection uses MediaPlayer; it is static, so each
	 * constructor call overwrites it for all channels.
	 */
	private static int MAX_SHORT_SIZE;
	/**
	 * Lock shared by Stop and CompletionListener so that a stop and a natural end do not
	 * interleave.
	 */
	Object mark = new Object();
	/**
	 * Called without a null check when playback starts, as stopedPlayback is when a playing sound
	 * stops or ends, so both must be set first.
	 */
	public static OnStartedPlayback startedPlayback;
	public static OnStopedPlayback  stopedPlayback;
	
	/**
	 * The Handler binds to the Looper of the calling thread, so the constructor must run on a
	 * thread with a Looper; every timer tick, and any Stop it makes, then runs there.
	 */
	public  FbnMediaPlayer(boolean showlog, int shortsize, int IdPlayer)
	{
		this.playerState = StatePlayer.STOP;
		this.Channel 	  = IdPlayer;
		this.showLog	  = showlog;
		this.position 	  = 0;
		this.offSet 	  = 0;
		this.mediaPlayer  = null;
		this.volume       = 100;
		FbnMediaPlayer.MAX_SHORT_SIZE = shortsize;
		this.spLoadListener = new LoadCompleteListener();
		this.handler  = new Handler();
		if(showLog) Log.i(LOG_TAG, "Create FbnMediaPlayer for channel: " + this.Channel);
    }
	
	/**
	 * Ticks every millisecond while PLAYBACK. Example: started at 1000 ms, a tick at 3500 sets
	 * position to 2500, and a non-looping SoundPool sound with timecicle 2400 is stopped then. In
	 * PAUSE the timer stops reposting and Resume posts it again; in STOP it clears position and
	 * timecicle.
	 */
	final Runnable spTimer = new Runnable() {public void run() {
	        long t = System.currentTimeMillis();
	        FbnMediaPlayer.this.position = (int) (t - initTimer);
	        if(FbnMediaPlayer.this.playerType == TypePlayer.SOUNDPOOL && FbnMediaPlayer.this.position >= FbnMediaPlayer.this.timecicle && isLoop == false) 
	        { 
	        	FbnMediaPlayer.this.Stop(); 
	        }
	      if(FbnMediaPlayer.this.playerState == StatePlayer.PLAYBACK)
	         {
	           handler.postDelayed(this, 1);
	         }else if(FbnMediaPlayer.this.playerState == StatePlayer.STOP) 
	         {
	        	 FbnMediaPlayer.this.position = 0;
	        	 timecicle = 0;
	         }
		}
	};
	
	private void LoadToSoundPool(AssetFileDescriptor afd)
	{
		 // SoundPool keeps one load listener, so it hands each finished load on to the channel
		 // that loaded that sample.
		 sp.setOnLoadCompleteListener((pool, sampleId, status) -> {
			 FbnMediaPlayer owner = loadingChannels.remove(sampleId);
			 if(owner != null) owner.spLoadListener.onLoadComplete(pool, sampleId, status);
		 });
		
		// Unloading the previous sample first keeps at most one sample per channel in the shared
		// pool.
		if(this.soundID > 0) 
		  { 
            sp.unload(this.soundID);
            this.soundID = 0;
		  }
		 
		 try
			{
			  this.soundID = sp.load(afd, 1);
			  // Registered under the new sample id so the shared listener can find this channel
			  // when the load ends.
			  loadingChannels.put(this.soundID, this);
			  this.playerState = StatePlayer.PREPARE;
			  if(this.showLog) Log.i(LOG_TAG, "SP load sound Id: " + offSet + ", Channel: " + Channel);
			}catch(Exception e)
			{
			  this.soundID = 0;
			  this.playerState = StatePlayer.FAILED;
			  if(this.showLog) Log.i(LOG_TAG, "SP is failed Id: " + offSet + ", Channel: " + Channel);
			}
		}
	
	/**
	 * Reads the length in milliseconds with a throwaway MediaPlayer prepared synchronously, since
	 * SoundPool reports no durations. It returns -1 if the file cannot be prepared; timecicle then
	 * ends at -1, below any position, so a non-looping sound is stopped on the first timer tick.
	 */
	private int SoundPoolGetDuration(AssetFileDescriptor afd)
	{
	  MediaPlayer mp = new MediaPlayer();
	  try
	  { 
      mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
	  mp.prepare();  
      return mp.getDuration();
	  }catch(Exception e){return -1;}
	  finally{mp.release();}
	}
	
	public int GetDuration()
	{
		return this.duration; 
	}
	
	public long GetFileHash()
	{
		return this.offSet; 
	}
	
	public int GetPosition()
	{
		return this.position; 
	}
	
	public int GetStatus()
	{
		int result = 0;
		if(this.playerState == StatePlayer.PLAYBACK) result = 1;
		    else if(this.playerState == StatePlayer.PAUSE) result = 2;
		    else if(this.playerState == StatePlayer.STOP) result = 0;
		    else if(this.playerState == StatePlayer.FAILED) result = 3;
		    else if(this.playerState == StatePlayer.PREPARE) result = 4;
		return result;
	}
	
	/**
	 * Returns -1 until Play has set an engine.
	 */
	public int GetTypePlayer()
	{
		int result = -1;
		if(this.playerType == TypePlayer.SOUNDPOOL) result = 1;
		  else if(this.playerType == TypePlayer.MEDIAPLAYER) result = 2;
		return result;
	}
	
	public int GetVolume()
	{
		return this.volume; 
	}
	
	/**
	 * Only a channel in PLAYBACK is paused. The MediaPlayer position is saved because Resume seeks
	 * back to it, and pauseTimer records when the pause began for Resume's timer shift.
	 */
	public void Pause()
	{
		if(this.playerType == TypePlayer.MEDIAPLAYER)
		{
			if(this.mediaPlayer != null && this.playerState == StatePlayer.PLAYBACK)
			{
				mediaPlayer.pause();
				this.mediaPlayerPausePosition = mediaPlayer.getCurrentPosition(); 
				pauseTimer = System.currentTimeMillis();
				this.playerState = StatePlayer.PAUSE;
				 if(this.showLog) Log.i(LOG_TAG, "MP pause Id: " +  offSet + " Channel: " + Channel + " Loop: " + isLoop);
			}
		}else
		{
			if(sp != null && this.playerState == StatePlayer.PLAYBACK)
			{
				sp.pause(this.streamID);
				pauseTimer = System.currentTimeMillis();
		    this.playerState = StatePlayer.PAUSE;
		    if(this.showLog) Log.i(LOG_TAG, "SP pause Id: " +  offSet + " Channel: " + Channel + " Loop: " + isLoop);
			}
		}
	}
	
	/**
	 * typePlayer 0 picks by size: with MAX_SHORT_SIZE 100000, a 250000-byte file goes to
	 * MediaPlayer and a 40000-byte one to SoundPool. Values 1 and 2 force an engine; any other
	 * value keeps the engine of the previous call.
	 */
	public void Play(AssetFileDescriptor afd, boolean Looping, int typePlayer)
	{
	  this.isLoop = Looping;
	  // Stop runs before playerType changes so it stops the sound on the engine that is actually
	  // playing it.
	  this.Stop();
	  switch(typePlayer)
	  {
	    case 0:
	    {
	    	if(afd.getLength() > MAX_SHORT_SIZE) 
	    	this.playerType = TypePlayer.MEDIAPLAYER;
	    	else this.playerType = TypePlayer.SOUNDPOOL;
	    }break;
	    case 1: this.playerType = TypePlayer.SOUNDPOOL; break;
	    case 2: this.playerType = TypePlayer.MEDIAPLAYER; break;
	  } 
	  if(this.playerType == TypePlayer.MEDIAPLAYER)
	  { 
		 if(afd == null) Log.i(LOG_TAG, "Fd is Null!");  
		 this.offSet = afd.getStartOffset();
       // A channel holds at most one MediaPlayer; the old one is released before a new one is
       // built.
       if (this.mediaPlayer != null) 
        { 
          this.mediaPlayer.release();
          this.mediaPlayer = null;
        }
       this.mediaPlayer = new MediaPlayer();
       this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
       this.mediaPlayer.setOnPreparedListener(new PreparedListener());  
       this.mediaPlayer.setOnCompletionListener(new CompletionListener());
       this.mediaPlayer.setOnErrorListener(new ErrorListener()); 
       try
       {
        this.mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());      
        // Preparation is asynchronous; PreparedListener starts playback and reports it.
        this.mediaPlayer.prepareAsync();
        this.playerState = StatePlayer.PREPARE;
        if(this.showLog) Log.i(LOG_TAG, "MP load Id: " + offSet + ", Channel: " + Channel);
       }catch(Exception e)
       {
    	this.playerState = StatePlayer.FAILED;
       } 
	  }else
	  {
		 // The same offset as the last loaded sound reuses the sample only while soundID is still
		 // set. Stop unloads it and zeroes soundID.
		 if(afd.getStartOffset() != this.offSet)
		 {
		  this.offSet = afd.getStartOffset();
		  this.duration = SoundPoolGetDuration(afd);
		  LoadToSoundPool(afd);
		 }else
		 {
		   if(this.soundID > 0)
		   {
			 // Does here what LoadCompleteListener does after a fresh load, but without calling
			 // startedPlayback.
			 this.timecicle = this.timecicle + this.duration;
			 if(isLoop)
			 {
			   // A loop count of -1 repeats until stopped, while 0 plays once.
			   this.streamID = sp.play(this.soundID, this.volume/100f, this.volume/100f, 0, -1, 1f);
			 }else
			 {
			   this.streamID = sp.play(this.soundID, this.volume/100f, this.volume/100f, 0, 0, 1f);
			 }  
			   this.initTimer = System.currentTimeMillis();
		       this.handler.post(spTimer); 
		       this.playerState = StatePlayer.PLAYBACK;
		       if(this.showLog) Log.i(LOG_TAG, "SP play Id: " +  offSet + " Channel: " + Channel + " Loop: " + isLoop);
		   }else 
		   {
		     this.duration = SoundPoolGetDuration(afd);
			 LoadToSoundPool(afd);
		   }
		 }
	  }
	}
	
	/**
	 * Example: paused at 3000 ms with initTimer 1000 and resumed at 5000 ms, initTimer becomes
	 * 3000, so position goes on from 2000 instead of jumping to 4000.
	 */
	public void Resume()
	{
	  if(this.playerType == TypePlayer.MEDIAPLAYER)
	  {
		if(this.mediaPlayer != null && this.playerState == StatePlayer.PAUSE)
		{
			this.mediaPlayer.seekTo(mediaPlayerPausePosition);
			this.mediaPlayer.start();
			long dif = System.currentTimeMillis() - pauseTimer;  
			this.initTimer += dif;
			this.handler.post(spTimer);
		    this.playerState = StatePlayer.PLAYBACK;
		    if(this.showLog) Log.i(LOG_TAG, "MP resume Id: " +  offSet + " Channel: " + Channel + " Loop: " + isLoop);
		  }
	  }else
	  {
		if(sp!= null && this.playerState == StatePlayer.PAUSE)
		{
			sp.resume(this.streamID);
			long dif = System.currentTimeMillis() - pauseTimer; 
			this.initTimer += dif;
			this.handler.post(spTimer); 
		    this.playerState = StatePlayer.PLAYBACK;
		    if(this.showLog) Log.i(LOG_TAG, "SP resume Id: " +  offSet + " Channel: " + Channel + " Loop: " + isLoop);
		  }
	  }
	}
	
	/**
	 * Only MediaPlayer sounds can seek. Example: Position 5000 at time 20000 sets initTimer to
	 * 15000, so the next tick reports 5000; pauseTimer is set too, so a later Resume counts the
	 * pause only from the seek.
	 */
	public void SetPosition(int Position)
	{
		try
		{
			if(this.playerType == TypePlayer.MEDIAPLAYER)
			{
				if(mediaPlayer != null) mediaPlayer.seekTo(Position);
				// The reported position, and Resume after a pause, go on from the new place.
				this.mediaPlayerPausePosition = Position;
				this.initTimer = (this.pauseTimer = System.currentTimeMillis()) - Position;
			}
		}catch(IllegalStateException ex){ ex.printStackTrace(); }	
	}

	/**
	 * Only PLAYBACK, PAUSE and PREPARE are acted on; in STOP or FAILED only position and timecicle
	 * are cleared. A stopped MediaPlayer is kept, and Play releases it before building the next; a
	 * stopped SoundPool sample is unloaded, so replaying the same file loads it again.
	 */
	public void Stop()
	{
		
			synchronized(mark)
			{
			   this.timecicle = 0; 
			   this.position = 0;
		  if(this.playerType == TypePlayer.MEDIAPLAYER)	
		  {
		   if(this.mediaPlayer != null && (this.playerState == StatePlayer.PLAYBACK || this.playerState == StatePlayer.PAUSE)) 
		   {
			   try
			   {
			     // Errors from stop are ignored so the stop callback and the state change still
			     // happen.
			     this.mediaPlayer.stop();
			   }catch(Exception e) {}
			   stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);
			   this.playerState = StatePlayer.STOP;
			   if(showLog) Log.i(LOG_TAG, "MP stopped Id: " +  offSet + " Channel: " + Channel);
		   }else if(this.mediaPlayer != null && this.playerState == StatePlayer.PREPARE)
		   {
			   // A sound still preparing is dropped, so it cannot start later.
			   this.mediaPlayer.release();
			   this.mediaPlayer = null;
			   this.playerState = StatePlayer.STOP;
		   }
		  }else 
		  {
		   if(sp != null && (this.playerState == StatePlayer.PLAYBACK || this.playerState == StatePlayer.PAUSE)) 
		    {	 
			    sp.stop(this.streamID);
			    sp.unload(this.soundID);
			    this.soundID = 0;
			    stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);
			    this.playerState = StatePlayer.STOP;
			    if(showLog) Log.i(LOG_TAG, "SP stopped Id: " +  offSet + " Channel: " + Channel);
		   }else if(sp != null && this.playerState == StatePlayer.PREPARE)
		   {
			    // A sound still loading is dropped, so its load cannot start it later.
			    loadingChannels.remove(this.soundID);
			    sp.unload(this.soundID);
			    this.soundID = 0;
			    this.playerState = StatePlayer.STOP;
		   }
		  }
		}
		   
	}
	
	/**
	 * Values outside 0 to 100 are ignored. The value is stored even with no player, and both
	 * engines read it when a sound starts; 75 becomes a gain of 0.75 on both sides.
	 */
	public void SetVolume(int volume)
	{
	  float vol;
	  if(volume <= 100 && volume >= 0)
	  {
		if(this.volume != volume)  
		{
		  if(this.showLog) Log.i(LOG_TAG, "Change volume for Channel:" + this.Channel + " from " + this.volume + " to " + volume);
		  this.volume = volume;
		  if(this.playerType == TypePlayer.MEDIAPLAYER)
		  {
		    if(this.mediaPlayer != null)
		    {
			  vol = (float) this.volume/100; 
			  this.mediaPlayer.setVolume(vol, vol);
		    }
		  }else
		  {
			if(sp != null)
			{
		      vol = (float) this.volume/100;
			  // Acts on the stream of the last sp.play; a sound still loading gets the new volume
			  // through the stored value instead.
			  sp.setVolume(this.streamID, vol, vol);
			}
		  }
	    }
	  }
	}
	
	private class PreparedListener implements MediaPlayer.OnPreparedListener 
	{
		public void onPrepared(MediaPlayer player) 
		{
		  if(player != null)
		   {
		    try
		    {
		     FbnMediaPlayer.this.playerState = StatePlayer.PLAYBACK;
			 FbnMediaPlayer.this.duration = player.getDuration();
			 FbnMediaPlayer.this.timecicle = FbnMediaPlayer.this.timecicle + FbnMediaPlayer.this.duration; 
			 player.seekTo(0);
		     // Looping is only ever switched on, as a new MediaPlayer does not loop by default.
		     if(FbnMediaPlayer.this.isLoop) player.setLooping(FbnMediaPlayer.this.isLoop);
		     float vol = (float) volume/100;
			 player.setVolume(vol,vol);
			 player.start(); 
			 // initTimer is taken after start so position counts from when the sound begins.
			 initTimer = System.currentTimeMillis();
			 handler.post(FbnMediaPlayer.this.spTimer);
			 FbnMediaPlayer.startedPlayback.onStarted(FbnMediaPlayer.this.Channel, duration, FbnMediaPlayer.this.GetTypePlayer(), offSet);
		     if(FbnMediaPlayer.this.showLog) Log.i(LOG_TAG, "MP play sound Id: " + FbnMediaPlayer.this.offSet + " Channel: " + FbnMediaPlayer.this.Channel + " Loop: " + isLoop);
		    }catch(IllegalStateException ex)
		    { 
		    	ex.printStackTrace();
		    	Log.e("five-bn soundlib", "IllegalStateException:" + FbnMediaPlayer.this.offSet + " Channel: " + FbnMediaPlayer.this.Channel + " Loop: " + FbnMediaPlayer.this.isLoop);
		    }
		   }
		}
	}
	
	/**
	 * Runs when a non-looping MediaPlayer sound ends, and also after ErrorListener returns false;
	 * it releases the player, so a later Stop finds nothing to stop.
	 */
	private class CompletionListener implements MediaPlayer.OnCompletionListener 
	{
		public void onCompletion(MediaPlayer mp) 
		{
			synchronized(mark)
			{
			FbnMediaPlayer.this.playerState = StatePlayer.STOP;
			if(mediaPlayer != null) 
			{
		     mediaPlayer.release();
		     mediaPlayer = null;
			}
			stopedPlayback.onStoped(FbnMediaPlayer.this.Channel, GetTypePlayer(), offSet);
			 timecicle = 0;
			 position = 0;
			 if(showLog) Log.i(LOG_TAG, "MP stop Id: " + FbnMediaPlayer.this.offSet + " Channel: " + FbnMediaPlayer.this.Channel);
			}
		}
	}
	
	/**
	 * Reached only through the shared listener in LoadToSoundPool, after the map entry for the
	 * sample has been removed; status 0 means the load succeeded.
	 */
	private class LoadCompleteListener implements SoundPool.OnLoadCompleteListener
	{
	   public void onLoadComplete(SoundPool soundPool, int sampleId,int status)
	   { 
		 // A failed load leaves the channel FAILED and plays nothing.
		 if(status != 0)
		 {
		   FbnMediaPlayer.this.playerState = StatePlayer.FAILED;
		   return;
		 }
		 FbnMediaPlayer.this.timecicle = FbnMediaPlayer.this.timecicle + FbnMediaPlayer.this.duration;
		 if(FbnMediaPlayer.this.isLoop) 
		  {
		     FbnMediaPlayer.this.streamID = FbnMediaPlayer.sp.play(FbnMediaPlayer.this.soundID, FbnMediaPlayer.this.volume/100f, FbnMediaPlayer.this.volume/100f, 0, -1, 1f);
		  }else
		  {
		     FbnMediaPlayer.this.streamID = FbnMediaPlayer.sp.play(FbnMediaPlayer.this.soundID, FbnMediaPlayer.this.volume/100f, FbnMediaPlayer.this.volume/100f, 0, 0, 1f);
		  }
		   FbnMediaPlayer.this.initTimer = System.currentTimeMillis();
		   FbnMediaPlayer.this.handler.post(FbnMediaPlayer.this.spTimer); 
		   FbnMediaPlayer.startedPlayback.onStarted(FbnMediaPlayer.this.Channel, duration, FbnMediaPlayer.this.GetTypePlayer(), offSet);
		   FbnMediaPlayer.this.playerState = StatePlayer.PLAYBACK;
		   if(FbnMediaPlayer.this.showLog) Log.i(LOG_TAG, "SP play sound Id: " + offSet + " Channel: " + Channel + " Loop: " + isLoop); 
	   }
	}
		
	/**
	 * Returning false makes MediaPlayer call the completion listener next, which replaces FAILED
	 * with STOP and reports a stop.
	 */
	private class ErrorListener implements MediaPlayer.OnErrorListener 
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) 
			{
			  if(FbnMediaPlayer.this.showLog) Log.i(LOG_TAG, "MP is failed Id: " + FbnMediaPlayer.this.offSet + " Channel: " + FbnMediaPlayer.this.Channel);
			  FbnMediaPlayer.this.playerState = StatePlayer.FAILED;
		 	  return false;
			}
        }
}
