/*
 * Drives a row of step buttons on the note-creation screens, with a layout chosen by a display
 * mode stored as an integer setting. The constructor reads the stored mode and asks that
 * ProgressMode constant to build a ProgressButton for the current screen. A Listener registered
 * through setClickListener receives the clicks. Note events call changeMode, which stores the new
 * mode, rebuilds the button and re-registers the last listener before show runs. The next button
 * only advances the stored mode, not the in-memory one, so its new layout appears when a group is
 * constructed again.
 */
package net.zalreria.takenoko.activity.create;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import net.zalreria.takenoko.activity.CreateDistoributor;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.UtilityValidation;

public class ProgressButtonGroup {

    private static final String TAG = "net.zalreria.takenoko.activity.create";
    private static final String CLASS_NAME = "ProgressButtonGroup";

    private final Activity act;
    private final View view;
    /**
     * Fixed for the group's life; modes compare it with screen values to pick the flag passed to
     * attach for each step button.
     */
    private final CreateDistoributor.ScreenMode current_screen;

    private ProgressButton button;
    /**
     * changeMode updates this together with the stored value, but the next-button handler updates
     * only the stored value.
     */
    private ProgressMode current_mode;
    /**
     * Kept so changeMode can register the same callbacks on a rebuilt button; null until
     * setClickListener is called.
     */
    private Listener listener = null;

    /**
     * コントローラー(Activity)に通知を行うApplication Event
     */
    public interface Listener {
        void onClickBackButton();
        void onClickAddNoteButton();
        void onClickMokujiButton();
        void onClickBackLinkButton();
        /**
         * Receives CONFIRM_MOKUJI when clicked in ADDED_NOTE mode and EDIT_BACKLINK when clicked
         * in MOKUJI mode.
         */
        void onClickNextButton(CreateDistoributor.ScreenMode next_screen);
        /**
         * Called only when the next button is clicked in FULL_BUTTON mode.
         */
        void onClickLastButton();
    }

    public ProgressButtonGroup(Activity act, View view, CreateDistoributor.ScreenMode current_screen) {
        this.act = act;
        this.view = view;
        this.current_screen = current_screen;
        // A group built after the next button saved a mode, for example MOKUJI, starts in that
        // saved mode.
        current_mode = ProgressMode.getMode(act);
        init(act, view, current_screen, current_mode);
    }

    private void init(Activity act, View view, CreateDistoributor.ScreenMode current_screen, ProgressMode prog_mode) {

        Logcat.log(TAG, CLASS_NAME, "init", "current_mode:" + prog_mode.name());
        // Uses the field rather than prog_mode; they are equal at both call sites because
        // changeMode assigns the field first.
        button = current_mode.createButton(act, view, current_screen);
    }

    private void changeMode(ProgressMode new_mode) {
        current_mode = new_mode;
        // The ordinal is the stored form, so the order of the enum constants is the storage
        // format; clear depends on GONE being ordinal 0.
        ProgressMode.save(act, current_mode.ordinal());

        init(act, view, current_screen, new_mode);
        // Repeated because the earlier handlers were set on the previous button object, not on the
        // rebuilt one.
        setClickListener(listener);
    }

    /**
     * メモが１つも存在しない場合、「ノートを追加するボタン」のみ表示
     * 　⇒最初のメモが追加された時に表示
     *
     */
    public void onfirstNoteAdd() {
        // ADDED_NOTE attaches the add button plus the next arrow and next button.
        changeMode(ProgressMode.ADDED_NOTE);
        show();
    }

    /**
     * すべてメモが削除された場合に「ノートを追加するボタン」のみ表示
     * 　⇒すべてのメモが削除されたときに表示
     */
    public void onAllNoteDelete() {
        // MOKUJI_ZERO attaches the add button and a blank arrow and slot, with no next button.
        changeMode(ProgressMode.MOKUJI_ZERO);
        show();
    }

    public boolean isVisibleGone() {
        // MOKUJI_ZERO still returns true from isVisible, so this reports the mode rather than
        // whether anything is drawn.
        return ProgressMode.GONE == current_mode || ProgressMode.MOKUJI_ZERO == current_mode;
    }

