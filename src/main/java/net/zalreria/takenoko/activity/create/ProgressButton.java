/*
 * Drives a bar of buttons and arrow images found inside a given view; each is described by a
 * ViewItem constant that names its layout, icon and label ids. The constructor sets the bar's own
 * visibility from isVisible, resets every item to its default through init, and then calls the
 * subclass's attach(), which configures items with attach(item, enable), attachNo and setListener.
 * show then walks all items and applies icon, text colour, click listener and visibility to the
 * views. It also labels the next button and sets the layout weight of the next or blank slot. Item
 * settings live on the enum constants, so every ProgressButton instance shares them.
 */
package net.zalreria.takenoko.activity.create;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.ViewUtility;

public abstract class ProgressButton {

    private static final String CLASS_NAME = "ProgressButton";
    private static final String TAG = "net.zalreria.takenoko.activity.create";

    private static final int MAIN_AREA = R.id.lytProgressButtonArea;

    protected final Activity act;
    protected final View view;

    /**
     * Colour resource ids passed to ViewUtility.setTextViewColor for enabled and disabled labels.
     */
    private static final int ACTIVE_TEXT_COLOR = R.color.color_create_tabprogress_active_text;
    private static final int INACTIVE_TEXT_COLOR = R.color.color_create_tabprogress_inactive_text;

    /**
     * An id of 0 means the item has no such child view or icon. BTN_BACK is the only item visible
     * by default; every other one starts GONE.
     */
    enum ViewItem {
        BTN_BACK {
            @Override
            int getViewID() { return R.id.lytToBackBtn; };
            @Override
            int getImageViewID() { return 0; };
            @Override
            int getTextViewID() { return 0; };
            @Override
            int getIconEnableID() { return 0; };
            @Override
            int getIconDisableID() { return 0; };
            @Override
            int getDefaultVisible() { return View.VISIBLE; }
        },
        BTN_ADD {
            @Override
            int getViewID() { return R.id.lytToAddNoteBtn; };
            @Override
            int getImageViewID() { return R.id.ImageViewAdd; };
            @Override
            int getTextViewID() { return R.id.TextViewAdd; };
            @Override
            int getIconEnableID() { return R.drawable.ic_black_plus; };
            @Override
            int getIconDisableID() { return R.drawable.ic_black_plus_inactive; };
            @Override
            int getDefaultVisible() { return View.GONE; }
        },
        ARROR_MOKUJI {
            @Override
            int getViewID() { return R.id.ImageViewMokujiArrow; };
            @Override
            int getImageViewID() { return 0; };
            @Override
            int getTextViewID() { return 0; };
            @Override
            int getIconEnableID() { return 0; };
            @Override
            int getIconDisableID() { return 0; };
            @Override
            int getDefaultVisible() { return View.GONE; }
        },
        BTN_MOKUJI {
            @Override
            int getViewID() { return R.id.lytToMokujiBtn; };
            @Override
            int getImageViewID() { return R.id.ImageViewMokuji; };
            @Override
            int getTextViewID() { return R.id.TextViewMokuji; };
            @Override
            int getIconEnableID() { return R.drawable.mokuji_active; };
            @Override
            int getIconDisableID() { return R.drawable.mokuji_inactive; };
            @Override
            int getDefaultVisible() { return View.GONE; }
        },
        ARROR_BACKLINK {
            @Override
            int getViewID() { return R.id.ImageViewBackLinkArrow; };
            @Override
            int getImageViewID() { return 0; };
            @Override
            int getTextViewID() { return 0; };
            @Override
            int getIconEnableID() { return 0; };
            @Override
            int getIconDisableID() { return 0; };
            @Override
            int getDefaultVisible() { return View.GONE; }
        },
        BTN_BACKLINK {
            @Override
            int getViewID() { return R.id.lytToBackLinkBtn; };
            @Override
            int getImageViewID() { return R.id.ImageViewBackLink; };
            @Override
            int getTextViewID() { return R.id.TextViewBackLink; };
            @Override
            int getIconEnableID() { return R.drawable.backlink_active; };
            @Override
            int getIconDisableID() { return R.drawable.backlink_inactive; };
            @Override
            int getDefaultVisible() { return View.GONE; }
        },
        ARROR_NEXT {
            @Override
            int getViewID() { return R.id.ImageViewNextArrow; };
            @Override
            int getImageViewID() { return 0; };
            @Override
            int getTextViewID() { return 0; };
            @Override
            int getIconEnableID() { return 0; };
            @Override
            int getIconDisableID() { return 0; };
            @Override
            int getDefaultVisible() { return View.GONE; }
        },
        BTN_NEXT {
            @Override
            int getViewID() { return R.id.lytToNext; };
            @Override
            int getImageViewID() { return 0; };
            @Override
            int getTextViewID() { return R.id.textViewNextButton; };
            @Override
            int getIconEnableID() { return 0; };
            @Override
            int getIconDisableID() { return 0; };
            @Override
            int getDefaultVisible() { return View.GONE; }
        },
        ARROR_BLANK {
            @Override
            int getViewID() { return R.id.ImageViewBlankArrow; };
            @Override
            int getImageViewID() { return 0; };
            @Override
            int getTextViewID() { return 0; };
            @Override
            int getIconEnableID() { return 0; };
            @Override
            int getIconDisableID() { return 0; };
            @Override
            int getDefaultVisible() { return View.GONE; }
        },
        BTN_BLANK {
            @Override
            int getViewID() { return R.id.lytTabBlank; };
            @Override
            int getImageViewID() { return 0; };
            @Override
            int getTextViewID() { return 0; };
            @Override
            int getIconEnableID() { return 0; };
            @Override
            int getIconDisableID() { return 0; };
            @Override
            int getDefaultVisible() { return View.GONE; }
        };

