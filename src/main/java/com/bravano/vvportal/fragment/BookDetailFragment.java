/*
 * Shows one book's detail and lets the member act on it. onCreateView fills in the name and cover
 * from the arguments, disables the action button and starts two loads at once. loadBook reads the
 * local store on the app's executor, while fetchBook asks the server and hands the answer to
 * DataWorker. BookReceiver shows the book from a matching "pay_frag_get_book_success" broadcast.
 * Both paths end in showBook, which stores the book and sets the button's label and action tag.
 * The fetched flag keeps a late local copy from replacing the server's, and onClick reads the tag
 * to buy, sign in or open the book.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.PlayListener;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.bookops.DataWorker;
import com.bravano.vvportal.bookops.DialogHelper;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.fragment.dialog.LoginDialogFragment;
import com.bravano.vvportal.fragment.dialog.PayDialogFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.ReadingSession;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.TextViewUtil;

import java.util.Map;

/**
 * A book's detail page: cover, title, author, price and intro from the local store, then from the
 * server's detail with the member's purchase of it; a button that reads, buys or asks to sign in as
 * the book's sale state requires, and one that puts the book on the member's shelf.
 */
public class BookDetailFragment extends PageFragment implements View.OnClickListener {
    private PlayListener playListener;
    private CatalogListener catalogListener;
    private DownloadListener downloadListener;
    /**
     * Null until showBook receives a non-null book; onClick does nothing before then.
     */
    private BookItem book;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private NetworkImageView coverView;
    private TextView nameView;
    private TextView subtitleView;
    private TextView priceView;
    private TextView descView;
    private Button actionButton;
    private BookReceiver receiver;
    /**
     * Set once a server copy is shown. loadBook's posted runnable checks it, so a local read that
     * finishes later can't overwrite that copy.
     */
    private boolean fetched;

    /**
     * onCreateView reads these arguments back, and BookReceiver reads bookId to match broadcasts.
     */
    public static BookDetailFragment newInstance(int bookId, int bookshelfId, String bookName, String bookCoverURL, long time) {
        BookDetailFragment f = new BookDetailFragment();
        Bundle args = new Bundle();
        args.putInt("bookId", bookId);
        args.putInt("bookshelfId", bookshelfId);
        args.putString("bookName", bookName);
        args.putString("bookCoverURL", bookCoverURL);
        args.putLong("time", time);
        f.setArguments(args);
        return f;
    }

    /**
     * quitListener is stored in the inherited field of the same name.
     */
    public void setListeners(PlayListener playListener, CatalogListener catalogListener, DownloadListener downloadListener, QuitListener quitListener) {
        this.playListener = playListener;
        this.catalogListener = catalogListener;
        this.downloadListener = downloadListener;
        this.quitListener = quitListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_detail, container, false);
        Bundle args = getArguments();
        bindTitle(view, args.getString("bookName"));
        coverView = (NetworkImageView) view.findViewById(R.id.iv_book_detail_cover);
        nameView = (TextView) view.findViewById(R.id.tv_book_detail_name);
        subtitleView = (TextView) view.findViewById(R.id.tv_book_detail_subtitle);
        priceView = (TextView) view.findViewById(R.id.tv_book_detail_price);
        descView = (TextView) view.findViewById(R.id.tv_book_detail_desc);
        actionButton = (Button) view.findViewById(R.id.btn_book_detail_action);
        actionButton.setOnClickListener(this);
        view.findViewById(R.id.btn_book_detail_shelf).setOnClickListener(this);

