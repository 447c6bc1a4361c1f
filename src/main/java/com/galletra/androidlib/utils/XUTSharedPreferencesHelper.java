package com.galletra.androidlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * General class for simple saving of data into and getting from {@link SharedPreferences}.
 * <br /><br />
 * For accessing {@link SharedPreferences} statically outside of an Activity use {@link #getInstanceIfExisting()}
 * or get an active instance via {@link #getInstanceAndInitWhenNeeded(String)}. If you have already an active instance, 
 * all passed parameters will be ignored with {@link #getInstanceAndInitWhenNeeded(String)}.
 */
public class XUTSharedPreferencesHelper{

    private static final String PREFERENCE_FILE_KEY = "_preferences";
    private static final String PREFERENCE_TEMP_FILE_KEY = "_uistorage";
    private static final String TAG = XUTSharedPreferencesHelper.class.getSimpleName();
    /**
     * Set only by the first constructor call and never reset, so the first package name stays in
     * use for the whole process.
     */
    private static XUTSharedPreferencesHelper mInstance = null;
    private String mMainActivityPackageName = null;
    

    
    /**
     * Initializes a {@link XUTSharedPreferencesHelper} which reads and stores all {@link SharedPreferences}
     * under file names prefixed with the given package name.
     * <br /><br />
     * <b><u>Note:</u></b> XUTSharedPreferenceHelper is a singleton and can be initialized only once. All additional operations with this
     * initialized class refer to the initially given package name.
     * Getting a new instance is possible via {@link #getInstanceAndInitWhenNeeded(String)}; checking before if the
     * instance already exists.
     * @param mainActivity package name of the main activity, used as prefix of the preference file names.
     */
    public XUTSharedPreferencesHelper(String mainActivity){
        // Only the first construction registers itself and gets a package name; any later new
        // instance keeps a null mMainActivityPackageName and does not replace mInstance.
        if(mInstance == null){
            mMainActivityPackageName = mainActivity;
            mInstance = this;
            Log.i(TAG, "XUTSharedPreferencesHelper initialized with " + mainActivity);
        }
    }
    

    
    /**
     * Returns instance of this helper class if already initialized. If not, initializing of new {@link XUTSharedPreferencesHelper} with
     * given parameters will be done.
     * @param mainActivity package name of the main activity, used as prefix of the preference file names.
     * @return {@link XUTSharedPreferencesHelper}
     */
    public static XUTSharedPreferencesHelper getInstanceAndInitWhenNeeded(String mainActivity){
        if(mInstance == null){
            // The constructor stores itself in mInstance, so the new object need not be kept here.
            // A call with another name after initialization still returns the first instance.
            new XUTSharedPreferencesHelper(mainActivity);
        }
        return mInstance;
    }
    
    

    
    /**            
     * Returns instance of this helper class if already initialized. If not,
     * null will be returned and a warning written to log.
     * @return {@link XUTSharedPreferencesHelper}. If object does not exist yet, null will be returned.
     */
    public static XUTSharedPreferencesHelper getInstanceIfExisting(){
        if(mInstance == null){
            Log.w(TAG, "XUTSharedPreferencesHelper currently not initialized!");
        }
        // May be null before any initialization, so callers must check the result.
        return mInstance;
    }
    

    
    /**
     * Retrieves private data.
     * @param c {@link Context}
     * @return {@link SharedPreferences}
     */
    public final SharedPreferences getAppPreferences(Context c){        
        // The file name is the package name plus a suffix, e.g. "com.example.app" gives
        // "com.example.app_preferences".
        return c.getSharedPreferences(mMainActivityPackageName + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
    }
    
    
    /**
     * Retrieves private data.
     * @param c {@link Context}
     * @return {@link SharedPreferences.Editor}
     */
    public final SharedPreferences.Editor getAppPreferencesEditor(Context c){
        SharedPreferences sharedPreferences = getAppPreferences(c);
        return sharedPreferences.edit();
    }    
    

    
    
    /**
     * Retrieves private UI data, e.g. just changing every app cycle.
     * @param c {@link Context}
     * @return {@link SharedPreferences}
     */
    public final SharedPreferences getAppTempPreferences(Context c){        
        // Uses a separate file, e.g. "com.example.app_uistorage", so clearing temporary data never
        // touches the main preferences.
        return c.getSharedPreferences(mMainActivityPackageName + PREFERENCE_TEMP_FILE_KEY, Context.MODE_PRIVATE);
    }
    
    
    /**
     * Retrieves private UI data, e.g. just changing every app cycle.
     * @param c {@link Context}
     * @return {@link SharedPreferences.Editor}
     */
    public final SharedPreferences.Editor getAppTempPreferencesEditor(Context c){
        SharedPreferences sharedPreferences = getAppTempPreferences(c);
        return sharedPreferences.edit();
    }
    
    
    
    /**
     * Reset all preferences holding temporary UI data, e.g. data which must not be saved over app restart.
     * @param c {@link Context}
     */
    public final void resetAppTempPreferences(Context c){
        SharedPreferences.Editor editor = this.getAppTempPreferencesEditor(c);
        editor.clear();
        // clear() only takes effect once committed; commit() writes synchronously on the calling
        // thread.
        editor.commit();
    }
    
    
    
}