    public void setClickListener(final Listener listener) {
        this.listener = listener;

        // Back uses its own setter instead of a ViewItem key; every handler calls the listener
        // parameter captured here, not the field.
        button.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { listener.onClickBackButton(); }
        });
        button.setListener(ProgressButton.ViewItem.BTN_ADD, new View.OnClickListener() {
            @Override
            public void onClick(View view) { listener.onClickAddNoteButton(); }
        });
        button.setListener(ProgressButton.ViewItem.BTN_MOKUJI, new View.OnClickListener() {
            @Override
            public void onClick(View view) { listener.onClickMokujiButton(); }
        });
        button.setListener(ProgressButton.ViewItem.BTN_BACKLINK, new View.OnClickListener() {
            @Override
            public void onClick(View view) { listener.onClickBackLinkButton(); }
        });

        /** 「表示内容の確定」ボタンがクリックされた場合 */
        button.setListener(ProgressButton.ViewItem.BTN_NEXT, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Logcat.log(TAG, CLASS_NAME + "$5", "onClick", "current_mode:" + current_mode.name());

                // Reads the field at click time, and the saves below leave it unchanged. In
                // ADDED_NOTE, for example, two clicks both request CONFIRM_MOKUJI and both save
                // MOKUJI. GONE and MOKUJI_ZERO match no case, so the click does nothing.
                switch (current_mode) {
                    case ADDED_NOTE:
                        listener.onClickNextButton(CreateDistoributor.ScreenMode.CONFIRM_MOKUJI);
                        // Notifies first, then stores MOKUJI so the next group constructed shows
                        // the mokuji step.
                        ProgressMode.save(act, ProgressMode.MOKUJI.ordinal());
                        break;
                    case MOKUJI:
                        listener.onClickNextButton(CreateDistoributor.ScreenMode.EDIT_BACKLINK);
                        // Stores FULL_BUTTON so later groups add the backlink step.
                        ProgressMode.save(act, ProgressMode.FULL_BUTTON.ordinal());
                        break;
                    case FULL_BUTTON:
                        listener.onClickLastButton();
                        break;
                }

            }
        });
    }

    public void show() {
        button.show();
    }

    /**
     * Resets only the stored mode to GONE; this instance keeps its mode and button.
     */
    public static void clear(Activity act) {
        ProgressMode.clear(act);
    }


    /**
     * Each constant builds an anonymous ProgressButton describing its layout, and its ordinal is
     * the value written to settings.
     */
    public enum ProgressMode {
        GONE {
            ProgressButton createButton(Activity act, View view, CreateDistoributor.ScreenMode current_screen) {
                return new ProgressButton(act, view) {

                    protected boolean isVisible() { return false; }

                    protected boolean isLastButton() { return false; }

                    // Next-button weights fall as steps are added: 3 for ADDED_NOTE (add and
                    // next), 2 for MOKUJI (plus the mokuji pair), 1 for FULL_BUTTON (plus the
                    // backlink pair), and 0 here.
                    protected float getNextLayoutWeight() { return 0; }

                    // Attaches nothing, matching isVisible returning false.
                    public void attach() {}
                };
            }
        },
        ADDED_NOTE {
            ProgressButton createButton(Activity act, View view, CreateDistoributor.ScreenMode current_screen) {
                return new ProgressButton(act, view) {

                    protected boolean isVisible() { return true; }

                    protected boolean isLastButton() { return false; }

                    protected float getNextLayoutWeight() { return 3f; }

                    public void attach() {
                        attach(ViewItem.BTN_ADD, false);
                        attach(ViewItem.ARROR_NEXT, true);
                        attach(ViewItem.BTN_NEXT, true);
                    }
                };
            }
        },
        MOKUJI {
            ProgressButton createButton(Activity act, View view, final CreateDistoributor.ScreenMode current_screen) {
                return new ProgressButton(act, view) {

                    protected boolean isVisible() { return true; }

                    protected boolean isLastButton() { return false; }

                    protected float getNextLayoutWeight() { return 2f; }

                    public void attach() {
                        // The flag is false for the button matching the current screen. On
                        // ADD_NOTE the add button gets false, and on CONFIRM_MOKUJI the mokuji
                        // button does; arrows and next are always true.
                        attach(ViewItem.BTN_ADD, (current_screen != CreateDistoributor.ScreenMode.ADD_NOTE));
                        attach(ViewItem.ARROR_MOKUJI, true);
                        attach(ViewItem.BTN_MOKUJI, (current_screen != CreateDistoributor.ScreenMode.CONFIRM_MOKUJI));
                        attach(ViewItem.ARROR_NEXT, true);
                        attach(ViewItem.BTN_NEXT, true);
                    }
                };
            }
        },
        MOKUJI_ZERO {
            ProgressButton createButton(Activity act, View view, final CreateDistoributor.ScreenMode current_screen) {
                return new ProgressButton(act, view) {

                    protected boolean isVisible() { return true; }

                    protected boolean isLastButton() { return false; }

                    protected float getNextLayoutWeight() { return 3f; }

                    public void attach() {
                        // This is the reverse test: the add button gets true only on
                        // CONFIRM_MOKUJI.
                        attach(ViewItem.BTN_ADD, (current_screen == CreateDistoributor.ScreenMode.CONFIRM_MOKUJI));
                        attach(ViewItem.ARROR_BLANK, true);
                        attach(ViewItem.BTN_BLANK, true);
                    }
                };
            }
        },
        FULL_BUTTON {
            ProgressButton createButton(Activity act, View view, final CreateDistoributor.ScreenMode current_screen) {
                return new ProgressButton(act, view) {

                    protected boolean isVisible() { return true; }

                    // Only this mode reports itself as the last button, matching the next
                    // handler's call to onClickLastButton.
                    protected boolean isLastButton() { return true; }

                    protected float getNextLayoutWeight() { return 1f; }

                    public void attach() {
                        attach(ViewItem.BTN_ADD, (current_screen != CreateDistoributor.ScreenMode.ADD_NOTE));
                        attach(ViewItem.ARROR_MOKUJI, true);
                        attach(ViewItem.BTN_MOKUJI, (current_screen != CreateDistoributor.ScreenMode.CONFIRM_MOKUJI));
                        attach(ViewItem.ARROR_BACKLINK, true);
                        // The same rule extends to the backlink button, which gets false on
                        // EDIT_BACKLINK.
                        attach(ViewItem.BTN_BACKLINK, (current_screen != CreateDistoributor.ScreenMode.EDIT_BACKLINK));
                        attach(ViewItem.ARROR_NEXT, true);
                        attach(ViewItem.BTN_NEXT, true);
                    }
                };
            }
        };

        static ProgressMode getMode(Context context) {
            // The stored int is mapped back to a constant through getEnumMode.
            return getMode(PrivateSettings.IntItem.PROGRESS_BUTTON_MODE.get(context));
        }

        private static ProgressMode getMode(int index) {
            return (ProgressMode)UtilityValidation.getEnumMode(index, ProgressMode.values());
        }

        public static boolean isExist(Context context) {
            // True for every stored mode except GONE, including MOKUJI_ZERO.
            return (GONE != getMode(context));
        }

        /**
         * 表示モードを非表示(GONE)の状態に戻す。
         *
         * @param context
         */
        public static void clear(Context context) {
            // 0 is the ordinal of GONE.
            save(context, 0);
        }

        /**
         * バージョンアップ時「メモが存在」した場合、即座に「表示内容の確定ボタン」を表示する
         *
         * @param context
         */
        public static void onAddedNoteExistWithVersionUp(Context context) {
            // This takes effect for groups constructed afterwards, not for an existing instance.
            save(context, ADDED_NOTE.ordinal());
        }

        /**
         * メモと目次が存在し、目次編集画面を初めて開いた場合に、即座に「表示内容の確定ボタン」を表示する
         *
         * @param context
         */
        public static void onEditNoteToMokujiScreen(Context context) {
            save(context, MOKUJI.ordinal());
        }

        /*
          * sharedPreference に「進捗を表すボタン」の表示モードを保存
          *
          * context activity
          * index    表示モード
          */
        static void save(Context context, int index) {
            // Every mode write in this class goes through this call.
            PrivateSettings.IntItem.PROGRESS_BUTTON_MODE.save(context, index);
        }

        /**
         * current_screen is declared final in most overrides so the anonymous attach bodies can
         * read it.
         */
        abstract ProgressButton createButton(Activity act, View view, CreateDistoributor.ScreenMode current_screen);
    }
}