        nameView.setText(args.getString("bookName"));
        ImageUtils.setupNetworkImage(coverView, args.getString("bookCoverURL"), 0);
        // Stays disabled until showBook sets the action tag that onClick reads from this button.
        actionButton.setEnabled(false);
        receiver = new BookReceiver();
        // Registered here and unregistered in onDestroyView, so broadcasts are handled only while
        // the view exists.
        BroadcastSender.registerReceiver(receiver, new IntentFilter("pay_frag_get_book_success"));
        // Both loads start together with no order between them; fetched decides which result stays
        // shown.
        loadBook(args.getInt("bookId"));
        fetchBook(args.getInt("bookId"));
        return view;
    }

    // The server's detail of the book, with the member's purchase of it, saved and then shown.
    private void fetchBook(int bookId) {
        final AppInfo user = VVPApplication.instance.user;
        // With no signed-in user there is no server request, and only the local copy can appear.
        if (user == null) return;
        DataWorker.requestWithStringAsync(false, user.companyId, user.companyIdentifier, null, bookId, null, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> head) {
                // Nothing is shown here; the page updates only if BookReceiver gets a matching
                // broadcast.
                DataWorker.fetchBookAsync(result, user.id, true);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    class BookReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReadingSession session = (ReadingSession) intent.getSerializableExtra("key_worker_data");
            // Broadcasts for other books are ignored; for example, the page for book 12 skips a
            // session for book 30.
            if (session.book.id != getArguments().getInt("bookId")) return;
            // Set before showBook so that a local result posted afterwards is dropped.
            fetched = true;
            showBook(session.book);
        }
    }

    private void loadBook(final int bookId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection db = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 db2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    // May be null, in which case showBook shows the missing-book text.
                    final BookItem loaded = LocalDataRepository.getInstance().loadBookWithAll(db, db2, bookId);
                    // The read runs off the main thread, so the views are updated through the
                    // main-looper handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The local copy is not shown once the server's is.
                            if (!fetched) showBook(loaded);
                        }
                    });
                } catch (Exception e) {
                    // On an exception nothing is posted, and the page keeps the arguments' name
                    // and cover with the button disabled.
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    private void showBook(BookItem loaded) {
        // Results that arrive after the view is destroyed are dropped.
        if (getView() == null) return;
        // On a null book the field keeps its earlier value and the button is left as it was.
        if (loaded == null) {
            descView.setText(R.string.book_detail_missing);
            return;
        }
        book = loaded;
        nameView.setText(book.itemTitle);
        subtitleView.setText(book.coverUrl);
        descView.setText(book.url);
        priceView.setText(getString(R.string.book_detail_price, TextViewUtil.getEffectivePrice(book)));
        ImageUtils.setupNetworkImage(coverView, ImageUtils.buildFilePath(book.downloadState, book.code, book.name, book.tag, false), book.downloadState);
        // The action is derived from the sale, check and read states: 0 means buy, 1 means sign
        // in, and any other value means read.
        int action = BookViewUtils.getButtonAction(book.sellStatus, book.checked, book.readStatus);
        actionButton.setText(action == 0 ? R.string.book_detail_buy : action == 1 ? R.string.book_detail_login : R.string.book_detail_read);
        // The tag carries the action to onClick, so the label and the behaviour always come from
        // the same value.
        actionButton.setTag(action);
        actionButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (book == null) return;
        Activity activity = getActivity();
        // The shelf button has no action tag, so it is handled before the tag is cast.
        if (v.getId() == R.id.btn_book_detail_shelf) {
            addToShelf();
            return;
        }
        int action = (Integer) v.getTag();
        if (action == 0) {
            String price = getString(R.string.book_detail_price, TextViewUtil.getEffectivePrice(book));
            DialogHelper.showPayDialog(getFragmentManager(), book.id, -1, 1, book.coverUrl, 1,
                    ImageUtils.buildFilePath(book.downloadState, book.code, book.name, book.tag, false), book.itemTitle, price,
                    new PayDialogFragment.Listener() {
                        @Override
                        public void onPayResult(boolean ordered) {
                            // After an order, the book is fetched again so the page can pick up
                            // the new purchase state.
                            if (ordered) fetchBook(book.id);
                        }
                    }, false, book.tags, PayHelper.findFirstAvailable(book.tags), "", price);
        } else if (action == 1) {
            DialogHelper.showLoginDialog(getFragmentManager(), "FRAG_LOGIN_DIALOG", false, false, new LoginDialogFragment.Listener() {
                @Override
                public void onLoginResult(boolean success) {
                    // A successful sign-in refetches the book for the same reason as after paying.
                    if (success) fetchBook(book.id);
                }
            });
        } else {
            // Reached for every action other than 0 and 1.
            ReadingTaskManager.getInstance().openBookWithRecord(activity, book.id, true, book.rank, book.code, book.name, book.downloadState);
        }
    }

    private void addToShelf() {
        // Without a signed-in user nothing is recorded and no toast is shown.
        if (VVPApplication.instance.user == null) return;
        // The ids are copied before going off the main thread, so the runnable doesn't read fields
        // that may change later.
        final int memberId = VVPApplication.instance.user.id;
        final int bookId = book.id;
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection db = DbConnectionManager.getInstance().openDatabase();
                try {
                    LocalDataRepository.getInstance().recordPurchase(db, memberId, bookId, 1);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
        // Shown as soon as the write is queued, not after it finishes.
        Toast.makeText(getActivity(), R.string.book_detail_shelved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        BroadcastSender.unregisterReceiver(receiver);
        // Drops pending posts such as loadBook's result; showBook also checks getView for posts
        // that run anyway.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
