/*
 * Takes the item's details and order data as arguments, shows the cover, name, author and amount,
 * and on "buy" starts an order through PayHelper using the signed-in user from VVPApplication. The
 * result comes back as broadcasts, caught by PayReceiver, which is registered with BroadcastSender
 * in onCreateView and unregistered in onDestroyView. The receiver dismisses PayHelper's progress
 * dialog, shows a toast, tells the listener and closes this dialog once an order exists.
 */
package com.bravano.vvportal.fragment.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.ArrayList;

/**
 * Buying an item: its cover, name, author and price, and "buy", which places an order for the
 * item's sale period (PayHelper.startPay). The listener learns whether the order was placed; an
 * order that comes back paid is handed on as a purchase (BroadcastSender.handlePaySuccess).
 */
public class PayDialogFragment extends BaseDialogFragment {

    public interface Listener {
        void onPayResult(boolean ordered);
    }

    private Listener listener;
    /**
     * Created and registered anew on each onCreateView, and unregistered in onDestroyView.
     */
    private PayReceiver receiver;

    public static PayDialogFragment newInstance(int itemId, int seriesId, int from, int orderType, String iconPath, String bookName,
                                                String bookAuthor, String priceStr, boolean returnTop, ArrayList<BookTag> tagTree,
                                                BookTag orderTag, String moduleStyle, String amount) {
        PayDialogFragment f = new PayDialogFragment();
        Bundle args = new Bundle();
        args.putInt("itemId", itemId);
        args.putInt("seriesId", seriesId);
        args.putInt("from", from);
        args.putInt("orderType", orderType);
        args.putString("iconPath", iconPath);
        args.putString("bookName", bookName);
        args.putString("bookAuthor", bookAuthor);
        args.putString("priceStr", priceStr);
        args.putBoolean("returnTop", returnTop);
        args.putSerializable("tagTree", tagTree);
        args.putSerializable("orderTag", orderTag);
        args.putString("moduleStyle", moduleStyle);
        args.putString("amount", amount);
        f.setArguments(args);
        return f;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pay, container, false);
        final Bundle args = getArguments();
        // The cover is loaded from iconPath through ImageUtils; the price line shows the "amount"
        // argument.
        ImageUtils.setupNetworkImage((NetworkImageView) view.findViewById(R.id.iv_pay_cover), args.getString("iconPath"), 0);
        ((TextView) view.findViewById(R.id.tv_pay_name)).setText(args.getString("bookName"));
        ((TextView) view.findViewById(R.id.tv_pay_author)).setText(args.getString("bookAuthor"));
        ((TextView) view.findViewById(R.id.tv_pay_price)).setText(args.getString("amount"));
        view.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay(args);
            }
        });
        view.findViewById(R.id.btn_pay_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // The receiver listens for three actions: order info received, order info failed and paid.
        receiver = new PayReceiver();
        IntentFilter filter = new IntentFilter("PAY_BC_GET_ORDER_INFO_SUCCESS");
        filter.addAction("PAY_BC_GET_ORDER_INFO_FAIL");
        filter.addAction("PAY_BC_PAY_SUCCESS");
        BroadcastSender.registerReceiver(receiver, filter);
        return view;
    }

    @SuppressWarnings("unchecked")
    private void pay(Bundle args) {
        // orderTag and tagTree are read back through getSerializable and cast, so they must be the
        // BookTag and ArrayList types that newInstance stored.
        BookTag orderTag = (BookTag) args.getSerializable("orderTag");
        ArrayList<BookTag> options = (ArrayList<BookTag>) args.getSerializable("tagTree");
        // An item with no lifetime option picked is ordered for its first period.
        if (orderTag == null && options != null && !options.isEmpty()) orderTag = options.get(0);
        int itemId = args.getInt("itemId");
        int orderType = args.getInt("orderType");
        String name = args.getString("bookName");
        // The order is the current member's, for the item (named by the name shown) of the
        // member's company.
        AppInfo user = VVPApplication.instance.user;
        PayHelper.startPay(getFragmentManager(), "FRAG_PAY", 1, user.id, name, orderType, user.companyId,
                user.companyIdentifier, itemId, orderTag, name, args.getString("bookAuthor"), name, String.valueOf(itemId), orderType);
    }

    class PayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog is dismissed for any of the three actions, before the outcome is
            // known.
            PayHelper.dismissPayProgress(getFragmentManager());
            boolean paid = "PAY_BC_PAY_SUCCESS".equals(intent.getAction());
            if (paid) {
                // The order came back paid: the viewer that asked for it, or the store, is told.
                Bundle args = getArguments();
                BroadcastSender.handlePaySuccess(args.getInt("itemId"), args.getInt("orderType"), (BookTag) args.getSerializable("orderTag"));
            }
            // The three actions lead to three outcomes: paid shows pay_paid and closes; order info
            // received shows pay_ordered and closes; order info failed shows pay_failed and leaves
            // the dialog open so buy can be tapped again.
            boolean ordered = paid || "PAY_BC_GET_ORDER_INFO_SUCCESS".equals(intent.getAction());
            Toast.makeText(VVPApplication.instance, paid ? R.string.pay_paid : ordered ? R.string.pay_ordered : R.string.pay_failed, Toast.LENGTH_SHORT).show();
            if (listener != null) listener.onPayResult(ordered);
            if (ordered) dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so broadcasts arriving after the view is
        // gone are not handled.
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
