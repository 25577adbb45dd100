/*
 * Groups Android helpers around one context: a network check, the external-storage app folder,
 * toasts, debug logging, Material alert and progress dialogs, and unique view IDs. Each dialog
 * field holds the last dialog shown, so a later hide call can dismiss it. Each int overload turns
 * a string resource into text through the same context, then calls its String form.
 */
package net.alvavex.try_me.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvavex.try_me.R;

import org.json.JSONObject;

public class Utils {
    private MaterialDialog alertDialog;
    private MaterialDialog loadingDialog;

    private Context context;
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public Utils(Context context){
        this.context = context;
    }

    public boolean isNetworkConnected(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // True only when an active network exists and is connected, not while it is connecting.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public String getAppPath() {
        // Builds the path as a string only; no folder is created or checked.
        return Environment.getExternalStorageDirectory() + File.separator + "TryMe";
    }

    /**
     * Only the status code is used: it is logged, and a long toast says the server cannot be
     * reached, while headers, throwable and body are ignored.
     */
    public void setFailureResponse(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
        showLog(String.valueOf(statusCode));
        showToastLongMessage(R.string.cannot_connect_server);
    }

    // Alert dialog
    public void showAlertDialog(int messageID){
        showAlertDialog(context.getString(messageID));
    }

    public void showAlertDialog(String message){
        alertDialog = new MaterialDialog.Builder(context)
                        .content(message)
                        .negativeText("Ok")
                        .show();
    }

    public void hideAlertDialog(){
        // Needs an earlier showAlertDialog call, because alertDialog is null before that.
        alertDialog.dismiss();
    }

    // Loading dialog
    public void showLoadingDialog(){
        // This and the int overload show a short toast, not a dialog, so hideLoadingDialog has
        // nothing of theirs to dismiss.
        showToastMessage(context.getString(R.string.load_data));
    }

    public void showLoadingDialog(int messageID){
        showToastMessage(context.getString(messageID));
    }

    public void showLoadingDialog(String message){
        // A dialog still showing is dismissed first, so hideLoadingDialog always reaches the one
        // on screen.
        hideLoadingDialog();
        loadingDialog = new MaterialDialog.Builder(context)
                    .content(message)
                    .progress(true, 0)
                    .show();
    }

    public void hideLoadingDialog(){
        // Null until showLoadingDialog(String) has run once, so a hide before that does nothing.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    // Toast message
    public void showToastMessage(int messageID){
        showToastMessage(context.getString(messageID));
    }

    public void showToastMessage(String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastLongMessage(int messageID){
        showToastLongMessage(context.getString(messageID));
    }

    public void showToastLongMessage(String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void showLog(String message){
        // All messages go out at verbose level under one tag, so a logcat filter on DEBUG-DEV
        // shows them.
        Log.v("DEBUG-DEV", message);
    }

    /**
     * Hands out IDs starting at 1 from one counter shared by all instances and threads. The loop
     * retries whenever another thread changes the counter between the read and compareAndSet, so
     * two callers never get the same value before wraparound. When the counter reaches 0x00FFFFFF,
     * that value is returned and the counter resets to 1.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
