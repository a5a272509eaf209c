/*
 * Controls the create section of the home screen, whose buttons start note creation in search,
 * notebook, tag or continue mode. Each button goes through startCreateActivit, which writes the
 * mode and keyword into the shared create resource, resets the stored create screen to ADD_NOTE
 * unless continuing, and boots CreateActivity. show reveals the section and shows the continue
 * button only when saved progress exists, labelling it with the edited note's title or a new-note
 * message. attachView must run before show or hide.
 */
package net.zalreria.takenoko.activity.start.home;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.CreateActivity;
import net.zalreria.takenoko.activity.CreateDistoributor;
import net.zalreria.takenoko.activity.create.ProgressButtonGroup;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.ViewUtility;

public class HomeCreateView {
    @SuppressWarnings("unused")
    private static final String TAG = "net.zalreria.takenoko.activity.start.home";
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "HomeCreateView";

    private LinearLayout mLytCreate = null;
    /**
     * Shown or hidden by show, depending on whether ProgressButtonGroup reports saved progress.
     */
    private View continue_button = null;
    private TextView continue_msg = null;

    public void attachView(View view, final Activity act) {
        mLytCreate = (LinearLayout)view.findViewById(R.id.lytCreate);

        ViewUtility.setClickListner(view, R.id.lytHomeBtnSearch, new ViewUtility.Listener() {
            @Override
            public void onClick() {
                startCreateActivit(act, CreateResourceGroup.SearchMode.SEARCH, null);
            }
        });

        ViewUtility.setClickListner(view, R.id.lytHomeBtnNotebook, new ViewUtility.Listener() {
            @Override
            public void onClick() {
                startCreateActivit(act, CreateResourceGroup.SearchMode.NOTEBOOK, null);
            }
        });

        ViewUtility.setClickListner(view, R.id.lytHomeBtnTag, new ViewUtility.Listener() {
            @Override
            public void onClick() {
                startCreateActivit(act, CreateResourceGroup.SearchMode.TAG, null);
            }
        });

        continue_button = view.findViewById(R.id.lytContinueButton);
        continue_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startCreateActivit(act, CreateResourceGroup.SearchMode.CONTINUE, null);
            }
        });

        continue_msg = (TextView)view.findViewById(R.id.textViewMenuMsgCont);
    }

    /**
     * The mode and keyword are written into the create resource before bootActivity is called. The
     * keyword is stored as given, and every caller here passes null.
     */
    public static void startCreateActivit(Activity act, CreateResourceGroup.SearchMode mode,
            String search_keyword) {

        CreateResourceGroup create = CreateActivity.getCreateResource(act);
        create.addnote.mode = mode;
        create.addnote.search_keyword = search_keyword;

        // Saves the ordinal of ADD_NOTE, so the stored integer depends on the declaration order of
        // ScreenMode.
        if(CreateResourceGroup.SearchMode.CONTINUE != mode) {
            // 通常ボタンから投稿を始める場合のみ、ニュートラルモードにする。
            // モードを引き継いでいる場合には、モードは変えない
            PrivateSettings.IntItem.CREATE_SCREEN.save(act, CreateDistoributor.ScreenMode.ADD_NOTE.ordinal());
        }

        CreateActivity.bootActivity(act);
    }

    /**
     * 確認用
     * @param act
     */
    public static void test(Activity act) {
        // Starts in TEST_TAG mode, which none of the buttons here trigger.
        startCreateActivit(act, CreateResourceGroup.SearchMode.TEST_TAG, null);
    }

    public void show(Activity act) {
        mLytCreate.setVisibility(View.VISIBLE);

        // Example: with saved progress, edit mode on and a null note title, the continue message
        // is formatted with an empty title.
        if(ProgressButtonGroup.ProgressMode.isExist(act)) {
            continue_button.setVisibility(View.VISIBLE);
            Logcat.log(TAG, CLASS_NAME, "show", "continue_button VISIBLE");
            ApplicationData data = ApplicationData.getInstance(act);
            if(data.create.isEdit(act)) {
                String title = data.editNote.getTitle(act);
                // Replacing null with "" keeps the formatted message from containing the text
                // "null".
                if(title == null) {
                    title = "";
                }
                String msg = act.getResources().getString(R.string.label_home_btn_continue_msg_edit, title);
                continue_msg.setText(msg);
            } else {
                continue_msg.setText(R.string.label_home_btn_continue_msg_new);
            }
        } else {
            continue_button.setVisibility(View.GONE);
            Logcat.log(TAG, CLASS_NAME, "show", "continue_button GONE");
        }
    }

    public void hide() {
        mLytCreate.setVisibility(View.GONE);
    }

    /**
     * Holds nothing to release, so this does nothing.
     */
    public void close() {

    }

}
