/*
 * Shows one folder of a book's menu as a row with a title and an expand or collapse icon, indented
 * for the folder through BookViewUtils. The paddings and the expandable flag are fixed at
 * construction, while the listener can be replaced later with setListener. Clicking the row
 * reports the folder that was bound last to the listener.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.TextViewUtil;
import com.bravano.vvportal.viewer.state.BookCatalog;
import com.bravano.vvportal.viewer.state.ViewerLocation;

public class MenuFolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnFolderClickListener {
        void onFolderClicked(ViewerLocation item);
    }
    
    private OnFolderClickListener   listener;
    private View                    rootView;
    private TextView                titleView;
    private ImageView               iconView;
    private ViewerLocation          folder;  
    
    private final boolean           expandable;
    /**
     * These are the base left padding, the extra padding per level and the right padding, handed
     * unchanged to setPaddingByMode on every bind.
     */
    private final int               leftPadding;
    private final int               levelPadding;
    private final int               rightPadding;

    public MenuFolderViewHolder(View rootView, boolean expandable, OnFolderClickListener listener, int leftPadding, int levelPadding, int rightPadding) {
        super(rootView);
        this.expandable = expandable;
        this.leftPadding = leftPadding;
        this.levelPadding = levelPadding;
        this.rightPadding = rightPadding;
        bindViews(rootView);
        setClickListener();
        setListener(listener);
    }

    private void bindViews(View rootView) {
        this.rootView = rootView;
        titleView = (TextView) rootView.findViewById(R.id.tv_course_menu_folder);
        iconView = (ImageView) rootView.findViewById(R.id.iv_course_menu_folder);
    }

    private void setClickListener() {
        // Only the root view gets this holder as its click listener; no listener is set here on
        // the icon or the title.
        rootView.setOnClickListener(this);
    }

    public void setListener(OnFolderClickListener listener) {
        this.listener = listener;
    }

    public void bind(ViewerLocation folder, final BookItem book, BookCatalog catalog) {
        this.folder = folder;
        TextViewUtil.setTextIfValid(titleView, folder.name);
        BookViewUtils.setPaddingByMode(folder, leftPadding, levelPadding, rightPadding, rootView);
        // The icon follows folder.expanded: an expanded folder shows the collapse image, and any
        // other folder shows the expand image.
        if (folder.expanded) {
            iconView.setImageResource(R.mipmap.btn_course_menu_collaps);
        } else {
            iconView.setImageResource(R.mipmap.btn_course_menu_expand);
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is called only when the clicked view has the id root_course_menu_folder;
        // clicks from a view with any other id do nothing.
        switch (v.getId()) {
            case R.id.root_course_menu_folder: {
                if (listener != null) {
                    listener.onFolderClicked(folder);
                }
                break;
            }
        }
    }
}