        /**
         * State of the constant, not of a ProgressButton: each constructor's init replaces it, so
         * a later instance resets what an earlier one configured.
         */
        ViewSetting setting = null;

        abstract int getViewID();
        abstract int getImageViewID();
        abstract int getTextViewID();
        abstract int getIconEnableID();
        abstract int getIconDisableID();
        abstract int getDefaultVisible();
    }

    /**
     * Per-item state read by show: the click listener, the enabled flag and a View visibility
     * constant.
     */
    private static class ViewSetting {

        public View.OnClickListener listener = null;
        private boolean enable = true;
        public int visible;

        public ViewSetting(int visible) {
            super();
            this.visible = visible;
        }

        /**
         * Setting the enabled flag drops any listener, so setListener for an item has to come
         * after its attach(item, enable) call or the listener is lost.
         */
        public void setEnable(boolean flag) {
            this.enable   = flag;
            this.listener = null;
        }

        public boolean isEnable() {
            return this.enable;
        }
    }

    /**
     * コンストラクタ
     */
    public ProgressButton(Activity act, View view) {
        this.act  = act;
        this.view = view;

        // isVisible is called from this constructor, before any subclass constructor body has run,
        // so its answer cannot depend on fields the subclass sets there.
        if ( isVisible() ) {
            view.findViewById(MAIN_AREA).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(MAIN_AREA).setVisibility(View.GONE);
        }

        // init must run before attach(), because the subclass's configuration is written into the
        // fresh settings that init creates.
        init();
        attach();
    }

    private void init() {
        for (ViewItem item : ViewItem.values()) {
            item.setting = new ViewSetting(item.getDefaultVisible());
        }
    }

    /**
     * View構成の決定
     *
     * @param view_item
     * @param enable
     */
    protected void attach(final ViewItem view_item, boolean enable) {
        // Forces the item visible whatever its default; a disabled item still shows, with its
        // inactive icon and no click handler.
        view_item.setting.setEnable(enable);
        view_item.setting.visible = View.VISIBLE;
        Logcat.log(TAG, CLASS_NAME, "attach", view_item.name() );
    }

    /**
     * インスタンスのバインドを完了するabstractメソッド
     */
    public abstract void attach();

    protected abstract boolean isVisible();
    protected abstract boolean isLastButton();
    protected abstract float  getNextLayoutWeight();

