package com.galreto.ll7;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galreto.android_billing.FBNAndroidBilling;
import com.galreto.engine.FbnHelper;
import com.galreto.engine.google.FbnFirebase;
import com.galreto.engine.google.FbnNativeActivity;
import com.galreto.flurry.FbnFlurry;
import com.galreto.soundlib.fbnAndroidSounds;

import java.io.File;

/**
 * Entry activity: wires billing, analytics and the sound library before any game code runs.
 */
public class MainActivity extends FbnNativeActivity {
    private static final String LOG_TAG = "five-bn:java";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result goes to super when the billing class is absent or its handler did not consume
        // the result.
        if (FbnHelper.checkClassExistence("com.galreto.android_billing.FBNAndroidBilling")) {
            if(!FBNAndroidBilling.handleActivityResult(requestCode, resultCode, data)){
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already assigned while the base class's onCreate
        // runs.
        FbnNativeActivity.mActivity = this;
        super.onCreate(savedInstanceState);

        FbnHelper.init(this);
        FbnFlurry.Init(this, "YOUR_FLURRY_API_KEY");
        FbnFirebase.Init(this);

        // Fallback version, used only when no main .obb file is found in the OBB directory.
        String version = "10001";
        fbnAndroidSounds.SetContext(this.getApplicationContext());
        String packageName = this.getApplicationContext().getPackageName();
        File[] fl = this.getApplicationContext().getObbDir().listFiles();
        String str = null;
        if (fl != null && fl.length > 0) {
            for (File f : fl) {
                str = f.toString();
                // Only the first main file ("/main." and ".obb") is used, not a patch file; the
                // early return skips the fallback init below.
                if(str.indexOf(".obb")>0 && str.lastIndexOf("/main.")>=0){
                    // version sits between "/main." and ".<package>" in the obb file name
                    int iversion = str.lastIndexOf("/main.")+6;
                    // The -1 drops the dot before the package name, so ".../main.10001.<pkg>.obb"
                    // yields "10001".
                    int idpack = str.lastIndexOf(packageName)-1;
                    str=str.substring(iversion, idpack);
                    version = str;
                    fbnAndroidSounds.fbnAudioInit(version, true, 15000);
                    Log.v(LOG_TAG, "INFO: MainActivity->onCreate");
                    return;
                }
            }
        }
        fbnAndroidSounds.fbnAudioInit(version, true, 15000);
        Log.v(LOG_TAG, "INFO: MainActivity->onCreate");
    }

}
