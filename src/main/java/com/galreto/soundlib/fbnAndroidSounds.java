/*
 * Offers static entry points that forward audio commands to one FbnAudioManager held by a single
 * private instance. SetContext must be called before fbnAudioInit, because the stored Context is
 * handed to the manager when it is created, and every other call returns a default until that
 * creation succeeds. File names are cut to paths relative to the resources or assets location
 * before being passed on, and each forwarding call swallows exceptions, returning 0, or -1 for
 * fbnAudioGetInt.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.util.Log;

import com.galreto.engine.FbnHelper;

public class fbnAndroidSounds 
{
	private static Context context;
	FbnAudioManager fam;
	private static fbnAndroidSounds Instanse = new fbnAndroidSounds();
	
 	  public static void SetContext(Context c)
 	  {
 		context = c;  	
 	  }
      
      /**
       * Example: with a resources directory of /res, /res/assets/sfx/a.ogg loses the prefix and
       * the 8 characters of /assets/, giving sfx/a.ogg, while /res/sfx/a.ogg gives /sfx/a.ogg.
       */
      private static String fbnAudioCorrectFileName(String fname)
		{
			if(fname.startsWith(FbnHelper.getResourcesLocationDir())) {
				if(!fname.substring(FbnHelper.getResourcesLocationDir().length()).startsWith("/assets/"))
					return fname.substring(FbnHelper.getResourcesLocationDir().length());
				else
					return fname.substring(FbnHelper.getResourcesLocationDir().length()+8);
			}
			// Skip the ':' and the two characters after it
			final int skipSdcard = fname.indexOf(':');
			if (skipSdcard > 0) {
				return fname.substring(skipSdcard+3);
			}
			// Cut OBB filenames
			final int skipObb = fname.lastIndexOf(".obb");
			// The 5 skipped characters are .obb and the separator after it: main.obb/sfx/a.ogg
			// gives sfx/a.ogg.
			if (skipObb > 0) {
				return fname.substring(skipObb + 5);
			}
			return fname;
		}
      
      /**
       * Creates the manager only once. A non-numeric configVersion throws NumberFormatException, which
       * is swallowed and leaves fam null. Always returns 0.
       */
      public static int fbnAudioInit(String configVersion, boolean showlog, int bufferSize)
      {
    	  Log.d("androidsoundlib", "fbnAudioInit");
    	  if(Instanse.fam == null)
    	  {
    	    try{  
    	     Instanse.fam = new FbnAudioManager(context,Integer.parseInt(configVersion), showlog, bufferSize);
    		 // The listeners passed here are the empty ones below, so starts and stops reported to
    		 // them have no effect.
    		 Instanse.fam.AudioSetOnStartedPlayback(Instanse.startedPlayback);
    		 Instanse.fam.AudioSetOnStopedPlayback(Instanse.stopedPlayback);
    	    }catch (RuntimeException e){}
    	  }
    	 return 0; 
      }
      
      public static boolean fbnAudioCheckDecoder(String file , int source) 
      {
		  if (file == null) {
				  Log.e("androidsoundlib","fbnAudioCheckDecoder. File name is null.");
				  return false;
			  }
		  file = fbnAudioCorrectFileName(file);
	      Log.d("androidsoundlib","fbnAudioCheckDecoder. file = " + file);
		  // Returns false when fbnAudioInit has not created the manager.
		  if(Instanse.fam != null) return Instanse.fam.AudioChek(context,file, source); else return false;
      }
      
      public static int fbnAudioPlay(String file, boolean looping, int typePlayer, int source) 
      {
    	try{
      	  if(Instanse.fam != null) 
      	  {
      		 file = fbnAudioCorrectFileName(file); 
      		 return Instanse.fam.AudioPlay(file, looping, typePlayer, source);
      	  }
        }catch(Exception e) {}  
          return 0;	
      }
      
      public static int fbnAudioStop() 
      {
    	 try{  
      	  if(Instanse.fam != null) 
      	  {
      		 Instanse.fam.AudioStop();
      	  }
         }catch(Exception e) {} 
         return 0;	
      }
      
      public static int fbnAudioPause() 
      {
    	 try{  
      	  if(Instanse.fam != null) 
      	  {
      		 Instanse.fam.AudioPause(); 
      	  }
         }catch(Exception e) {} 
         return 0;	
      }

      public static int fbnAudioResume() 
      {
    	 try{  
      	  if(Instanse.fam != null) 
      	  {
      		 Instanse.fam.AudioResume();
      	  }
         }catch(Exception e) {} 
         return 0;	
      }
      
      public static int fbnAudioSetInt(int type, int value) 
      {
    	 try{  
      	  if(Instanse.fam != null) 
      	  {
      		 Instanse.fam.AudioSetInt(type, value);
      	  }
         }catch(Exception e) {} 
         return 0;	
      }    
      
      public static int fbnAudioGetInt(int type) 
      {
     	 try{  
       	  if(Instanse.fam != null) 
       	  {
       		 return Instanse.fam.AudioGetInt(type);
       	  }
          }catch(Exception e) {} 
          // -1 means there is no manager or the call threw.
          return -1;	
       }
      
      private OnStartedPlayback startedPlayback = new OnStartedPlayback() {
   		@Override
   		public void onStarted(int Channel, int duration, int TypePlayer, long offSet) {}};
   	  private OnStopedPlayback  stopedPlayback = new OnStopedPlayback() {
   	    	@Override
   	    	public void onStoped(int Channel, int TypePlayer, long offSet) {}};
}
