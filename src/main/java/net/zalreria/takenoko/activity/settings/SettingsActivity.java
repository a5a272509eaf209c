/*
 * Builds the settings screen from the preferences XML, keeps its values in a separate
 * shared-preferences file, and gives each entry its behaviour through the Item enum. onCreate
 * walks every Item constant. Each constant looks up the preference whose key equals its own name,
 * then sets a title or summary or attaches a click handler. The account entry loads user data
 * asynchronously and checks the isViewAvailable flag, which onCreateView sets and onDestroy
 * clears, before writing the result. Both starting logout and recognising a logout intent go
 * through one shared IntentType constant.
 */
package net.zalreria.takenoko.activity.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.io.IOException;

import net.zalreria.takenoko.AppDef.IntentType;
import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.HowToUseActivity;
import net.zalreria.takenoko.activity.VersionHistoryActivity;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.ENUserInfo.UserInfo;
import net.zalreria.takenoko.model.ResourceData.Status;
import net.zalreria.takenoko.util.DialogUtility;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public class SettingsActivity extends SherlockPreferenceActivity {

    private static final String CLASS_NAME = "SettingsActivity";
    private static final String TAG = "net.zalreria.takenoko.activity.settings";

    /**
     * Name of the shared-preferences file that backs every preference on this screen.
     */
    static final String FILE_SETTINGS_ACTIVITY = "settings_activity";

    /**
     * Set to true once the activity inflates a view and back to false in onDestroy, so
     * asynchronous callbacks can tell whether the screen still exists.
     */
    boolean isViewAvailable = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name has to be set before the XML is loaded. Otherwise the inflated preferences
        // would read and write the default shared-preferences file.
        getPreferenceManager().setSharedPreferencesName(FILE_SETTINGS_ACTIVITY);
        addPreferencesFromResource(R.xml.preferences);

        // One ApplicationData instance is passed to every Item, so they all share the same user
        // model.
        ApplicationData data = ApplicationData.getInstance(this);
        for (Item i : Item.values()) {
            i.attach(this, data);
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Runs whenever the activity's layout inflater creates a view, which marks the screen as
        // usable for late updates.
        isViewAvailable = true;
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        isViewAvailable = false;
        super.onDestroy();
    }

    /**
     * Uses the same IntentType constant that isLogout checks, so the logout this screen starts can
     * be recognised by the receiving activity.
     */
    static void logout(Activity act) {
        SettingsActivityLogout.finishActivity(act);
    }

    private static IntentType SettingsActivityLogout = IntentType.EVERNOTE_LOGOUT;

    /**
     * Returns true when the given intent matches the logout IntentType that logout uses.
     */
    public static boolean isLogout(Intent intent) {
        return SettingsActivityLogout.isIntent(intent);
    }

    /**
     * Each constant's name must equal a preference key in R.xml.preferences, because getPref looks
     * the preference up with name(). Renaming a constant or a key without the other breaks that
     * lookup.
     */
    static enum Item {
        STR_ACCOUNT_DIALOG {
            @Override
            void attach(final SettingsActivity act, final ApplicationData data) {
                final Preference pref = getPref(act);
                // The summary is filled in only when the load finishes with COMPLETE and the
                // activity has not been destroyed. On any other status, the summary keeps its XML
                // value.
                data.user.requestData(act, new BaseEN.Listener() {
                    @Override
                    public void onLoad(Status status) {
                        if (act.isViewAvailable && Status.COMPLETE == status) {
                            UserInfo user_info = data.user.getUserData();
                            pref.setSummary(user_info.userName);
                        }
                    }
                });
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Logout runs only after the user confirms with OK. Dismissing the dialog
                        // leaves the session untouched.
                        DialogUtility dialog = new DialogUtility(act);
                        dialog.show(R.string.pref_account_dialog_title, R.string.pref_account_dialog_message,
                                new DialogUtility.DialogListener() {
                                    @Override
                                    public void onClickDialogOK() {
                                        logout(act);
                                    }
                                });
                        return true;
                    }
                });
            }
        },
        STR_ABOUT_FEEDBACK {
            @Override
            void attach(final SettingsActivity act, final ApplicationData data) {
                final Preference pref = getPref(act);
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The feedback address comes from a string resource and is opened with a
                        // generic VIEW intent, so any app that handles that URI can take it.
                        String url = act.getResources().getString(R.string.pref_about_feedback_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        try {
                            intent.setData(uri);
                            act.startActivity(intent);
                        } catch (ActivityNotFoundException e) {// ブラウザが見つからない場合
                            // Reached when no installed app can handle the VIEW intent. The user
                            // gets a toast instead of a crash.
                            Utility.showToast(act, R.string.error_browser_not_found);
                        }
                        return true;
                    }
                });
            }
        },
        STR_ABOUT_VERSION {
            @Override
            void attach(final SettingsActivity act, final ApplicationData data) {
                final Preference pref = getPref(act);

                Logcat.log(TAG,CLASS_NAME+"$1", "attach");
                try {
                    final PackageManager packageManager = act.getPackageManager();
                    final PackageInfo packageInfo = packageManager.getPackageInfo(act.getPackageName(),
                            PackageManager.GET_ACTIVITIES);

                    // The title is the resource prefix followed by the installed versionName. For
                    // example, a prefix of "Version " and a versionName of 2.1 give "Version 2.1".
                    final String version_name = act.getResources().getString(R.string.pref_about_version_title)
                            + packageInfo.versionName;
                    pref.setTitle(version_name);
                } catch (NameNotFoundException e) {
                    Logcat.stackTrace(TAG,CLASS_NAME+"$1", "attach", "NameNotFoundException", e);
                }
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        IntentType.VERSION_HISTORY_ACTIVITY.startActivity(act, VersionHistoryActivity.class);
                        return true;
                    }
                });
            }
        },
        STR_CONTACT {
            @Override
            void attach(final SettingsActivity act, final ApplicationData data) {
                final Preference pref = getPref(act);
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        IntentType.HOW_TO_USE.startActivity(act, HowToUseActivity.class);

                        return true;
                    }
                });
            }
        },
        STR_ABOUT_OSSETTING {
            @Override
            void attach(final SettingsActivity act, final ApplicationData data) {
                final Preference pref = getPref(act);
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Hands off to OSSettings, passing this activity.
                        OSSettings.showInstalledAppDetails(act);
                        return true;
                    }
                });
            }
        },
        STR_ABOUT_CREDIT {

            @SuppressLint("InflateParams")
            @Override
            void attach(final SettingsActivity act, final ApplicationData data) {
                final Preference pref = getPref(act);
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    // Holds the text of the most recently loaded credit page, reloaded from the
                    // assets on every click.
                    String content = null;

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // A fresh view is inflated on each click, so every dialog gets its own
                        // WebView.
                        View view = LayoutInflater.from(act).inflate(R.layout.inflater_credit, null);
                        try {
                            content = Utility.loadLocalTextFile(act.getResources().getAssets(),
                                    "localhtml/credit.html");

                            WebView web_view = (WebView) view.findViewById(R.id.webViewCredit);
                            // With a null base URL, the HTML is loaded as-is and no relative links
                            // are resolved against a site.
                            web_view.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                        } catch (IOException e) {
                            // When the asset can't be read, the dialog still opens, with the
                            // WebView left empty.
                            Logcat.stackTrace(TAG,CLASS_NAME, "onPreferenceClick", "IOException",e);
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
                        dialog.setTitle(R.string.pref_about_credit_title);
                        dialog.setView(view);
                        // The OK button only closes the dialog and takes no other action.
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return true;
                    }
                });

            }

        };

        /**
         * Finds the preference whose key equals this constant's name.
         */
        Preference getPref(SettingsActivity act) {
            return act.findPreference(this.name());
        }

        /**
         * Called once per constant from onCreate, after the preferences XML has been loaded, so
         * getPref can find the entry.
         */
        abstract void attach(SettingsActivity act, ApplicationData data);

    }
}
