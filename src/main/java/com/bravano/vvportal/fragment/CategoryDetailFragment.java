package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.action.PlayListener;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.adapter.CategoryChildAdapter;
import com.bravano.vvportal.bookops.FragmentNavigator;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.CatalogItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.viewholder.CategoryChildViewHolder;

/**
 * A category's page: its sub-categories; one picked opens the list of the channel's books under
 * the sub-category's name.
 */
public class CategoryDetailFragment extends PageFragment implements CategoryChildViewHolder.OnChildClickListener {
    private ViewerActionListener viewerActionListener;
    private PlayListener playListener;

    public static CategoryDetailFragment newInstance(Catalog catalog, long time, Channel channel) {
        CategoryDetailFragment f = new CategoryDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("catalog", catalog);
        args.putLong("time", time);
        args.putSerializable("channel", channel);
        f.setArguments(args);
        return f;
    }

    public void setListeners(ViewerActionListener viewerActionListener, QuitListener quitListener, PlayListener playListener) {
        this.viewerActionListener = viewerActionListener;
        this.quitListener = quitListener;
        this.playListener = playListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_detail, container, false);
        Catalog catalog = (Catalog) getArguments().getSerializable("catalog");
        bindTitle(view, catalog != null ? catalog.name : null);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_category_detail);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (catalog != null && catalog.list != null) {
            list.setAdapter(new CategoryChildAdapter(getActivity(), catalog, this));
        }
        return view;
    }

    @Override
    public void onChildClicked(int position, boolean isRoot, CatalogItem category) {
        Activity activity = getActivity();
        CatalogListener catalogListener = activity instanceof CatalogListener ? (CatalogListener) activity : null;
        FragmentNavigator.showMoreBook(getFragmentManager(), getId(), category.item, category.id, category.url, 2,
                String.valueOf(System.currentTimeMillis()), getId(), catalogListener, playListener, quitListener,
                (Channel) getArguments().getSerializable("channel"));
    }
}