    /**
     * View構成を非表示にする
     *
     * @param view_item
     */
    protected void attachNo(ViewItem view_item) {
        // Only hides the item; its enabled flag and listener are left as they were.
        view_item.setting.visible = View.GONE;
        Logcat.log(TAG, CLASS_NAME, "attach", view_item.name() );
    }

    /**
     * クリックイベントの決定
     *
     * <p>ButtonProgressの各Viewのクリックイベントを決定する。
     *
     * @param view_type
     * @param listener
     */
    void setListener(final ViewItem view_type, final View.OnClickListener listener) {
        // The wrapper logs the item name before delegating; show installs it on the item's view
        // only if the item is enabled.
        view_type.setting.listener = new View.OnClickListener() {
            public void onClick(View v) {
                Logcat.log(TAG, CLASS_NAME + "$1", "onClick", view_type.name() );
                listener.onClick(v);
            }
        };
    }

    /**
     * setListener をさらに限定してみた
     */
    void setBackClickListener (final View.OnClickListener listener) {
        // Same as setListener for BTN_BACK; like any listener, a later attach(BTN_BACK, ...) drops
        // it.
        setListener(ViewItem.BTN_BACK, listener);
    }

    /**
     * ProgressButtonを表示する
     *
     * activityのレイアウトに基づいて、ProgressButtonを表示する
     */
    public void show() {

        // Every item's view is updated on each call, whether or not attach touched it, so
        // untouched items stay enabled with no listener and keep their default visibility.
        for (ViewItem item : ViewItem.values()) {

            View part = view.findViewById(item.getViewID());

            if ( item.setting.isEnable() ) {
                // Enabled items without an icon keep their current image and text colour; only the
                // listener is applied to them.
                if (item.getImageViewID() != 0) {
                    ViewUtility.setBitmapToImageView(
                            act,
                            (ImageView)view.findViewById(item.getImageViewID()),
                            item.getIconEnableID() );
                    ViewUtility.setTextViewColor(
                            act,
                            (TextView)view.findViewById(item.getTextViewID()),
                            ACTIVE_TEXT_COLOR );

                }
                // The listener may be null here, which leaves an enabled item without a click
                // handler.
                part.setOnClickListener(item.setting.listener);
            } else {
                ViewUtility.setBitmapToImageView(
                        act,
                        (ImageView)view.findViewById(item.getImageViewID()),
                        item.getIconDisableID() );
                ViewUtility.setTextViewColor(
                        act,
                        (TextView)view.findViewById(item.getTextViewID()),
                        INACTIVE_TEXT_COLOR );
                part.setOnClickListener(null);
            }

            if (item.setting.visible == View.GONE) {
                Logcat.log(TAG, CLASS_NAME, "show", item.name() + ":View.GONE");
            } else {
                Logcat.log(TAG, CLASS_NAME, "show", item.name() + ":View.Visible");
            }

            // Visibility is applied last, after icon and listener, and independently of the
            // enabled flag.
            part.setVisibility(item.setting.visible);
        }

        // When the next button is hidden, the blank slot takes its place for the weight below. For
        // example, with BTN_NEXT visible and isLastButton true, the label becomes
        // label_btn_create_last and BTN_NEXT's layout gets the weight.
        ViewItem next_button = ViewItem.BTN_NEXT;
        if ( next_button.setting.visible == View.VISIBLE ) {
            Resources r = act.getResources();
            TextView text_view = (TextView)view.findViewById(next_button.getTextViewID());
            if ( isLastButton() ) {
                text_view.setText( r.getString(R.string.label_btn_create_last) );
            } else {
                text_view.setText( r.getString(R.string.label_btn_create_next) );
            }
        } else {
            next_button = ViewItem.BTN_BLANK;
        }

        // The cast requires the chosen slot's view to be a LinearLayout carrying
        // LinearLayout.LayoutParams.
        LinearLayout lytToNext = (LinearLayout)view.findViewById(next_button.getViewID());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)lytToNext.getLayoutParams();

        // getNextLayoutWeight is asked on every show, so the weight can change between calls.
        params.weight = getNextLayoutWeight();
    }



}
