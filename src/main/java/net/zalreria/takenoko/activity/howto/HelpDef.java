/*
 * Defines the help screen's contact menu. Each enum constant supplies a title string resource and
 * the action to run when it is tapped. Data wraps a chosen item in a Serializable holder so it can
 * be handed to a view. The adapter lists the constants in declaration order, so reordering them
 * reorders the menu.
 */
package net.zalreria.takenoko.activity.howto;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.Utility;

/**
 * ヘルプ画面関係の定義.
 */
public class HelpDef {

    /**
     * ビューに渡すデータ.
     */
    static class Data implements Serializable {

        /** シリアルIF */
        private static final long serialVersionUID = -3882804907969506550L;

        /** メインメニュー種別. */
        MainItem item;
    }

    /**
     * メインメニュー種別定義.
     */
    public enum MainItem {

        /**
         * メール.
         */
        Mail {
            // Title shown in the menu row for this entry.
            @Override
            public int getTiTleID() {
                return R.string.label_howtouse_contact_mail;
            }
            @Override
            public void onClick(Context context) {
                // Builds a send intent with a preset recipient and wraps it in a chooser, so the
                // user picks which app sends the mail.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
                context.startActivity(Intent.createChooser(intent, "Send mail..."));
            }
        },
        /**
         * Twitter.
         */
        Twitter {
            @Override
            public int getTiTleID() {
                return R.string.label_howtouse_contact_twitter;
            }
            @Override
            public void onClick(Context context) {
                // Opens a fixed account page through the shared browser helper.
                Utility.openBrowser(context, "https://twitter.com/example_account");
            }
        },
        /**
         * Google Plus.
         */
        GooglePlus {
            @Override
            public int getTiTleID() {
                return R.string.label_howtouse_contact_googleplus;
            }
            @Override
            public void onClick(Context context) {
                // Opens a fixed page in the browser, as the Twitter entry does.
                Utility.openBrowser(context, "https://plus.google.com/u/1/b/000000000000000000000/000000000000000000000/posts");
            }
        },
        /**
         * ブログ.
         */
        Blog {
            @Override
            public int getTiTleID() {
                return R.string.label_howtouse_contact_blog;
            }
            @Override
            public void onClick(Context context) {
                // Unlike the other entries, the URL comes from string resources, so it can vary by
                // resource configuration without a code change.
                String url = context.getResources().getString(R.string.label_howtouse_contact_blog_url);
                Utility.openBrowser(context, url);
            }
        };

        /**
         * タイトル文字列IDの取得.
         * @return タイトル文字列ID.
         */
        public abstract int getTiTleID();

        /**
         * メインメニュー選択処理.
         */
        public abstract void onClick(Context context);
    }
}
