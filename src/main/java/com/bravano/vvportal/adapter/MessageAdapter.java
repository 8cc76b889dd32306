/*
 * Lists Announcement messages in a RecyclerView and falls back to a single EmptyPurchaseHolder
 * placeholder row when there are none. setMessages replaces the whole list and records whether
 * anything arrived, which the placeholder receives when bound; markRead updates one message in
 * place.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.model.Announcement;
import com.bravano.vvportal.viewholder.EmptyPurchaseHolder;
import com.bravano.vvportal.viewholder.MessageHolder;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private MessageHolder.MessageActionListener messageListener;
    private EmptyPurchaseHolder.ListHeightProvider noPurchaseListener;

    private ArrayList<Announcement> messages;
    /**
     * True until the first setMessages call, so a placeholder shown before any data arrives is
     * bound with true; an empty or null result sets it to false.
     */
    private boolean hasMessages;

    private final int imageWidth;
    private final int imageHeight;

    public MessageAdapter(Context context, MessageHolder.MessageActionListener messageListener, EmptyPurchaseHolder.ListHeightProvider noPurchaseListener) {
        inflater = LayoutInflater.from(context);
        this.messageListener = messageListener;
        this.noPurchaseListener = noPurchaseListener;
        messages = new ArrayList<>();
        hasMessages = true;

        Resources res = context.getResources();
        imageWidth = res.getDimensionPixelSize(R.dimen.iv_msg_width);
        imageHeight = res.getDimensionPixelSize(R.dimen.iv_msg_height);
    }

    @Override
    public int getItemCount() {
        int size = messages.size();
        // An empty list still yields one row, so the placeholder can be shown.
        return size == 0 ? 1 : size;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, never on the position: 0 is the
        // placeholder and 1 a message row.
        return messages.size() == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 0) {
            View rootView = inflater.inflate(R.layout.holder_no_purchase, parent, false);
            holder = new EmptyPurchaseHolder(rootView, noPurchaseListener);
        } else {
            View rootView = inflater.inflate(R.layout.holder_message, parent, false);
            holder = new MessageHolder(rootView, messageListener, imageWidth, imageHeight);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageHolder) {
            ((MessageHolder) holder).bind(messages.get(position), position);
        } else if (holder instanceof EmptyPurchaseHolder) {
            ((EmptyPurchaseHolder) holder).showEmptyState(1, hasMessages);
        }
    }

    /**
     * A null list is handled like an empty one.
     */
    public void setMessages(ArrayList<Announcement> messages) {
        hasMessages = false;
        this.messages.clear();

        if (messages != null && !messages.isEmpty()) {
            hasMessages = true;
            this.messages.addAll(messages);
        }

        notifyDataSetChanged();
    }

    public void markRead(int position) {
        // State 2 is written into the stored Announcement and only that row is redrawn; position
        // must be a valid index into messages.
        messages.get(position).annState = 2;
        notifyItemChanged(position);
    }
}
