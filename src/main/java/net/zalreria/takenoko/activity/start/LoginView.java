/*
 * Fragment for the login screen. onCreateView inflates the layout, shows the app's version name
 * read from the package manager, and wires the login button to open the login screen through the
 * shared ApplicationData's enauth object. init hides the hosting activity's action bar, and
 * onAttachDataToView does nothing because this screen shows no loaded data.
 */
package net.zalreria.takenoko.activity.start;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.BaseActionBar;
import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.ViewUtility;

public class LoginView extends ViewSyncFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "net.zalreria.takenoko.activity.start";
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "LoginView";

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout parameters are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.activity_login, null);

        final Activity act = getActivity();

        // Stays plain "Version" if the package lookup fails; on success it becomes, for example,
        // "Version 1.2" when versionName is "1.2".
        String version_name = "Version";
        try {
            PackageManager packageManager =  act.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(act.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            version_name = new StringBuilder(version_name).append(" ").append(packageInfo.versionName).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only logged, and the screen still appears with the plain "Version"
            // label.
            Logcat.stackTrace(TAG, CLASS_NAME, "onCreateView", "NameNotFoundException", e);
        }

        TextView text = (TextView)view.findViewById(R.id.textViewAppVersion);
        text.setText(version_name);

        ViewUtility.setClickListner(view, R.id.lytLoginButton, new ViewUtility.Listener() {
            @Override
            public void onClick() {
                Logcat.log(TAG, CLASS_NAME+"$1", "onClick");
                // Uses the Activity captured when the view was created, both for the
                // ApplicationData lookup and for opening the login screen.
                ApplicationData data = ApplicationData.getInstance(act);
                data.enauth.openLoginScreen(act);
            }
        });

        return view;
    }

    /**
     * LoginLayout calls this from both init and reStart, and each call builds a new BaseActionBar
     * over the activity only to hide it.
     */
    public void init(BaseActivity act) {
        BaseActionBar actionbar = new BaseActionBar(act);
        actionbar.hide();
    }

    @Override
    protected void onAttachDataToView(View view) {
        // do nothing
    }
}
