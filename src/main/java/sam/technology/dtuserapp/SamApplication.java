/*
 * Process-wide setup: stores the application context, restores the cached portal URL, observes the
 * process lifecycle and starts a background config fetch. The fetch reads a JSON document from the
 * Firebase database, decodes its "mongo" field from Base64 into the portal URL, caches it in
 * prefs, then applies the "userapp" access flag. A failed fetch retries on a new thread with a
 * delay that grows by one second each time. onStop records a timestamp that onStart uses to send a
 * logged-in user back to login after more than five minutes away.
 */
package sam.technology.dtuserapp;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.util.Base64;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.ui.UiUtils;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import sam.technology.easy.R;

public class SamApplication extends Application implements DefaultLifecycleObserver {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Written by the fetch thread and read through getPortalUrl; it stays empty until a fetch
     * succeeds or a cached value exists.
     */
    private static String portalUrl = "";
    private SharedPreferences prefs;

    /**
     * A missing "userapp" key leaves the app running. "false" kills the process; any other value
     * except "2" opens this package's store page, trying the market scheme and falling back to the
     * web URL when no app handles it, then kills the process.
     */
    private void handleAccessConfig(JSONObject response) throws JSONException {
        if(!response.has("userapp")) return;
        String resp = response.getString("userapp");
        if(resp.equals("false")){
            Process.killProcess(Process.myPid());
        }
        if(!String.valueOf(2).equals(resp)){
            try{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }catch (ActivityNotFoundException e){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            Process.killProcess(Process.myPid());
        }
    }

    private void scheduleServerFetch(boolean showErrorMessage, int i){
        new Thread(() -> this.fetchServerConfig(i, showErrorMessage)).start();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getPortalUrl(){
        return portalUrl;
    }

    /**
     * Sleeps i milliseconds first: 0 on the first call, then 1000, 2000 and so on. Retries never
     * stop, and only the first attempt can show the error toast.
     */
    private void fetchServerConfig(int i, boolean showErrorMessage) {
        try{
            Thread.sleep(i);
            String databaseReference = this.getString(R.string.firebase_database_url)+"/LvlManager.json";
            Request request = new Request.Builder().url(databaseReference).get().build();
            Response response = new OkHttpClient().newCall(request).execute();
            if(!response.isSuccessful())
                throw new IOException("Connection Error!");
            // A missing body makes requireNonNull throw, which takes the retry path like any other
            // failure.
            JSONObject responsesJson = new JSONObject(Objects.requireNonNull(response.body()).string());
            byte[] decodedString = Base64.decode(responsesJson.getString("mongo"), Base64.DEFAULT);
            portalUrl= new String(decodedString);
            prefs.edit().putString("portalAddress",portalUrl).apply();
            // Runs after the URL is cached, so the URL is saved even if this call then kills the
            // process.
            this.handleAccessConfig(responsesJson);
        }
        catch(Exception e){
            e.printStackTrace();
            if(showErrorMessage)
                UiUtils.showToastOnMainThread(this, "Failed to connect with server. Check your internet and try again.");
            this.scheduleServerFetch(false, i + 1000);
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // Does nothing for a logged-out user, so the timeout applies only to active sessions.
        if(!LaunchActivity.loggedIn)return;
        // Require a new login after more than five minutes in the background
        long lastActionTime = prefs.getLong("sessionTimeOut",System.currentTimeMillis());
        // Example: a stamp of 0 becomes a deadline of 300000 ms; returning at 300001 ms forces a
        // new login, while returning at 300000 ms refreshes the stamp.
        lastActionTime += 5*60*1000;
        long newTime = System.currentTimeMillis();
        SharedPreferences.Editor e = prefs.edit();
        if(lastActionTime < newTime){
            e.putBoolean("showTimeOut",true).apply();
            startActivity(new Intent(this, LoginActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }else{
            e.putLong("sessionTimeOut", System.currentTimeMillis()).apply();
            prefs.edit().putBoolean("showTimeOut",false).apply();
        }
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onStop(LifecycleOwner owner) {
        // commit writes synchronously, so the stamp is on disk before onStop returns.
        prefs.edit().putLong("sessionTimeOut", System.currentTimeMillis()).commit();
    }

    @Override
    public void onCreate(){
        super.onCreate();
        prefs = getSharedPreferences("pref",MODE_PRIVATE);
        appContext = this;
        portalUrl = prefs.getString("portalAddress","");
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Resets the stamp and the timeout flag at each process start.
        prefs.edit().putLong("sessionTimeOut", System.currentTimeMillis()).apply();
        prefs.edit().putBoolean("showTimeOut",false).apply();
        // The first fetch starts immediately and may show an error toast on failure.
        this.scheduleServerFetch(true, 0);
    }

}
