/*
 * Stands in for the host's part of Toast.makeText, registered in robolectric.properties: Android gives an
 * app that targets below SDK 30 a toast whose view is a text view with the id android.R.id.message, where
 * Robolectric's ShadowToast leaves the view null.
 */
package stub;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }
}
