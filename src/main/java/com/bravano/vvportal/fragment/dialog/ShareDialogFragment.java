/*
 * Builds the share text from its arguments with shareText, which both the summary line and the
 * send intent use. The "share" button wraps the text in an ACTION_SEND chooser and dismisses the
 * dialog; "cancel" only dismisses. Most stored arguments are kept in the bundle but are not read
 * by this view.
 */
package com.bravano.vvportal.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.logs.ErrorLogger;

/**
 * Sharing an item: its title, summary and link are shown and, on "share", handed to the app the
 * reader picks (a send intent).
 */
public class ShareDialogFragment extends BaseDialogFragment {

    // Something can be shared only when it has a title.
    public static boolean canShowShareDialog(boolean isLogin, int type, int itemId, int seriesId, String author, int groupId,
                                             int bookId, String title, String summary) {
        // Every parameter but the title is ignored, so a null or empty title is the only thing
        // that rules sharing out.
        return !TextUtils.isEmpty(title);
    }

    public static ShareDialogFragment newInstance(boolean isLogin, int type, int itemId, int seriesId, String author, int groupId,
                                                  int bookId, String title, String url, String summary, int noAnim,
                                                  long lastShowTime, int imgType, String imgData) {
        ShareDialogFragment f = new ShareDialogFragment();
        // Only "title", "author", "summary" and "url" are read back by this class.
        Bundle args = new Bundle();
        args.putBoolean("isLogin", isLogin);
        args.putInt("type", type);
        args.putInt("itemId", itemId);
        args.putInt("seriesId", seriesId);
        args.putString("author", author);
        args.putInt("groupId", groupId);
        args.putInt("bookId", bookId);
        args.putString("title", title);
        args.putString("url", url);
        args.putString("summary", summary);
        args.putInt("noAnim", noAnim);
        args.putLong("lastShowTime", lastShowTime);
        args.putInt("imgType", imgType);
        args.putString("imgData", imgData);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        final Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.tv_share_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.tv_share_summary)).setText(shareText(args));
        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, args.getString("title"));
                send.putExtra(Intent.EXTRA_TEXT, shareText(args));
                // Any exception from starting the chooser is logged and swallowed; the dialog is
                // dismissed either way.
                try {
                    startActivity(Intent.createChooser(send, getString(R.string.share_title)));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btn_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    // The title, the author, the summary and the link, those given.
    private static String shareText(Bundle args) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{args.getString("title"), args.getString("author"), args.getString("summary"), args.getString("url")}) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
