/*
 * Static UI helpers shared by the dialogs and activities: toasts, activity restarts, dialog window
 * setup, a permission check and a result dialog. showIconToast, showToastOnMainThread and
 * showRequestDone post their work to the main looper or the activity's UI thread, so they can be
 * called from background threads such as network callbacks; showStyledToast instead shows the
 * toast on the calling thread. No state is kept apart from the two int type fields.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import sam.technology.dtuserapp.LoginActivity;
import sam.technology.easy.R;

public class UiUtils {
    public static int SUCCESS_TYPE = 1;
    /**
     * Derived from SUCCESS_TYPE, so it is 2.
     */
    public static int ERROR_TYPE = SUCCESS_TYPE+1;



    // gravity_type: 1 = top, 2 = center, 3 = bottom
    public static void showStyledToast(Context context, String message, int textColor, int textSize, int backgroundColor, int cornerRadius,int gravity_type) {
        // Custom styling is applied only below API level R (30); on newer levels the toast keeps
        // the default look and gravity_type has no effect. A gravity_type outside 1 to 3 keeps the
        // default position.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            View view = toast.getView();

            // Set text color and size
            TextView textView = view.findViewById(android.R.id.message);
            textView.setTextSize(textSize);
            textView.setTextColor(textColor);
            textView.setGravity(Gravity.CENTER);

            // Create a rounded rectangle background
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(backgroundColor);
            shape.setCornerRadius(cornerRadius);
            view.setBackgroundDrawable(shape);

            // Padding and elevation are raw pixel values, not dp.
            view.setPadding(15, 10, 15, 10);
            view.setElevation(10);

            if(gravity_type==1)
                toast.setGravity(Gravity.TOP, 0, 150);
            else if(gravity_type==2)
                toast.setGravity(Gravity.CENTER, 0, 0);
            else if(gravity_type==3)
                toast.setGravity(Gravity.BOTTOM, 0, 150);
        }

        // Unlike showIconToast, this is not posted to the main looper.
        toast.show();
    }
    public static void showIconToast(Context context, String message, int textColor, int textSize, int backgroundColor, int cornerRadius,int gravity_type, int drawable) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            View view = toast.getView();
            // Set text color and size
            TextView textView = view.findViewById(android.R.id.message);
            textView.setTextSize(textSize);
            textView.setTextColor(textColor);
            // drawable is a resource id placed to the left of the text, with 10 px between them.
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            textView.setGravity(Gravity.CENTER);
            textView.setCompoundDrawablePadding(10);
            // Create a rounded rectangle background
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(backgroundColor);
            shape.setCornerRadius(cornerRadius);
            view.setBackgroundDrawable(shape);

            view.setPadding(10, 10, 10, 10);
            view.setElevation(10);

            if(gravity_type==1)
                toast.setGravity(Gravity.TOP, 0, 150);
            else if(gravity_type==2)
                toast.setGravity(Gravity.CENTER, 0, 0);
            else if(gravity_type==3)
                toast.setGravity(Gravity.BOTTOM, 0, 150);
        }

        // Posting to the main looper lets callers on other threads show the toast.
        new Handler(Looper.getMainLooper()).post(()->showToastNow(toast));
    }

    private static void showToastNow(Toast toast){
        toast.show();
    }

    public static void requestPermissions(Activity activity, String []permissions,int code){
        ActivityCompat.requestPermissions(activity, permissions, code);
    }
    /**
     * finish runs first with the exit animation suppressed, then a new instance of the same
     * activity class is started from a separate thread.
     */
    public static void recreateActivity(Activity activity){
        activity.finish();
        activity.overridePendingTransition(0, 0);
        new Thread(()-> restartActivity(activity)).start();
    }

    private static void restartActivity(Activity activity) {
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    public static void restartToLogin(Activity activity){
        activity.finish();
        activity.overridePendingTransition(0, 0);
        new Thread(()-> openLogin(activity)).start();
    }

    private static void openLogin(Activity activity) {
        // NEW_TASK with CLEAR_TASK removes the task's existing activities, so login becomes the
        // only screen and back does not return to them.
        activity.startActivity(new Intent(activity,LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public static void makeDialogTransparent(Dialog dialog){
        // Does nothing when the dialog or its window is null.
        if(dialog==null||dialog.getWindow()==null) return;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    public static boolean hasPermission(Context context,String permission) {
        // Any result other than PERMISSION_DENIED is treated as granted.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_DENIED;
    }
    public static void showToastOnMainThread(Context context, String message){
        // Can be called from any thread; the toast is made and shown later on the main thread.
        new Handler(Looper.getMainLooper()).post(()-> showToastText(context,message));
    }

    private static void showToastText(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showRequestDone(Activity context,boolean done){
        context.runOnUiThread(()-> showRequestDoneDialog(context,done));
    }

    /**
     * done selects the tint, text and end icon together: success resources when true, error
     * resources when false. The dialog cannot be cancelled, so tapping the message is the only way
     * to close it.
     */
    private static void showRequestDoneDialog(Activity context,boolean done){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,R.style.TransparentAlertDialog);
        dialogBuilder.setCancelable(false);
        View dialogView = context.getLayoutInflater().inflate(R.layout.request_done_dialog, null);
        dialogBuilder.setView(dialogView);
        TextView message = dialogView.findViewById(R.id.message);
        message.setBackgroundTintList(ContextCompat.getColorStateList(context, done?R.color.requestSuccessColor:R.color.requestErrorColor));
        message.setText(context.getString(done?R.string.request_sent_successfully:R.string.request_failed));
        message.setCompoundDrawablesWithIntrinsicBounds(null,null, ContextCompat.getDrawable(context, done?R.drawable.ic_round_check_24:R.drawable.ic_round_close_24),null);
        AlertDialog dialog = dialogBuilder.create();
        message.setOnClickListener(v->dismissDialog(dialog, v));
        dialog.show();
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }
}
