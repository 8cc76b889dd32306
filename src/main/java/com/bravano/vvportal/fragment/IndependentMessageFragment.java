/*
 * Registers for the stored-message reply and the sync-success action, asks for stored messages
 * with "per_get_msg", then starts a server sync for a signed-in member. A sync success asks for
 * the store again, and each reply replaces the adapter's list. Opening a message marks it read on
 * the app executor, then asks for the list again. Row actions open URLs with ACTION_VIEW, books
 * through ReadingTaskManager, purchases through BaseActivity, and guests through the login dialog.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.adapter.MessageAdapter;
import com.bravano.vvportal.bookops.DialogHelper;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.bookops.WorkerResultBroadcaster;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.fragment.dialog.LoginDialogFragment;
import com.bravano.vvportal.fragment.dialog.MessageDialogFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Announcement;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewholder.EmptyPurchaseHolder;
import com.bravano.vvportal.viewholder.MessageHolder;

import java.util.ArrayList;

/**
 * The member's messages, fetched from the server when the page opens and read from the local store
 * through the data broker ("per_get_msg"). A message opened is marked read and shown; its
 * attachment, book or purchase is opened from its row.
 * As a page of its own (independent) it has a title bar; otherwise it sits in a dialog's place.
 */
public class IndependentMessageFragment extends PageFragment implements MessageHolder.MessageActionListener {
    private MessageAdapter adapter;
    private MessageReceiver receiver;
    /**
     * Kept as a field so the height provider can read it later.
     */
    private RecyclerView list;

    public static IndependentMessageFragment newInstance(boolean independent, boolean isNeedSplash) {
        IndependentMessageFragment f = new IndependentMessageFragment();
        Bundle args = new Bundle();
        args.putBoolean("independent", independent);
        args.putBoolean("isNeedSplash", isNeedSplash);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_independent_message, container, false);
        bindTitle(view, getString(R.string.messages_title));
        list = (RecyclerView) view.findViewById(R.id.rv_independent_message);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The height is read each time the adapter asks, not when the provider is made, so it
        // reflects the list after layout.
        adapter = new MessageAdapter(getActivity(), this, new EmptyPurchaseHolder.ListHeightProvider() {
            @Override
            public int getHeight() {
                return list.getHeight();
            }
        });
        list.setAdapter(adapter);

        receiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter("per_return_msg");
        filter.addAction("personal_message_personal_success");
        // Registered before the request is sent, so a quick reply is not missed.
        BroadcastSender.registerReceiver(receiver, filter);
        BroadcastSender.sendBroadcast(new Intent("per_get_msg"));
        // The member's new messages on the server are saved, then read back from the store.
        if (VVPApplication.instance.user != null) {
            // Guests skip the sync and see only what is already stored.
            WorkerResultBroadcaster.runSyncFinish(false, VVPApplication.instance.user.id, null, true, 0, false, 0);
        }
        return view;
    }

    class MessageReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sync success carries no list; it only triggers a fresh read from the store.
            if ("personal_message_personal_success".equals(intent.getAction())) {
                BroadcastSender.sendBroadcast(new Intent("per_get_msg"));
                return;
            }
            ArrayList<Announcement> messages = (ArrayList<Announcement>) intent.getSerializableExtra("key_data_frag_data");
            // A reply with no list shows an empty list.
            adapter.setMessages(messages == null ? new ArrayList<Announcement>() : messages);
        }
    }

    @Override
    public void onMessageOpen(int position, final Announcement message) {
        // The database is opened on an executor thread and closed in finally, even when marking
        // fails. The refresh request follows the mark, so the list then shows the message as read.
        if (VVPApplication.instance.user != null) {
            final int memberId = VVPApplication.instance.user.id;
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    DbConnection db = DbConnectionManager.getInstance().openDatabase();
                    try {
                        LocalDataRepository.getInstance().markMessageRead(db, message.annId, memberId);
                        BroadcastSender.sendBroadcast(new Intent("per_get_msg"));
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                    }
                }
            });
        }
        // The dialog opens at once without waiting for the mark; a guest's message is shown but
        // not marked.
        onNoticeOpen(message);
    }

    @Override
    public void onOpenAttachment(Announcement message) {
        openUrl(message.annUrl);
    }

    @Override
    public void onBookRead(Announcement message) {
        BaseItem item = message.annItem;
        // Only book items open; other item types do nothing.
        if (item instanceof BookItem) {
            BookItem book = (BookItem) item;
            ReadingTaskManager.getInstance().openBookWithRecord(getActivity(), book.id, true, book.rank, book.code, book.name, book.downloadState);
        }
    }

    @Override
    public void onNoticeOpen(Announcement message) {
        MessageDialogFragment.newInstance("DIALOG_MESSAGE", message.annTitle, message.annBody,
                getString(R.string.message_dialog_close), null, true, true).show(getFragmentManager(), "DIALOG_MESSAGE");
    }

    @Override
    public void onFeedbackOpen(Announcement message) {
        openUrl(message.annUrl);
    }

    // A guest signs in first; a member gets the item.
    @Override
    public void onOpenOrAuth(Announcement message) {
        // A user of type 2 is handled like no user. After a successful login the messages are
        // fetched again, but the item is not opened.
        if (VVPApplication.instance.user == null || VVPApplication.instance.user.type == 2) {
            DialogHelper.showLoginDialog(getFragmentManager(), "FRAG_LOGIN_DIALOG", false, false, new LoginDialogFragment.Listener() {
                @Override
                public void onLoginResult(boolean success) {
                    if (success) BroadcastSender.sendBroadcast(new Intent("per_get_msg"));
                }
            });
        } else {
            onBookRead(message);
        }
    }

    // Buying goes through the item's detail page.
    @Override
    public void onBuy(Announcement message) {
        BaseItem item = message.annItem;
        Activity activity = getActivity();
        if (item != null && activity instanceof BaseActivity) {
            // Items that are not books pass -1 as the download state; a Series opens as type 2,
            // anything else as 1.
            int downloadState = item instanceof BookItem ? ((BookItem) item).downloadState : -1;
            ((BaseActivity) activity).startOpenBook(item.id, item instanceof Series ? 2 : 1, downloadState, item.itemTitle,
                    item.code, item.name, item.rank, item.tag, true, item.tags, null, "", "");
        }
    }

    private void openUrl(String url) {
        // A null or empty URL does nothing. Failing to start a viewer (for example, when no app
        // handles the link) is logged, not thrown.
        if (TextUtils.isEmpty(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the replies reaching an adapter whose view is gone.
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
