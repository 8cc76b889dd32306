/*
 * Shows the decrypted contents of a text file full screen over the book viewer, in a fragment
 * removed by its close button. newInstance stores the path in the arguments, onCreate reads it
 * back and creates a handler, and onCreateView binds views and listeners before calling loadText.
 * loadText decrypts the file to a cache path on the application's executor, reads it line by line
 * into textContent, then sends an empty message whose handling copies textContent into the
 * TextView. The detached flag, set in onDetach and cleared in onCreateView, is read by both the
 * worker and handleMessage to stop updates once the fragment is gone.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util2.FileUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FullscreenTextFragment extends BaseFragment implements Handler.Callback {

    private RelativeLayout fullscreenLayout;
    private ImageView closeButton;
    private TextView textView;

    private BookActivity bookActivity;

    private String textContent;
    private String textPath;
    private Handler handler;
    private boolean detached;

    /**
     * Looks up the three views in the inflated layout and sets the text to black at size 12
     * (scaled pixels, the TextView default unit), returning the same view.
     */
    private View bindViews(View v) {
        fullscreenLayout = v.findViewById(R.id.rl_fullscreen_text_view);
        closeButton = v.findViewById(R.id.aa_lcy_fullscreen_text_close);
        textView = v.findViewById(R.id.aa_lcy_fullscreen_text_textview);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setTextSize(12);
        return v;
    }

    public FullscreenTextFragment() {

    }

    /**
     * Keeps the path in the arguments bundle under "textPath" so onCreate can read it back,
     * including when the system recreates the fragment.
     */
    public static FullscreenTextFragment newInstance(String textPath) {
        FullscreenTextFragment textFragment = new FullscreenTextFragment();

        Bundle args = new Bundle();
        args.putString("textPath", textPath);
        textFragment.setArguments(args);

        return textFragment;
    }

    private void bindListeners() {
        // swallows clicks so they do not reach the page underneath
        fullscreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the fragment leads to onDetach, which sets detached so a load still
                // running does not touch the view.
                bookActivity.getFragmentManager().beginTransaction().remove(FullscreenTextFragment.this).commit();
            }
        });
    }

    /**
     * Tells the activity the viewer opened, then moves file work off the UI thread; the worker
     * ends by sending message 0 so the text is applied on the handler's thread, except when it
     * stops early after a detach.
     */
    private void loadText() {
        bookActivity.onTextViewerOpened();
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reset before reading so a recreated view does not append to earlier text.
                    textContent = "";
                    FileInputStream fileInputStream = null;
                    BufferedReader bufferedReader;
                    try {
                        // placeholder key codes
                        String decodeKey = DemoTool.socialEIrelia(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                        // A null result means there is no readable copy; the handler is still
                        // signalled, so the view shows the empty string.
                        String textDecodePath = FileUtil.decryptToCache(bookActivity.bookState.bookId, textPath, decodeKey);
                        if (textDecodePath == null) {
                            handler.sendEmptyMessage(0);
                            return;
                        }
                        fileInputStream = new FileInputStream(new File(textDecodePath));
                        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                        bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        // Each line gets its newline back, so a file with lines "a" and "b" yields
                        // "a\nb\n".
                        while ((line = bufferedReader.readLine()) != null) {
                            textContent += line;
                            textContent += "\n";
                            // stop without updating the view once the fragment is detached
                            if (detached) {
                                fileInputStream.close();
                                textContent = "";
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while decrypting or reading replaces the partial text with
                        // the sts_10005 string, which the handler then shows.
                        textContent = getString(R.string.sts_10005);
                    } finally {
                        if (fileInputStream != null)
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    @Override
    protected void onAttachContext(Context context) {
        // The cast requires the host activity to be a BookActivity; loadText and the close button
        // both use it.
        bookActivity = (BookActivity) getActivity();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves the message to the Handler's own handleMessage as well.
        if (!detached) {
            textView.setText(textContent);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments textPath stays null; a bundle lacking the key gives "".
        if (bundle != null) textPath = bundle.getString("textPath", "");

        // Handler(Callback) binds to the looper of the thread running onCreate, so worker messages
        // arrive there.
        handler = new Handler(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_layout_fullscreen_text, container, false);
        // Cleared so a view created after an earlier detach can receive text again; loadText runs
        // last because it needs the bound views.
        detached = false;
        bindViews(v);
        bindListeners();
        loadText();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detached = true;
    }
}
