/*
 * Base RecyclerView adapter that turns a list of Channel records into rows, building one
 * view-holder class per row from a numeric view type. getItemViewType maps each position to a
 * type: the channel's owner, owner 14 split by level, or one fixed book-package type for every row
 * inside BookSetActivity. onCreateViewHolder inflates a layout and builds the matching holder,
 * passing in the shared listeners, the LayoutDimens object and the column count, and
 * onBindViewHolder hands that holder the channel and its book index. An empty list still shows one
 * row, an empty-state view. Big-banner holders are tracked while attached so their auto-scroll can
 * be paused, resumed or released together.
 */
package com.bravano.vvportal.adapter.base;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.BookmarkListener;
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.viewholder.ActivityBookViewHolder;
import com.bravano.vvportal.viewholder.BannerCardHolder;
import com.bravano.vvportal.viewholder.BannerCompactHolder;
import com.bravano.vvportal.viewholder.BannerListHolder;
import com.bravano.vvportal.viewholder.BannerMicroViewHolder;
import com.bravano.vvportal.viewholder.BannerNormalSmallViewHolder;
import com.bravano.vvportal.viewholder.BannerNormalViewHolder;
import com.bravano.vvportal.viewholder.BannerSliderHolder;
import com.bravano.vvportal.viewholder.BigBannerHolder;
import com.bravano.vvportal.viewholder.BigBannerSimpleHolder;
import com.bravano.vvportal.viewholder.BookCoverHolder;
import com.bravano.vvportal.viewholder.BookCoverHolderCard;
import com.bravano.vvportal.viewholder.BookGridViewHolder;
import com.bravano.vvportal.viewholder.BookPackageViewHolder;
import com.bravano.vvportal.viewholder.BookSetBigCoverHolder;
import com.bravano.vvportal.viewholder.ChannelBannerHolder;
import com.bravano.vvportal.viewholder.ChannelRecFullHolder;
import com.bravano.vvportal.viewholder.ChannelRecHolder;
import com.bravano.vvportal.viewholder.EmptyViewHolder;
import com.bravano.vvportal.viewholder.FullWidthHolder;
import com.bravano.vvportal.viewholder.JournalHolder;
import com.bravano.vvportal.viewholder.NewsListViewHolder;
import com.bravano.vvportal.viewholder.PartialWidthHolder;

import java.util.ArrayList;

/**
 * 频道类列表适配器基类
 * 视图类型:
 * -1 无数据
 * 1, 12 大图 (holder_banner_big)
 * 2, 3, 16 普通小图 (holder_banner_normal_small)
 * 4 轮播 (holder_banner_slider)
 * 5 大封面 (holder_banner_big_cover)
 * 6 - 9 图文列表 (holder_banner_img_list)
 * 11 微型 (holder_banner_micro)
 * 13 新闻 (holder_banner_news)
 * 14 根据等级分为 1401 (holder_banner_rec_separate) 与 1402 (holder_banner_rec_equal)
 * 15 期刊 (holder_banner_journal)
 * 1001 书包内容, 1002 书包封面 (仅 BookSetActivity)
 */
public abstract class BannerChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the columns constructor argument, passed unchanged to the big-banner, rec,
     * small-banner, micro and journal holders.
     */
    private final int pageSize;
    /**
     * When true, book-set mode never forces the 1001/1002 types, so each row's type comes from its
     * own channel.
     */
    private final boolean isFixedLayout;
    protected boolean isGridMode;
    protected boolean isBookSetMode;
    protected boolean isCompact;
    /**
     * Fixed at construction as isGridMode || isBookSetMode; e.g. grid false and book set true
     * gives true. Later changes to the protected mode flags do not update it.
     */
    private boolean showOptions;

    /**
     * Maps an adapter position to a book index; the caller's table is kept by reference, so edits
     * the caller makes later show up at bind time.
     */
    protected final SparseIntArray indexTable;
    /**
     * Starts empty and is filled by subclasses; its size drives getItemCount and getDataSize.
     */
    protected ArrayList<Channel> channelItems;
    protected final PullRefreshRecyclerView recyclerView;
    /**
     * Big-banner holders currently attached to the window, whose auto-scroll resumeHolders,
     * pauseHolders and releaseHolders act on.
     */
    private final ArrayList<BigBannerHolder> lifecycleHolders;

    protected LayoutDimens imageLoader;
    protected LayoutInflater inflater;
    protected final Activity activity;

    private final ProgressListener channelActionHandler;
    protected final ViewerActionListener itemSelectionHandler;

    private NoteListener bookActionHandler;
    private NoteActionListener channelStateHolder;
    /**
     * pageLoadCallback and bannerDataSource stay null until bindSources runs, and
     * bookPackageListener stays null until setBookPackageListener runs.
     */
    private DownloadListener pageLoadCallback;
    private BookmarkListener bannerDataSource;
    private BookCoverHolder.Callback bookPackageListener;

    public BannerChannelAdapter(boolean isFixedLayout, Activity activity, PullRefreshRecyclerView recyclerView, ProgressListener channelActionHandler, ViewerActionListener itemSelectionHandler,
                                NoteActionListener channelStateHolder, NoteListener bookActionHandler, SparseIntArray indexTable, boolean isGridMode, boolean isBookSetMode, boolean isCompact, int columns) {
        this.isFixedLayout = isFixedLayout;
        this.pageSize = columns;

        this.activity = activity;
        this.recyclerView = recyclerView;
        this.channelActionHandler = channelActionHandler;
        this.itemSelectionHandler = itemSelectionHandler;
        this.channelStateHolder = channelStateHolder;

        this.bookActionHandler = bookActionHandler;
        this.indexTable = indexTable;

        this.isGridMode = isGridMode;
        this.isBookSetMode = isBookSetMode;
        this.isCompact = isCompact;
        this.showOptions = isGridMode || isBookSetMode;

        this.inflater = LayoutInflater.from(activity);
        this.lifecycleHolders = new ArrayList<>();
        this.channelItems = new ArrayList<>();
        // Must come after the mode flags are assigned, because LayoutDimens is built from
        // isGridMode and isBookSetMode.
        initImageLoader();
    }

    /**
     * Types 1 and 12 share the holder_banner_big layout; separate true (type 12) gives
     * BigBannerSimpleHolder, false (type 1) gives BookGridViewHolder.
     */
    private RecyclerView.ViewHolder createBigBannerHolder(ViewGroup parent, boolean separate) {
        View view = inflater.inflate(R.layout.holder_banner_big, parent, false);
        return separate ?
                new BigBannerSimpleHolder(view, activity, imageLoader,
                        channelActionHandler, itemSelectionHandler, pageSize) :
                new BookGridViewHolder(view, activity, imageLoader,
                        channelActionHandler, itemSelectionHandler, pageSize);
    }

    /**
     * Type 1401 passes isSeparate true, giving the rec_separate layout with ChannelRecFullHolder;
     * type 1402 gives rec_equal with ChannelBannerHolder.
     */
    private RecyclerView.ViewHolder createRecHolder(ViewGroup parent, boolean isSeparate) {
        View view;
        if (isSeparate) {
            view = inflater.inflate(R.layout.holder_banner_rec_separate, parent, false);
        } else {
            view = inflater.inflate(R.layout.holder_banner_rec_equal, parent, false);
        }
        return isSeparate ?
                new ChannelRecFullHolder(view, isCompact, imageLoader, itemSelectionHandler, pageSize) :
                new ChannelBannerHolder(view, isCompact, imageLoader, itemSelectionHandler, pageSize);
    }

    /**
     * Types 6 to 9 map onto the two flags: 6 is (false, true) BannerCardHolder, 7 is (false,
     * false) BannerCompactHolder, 8 is (true, true) FullWidthHolder, 9 is (true, false)
     * PartialWidthHolder.
     */
    private RecyclerView.ViewHolder createImageListHolder(ViewGroup parent, boolean isSeparate, boolean isSmall) {
        View view = inflater.inflate(R.layout.holder_banner_img_list, parent, false);
        return isSeparate ?
                isSmall ?
                        new FullWidthHolder(view, activity, isCompact, showOptions, imageLoader,
                                channelActionHandler, itemSelectionHandler) :
                        new PartialWidthHolder(view, activity, isCompact, showOptions, imageLoader,
                                channelActionHandler, itemSelectionHandler) :
                isSmall ?
                        new BannerCardHolder(view, activity, isCompact, showOptions, imageLoader,
                                channelActionHandler, itemSelectionHandler) :
                        new BannerCompactHolder(view, activity, isCompact, showOptions, imageLoader,
                                channelActionHandler, itemSelectionHandler);
    }

    /**
     * The showOptions parameter shadows the field, so the choice follows the caller's argument:
     * type 16 passes true for BookCoverHolderCard, type 2 passes showText true for
     * BannerNormalSmallViewHolder, and type 3 gets ActivityBookViewHolder.
     */
    private RecyclerView.ViewHolder createNormalSmallHolder(ViewGroup parent, boolean showText, boolean showOptions) {
        View view;
        view = inflater.inflate(R.layout.holder_banner_normal_small, parent, false);
        // pageLoadCallback is passed as it stands when the holder is created, so holders built
        // before bindSources receive null for it.
        return showOptions ?
                new BookCoverHolderCard(view, activity, imageLoader,
                        channelActionHandler, itemSelectionHandler, bookActionHandler, pageLoadCallback, pageSize) :
                showText ?
                        new BannerNormalSmallViewHolder(view, activity, imageLoader,
                                channelActionHandler, itemSelectionHandler, bookActionHandler, pageLoadCallback, pageSize) :
                        new ActivityBookViewHolder(view, activity, imageLoader,
                                channelActionHandler, itemSelectionHandler, bookActionHandler, pageLoadCallback, pageSize);
    }

    private void initImageLoader() {
        imageLoader = new LayoutDimens(activity.getResources(), isGridMode, isBookSetMode);
    }

    @Override
    public int getItemCount() {
        final int count = channelItems.size();
        // Returns 1 for an empty list so RecyclerView still shows one row; getItemViewType gives
        // that row type -1, which falls to the empty-state holder.
        return count == 0 ? 1 : count;
    }

    @Override
    public int getItemViewType(int i) {
        int count = channelItems.size();
        if (count == 0) {
            return -1;
        } else {
            int mode;
            // Book-package types apply only when the layout is not fixed, book-set mode is on and
            // the host is a BookSetActivity; then every position gets the same type, 1002 when
            // bookSetType is 0 and 1001 otherwise.
            if (!isFixedLayout && isBookSetMode && activity instanceof BookSetActivity) {
                if (((BookSetActivity) activity).bookSetType == 0) {
                    mode = 1002;
                } else {
                    mode = 1001;
                }
            } else {
                // Reads through getChannelItem, which subclasses may override, while
                // onBindViewHolder reads channelItems directly, so an override changes only the
                // chosen view type.
                Channel channel = getChannelItem(i);
                mode = channel.owner;
                // Owner 14 never reaches onCreateViewHolder as is: a channel whose level passes
                // AppStateChecks.isTypeZeroOrOne becomes 1401, and any other becomes 1402.
                if (mode == 14) {
                    mode = AppStateChecks.isTypeZeroOrOne(channel.level) ?
                            1401 : 1402;
                }
            }
            return mode;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Any type with no case here, such as -1 for the empty list or an owner value not listed,
        // falls to the default empty-state holder.
        switch (viewType) {
            case 1: {
                holder = createBigBannerHolder(parent, false);
                break;
            }
            case 2: {
                holder = createNormalSmallHolder(parent, true, false);
                break;
            }
            case 3: {
                holder = createNormalSmallHolder(parent, false, false);
                break;
            }
            case 4: {
                View view = inflater.inflate(R.layout.holder_banner_slider, parent, false);
                // bannerDataSource and pageLoadCallback are handed over as they stand now, so a
                // slider created before bindSources gets nulls.
                holder = new BannerSliderHolder(view, imageLoader,
                        bannerDataSource, pageLoadCallback);
                break;
            }
            case 5: {
                View view = inflater.inflate(R.layout.holder_banner_big_cover, parent, false);
                // Type 5 is the only holder built here that receives isGridMode directly as well
                // as showOptions.
                holder = new BookSetBigCoverHolder(view, activity, isCompact, isGridMode, showOptions,
                        channelActionHandler, itemSelectionHandler, imageLoader);
                break;
            }
            case 6: {
                holder = createImageListHolder(parent, false, true);
                break;
            }
            case 7: {
                holder = createImageListHolder(parent, false, false);
                break;
            }
            case 8: {
                holder = createImageListHolder(parent, true, true);
                break;
            }
            case 9: {
                holder = createImageListHolder(parent, true, false);
                break;
            }
            case 11: {
                View view = inflater.inflate(R.layout.holder_banner_micro, parent, false);
                holder = new BannerMicroViewHolder(view, activity, imageLoader, channelActionHandler, itemSelectionHandler, pageSize);
                break;
            }
            case 12: {
                holder = createBigBannerHolder(parent, true);
                break;
            }
            case 13: {
                //新闻
                View view = inflater.inflate(R.layout.holder_banner_news, parent, false);
                // News and journal rows both receive channelStateHolder; the news holder gets no
                // activity or column count.
                holder = new NewsListViewHolder(view, imageLoader, channelStateHolder);
                break;
            }
            case 15: {
                View view = inflater.inflate(R.layout.holder_banner_journal, parent, false);
                holder = new JournalHolder(view, pageSize, activity, channelStateHolder, channelActionHandler, itemSelectionHandler, imageLoader);
                break;
            }
            case 16: {
                holder = createNormalSmallHolder(parent, false, true);
                break;
            }
            case 1001: {
                View view = inflater.inflate(R.layout.holder_banner_book_package_content, parent, false);
                holder = new BookPackageViewHolder(view, activity, channelActionHandler, itemSelectionHandler, imageLoader);
                break;
            }
            case 1002: {
                View view = inflater.inflate(R.layout.holder_banner_book_package_cover, parent, false);
                // bookPackageListener is passed at creation, so it must be set through
                // setBookPackageListener before the first cover row is created.
                holder = new BookCoverHolder(view, itemSelectionHandler, imageLoader, bookPackageListener);
                break;
            }
            case 1401: {
                holder = createRecHolder(parent, true);
                break;
            }
            case 1402: {
                holder = createRecHolder(parent, false);
                break;
            }
            default: {
                View view = inflater.inflate(R.layout.holder_channel_none, parent, false);
                holder = new EmptyViewHolder(view);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Checked first so the placeholder row never reads channelItems, which would throw on an
        // empty list.
        if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).bindEmpty();
        } else {
            Channel channel = channelItems.get(position);
            // SparseIntArray.get yields 0 for a position with no entry, so bookIndex is never null
            // and unmapped positions read as index 0.
            Integer bookIndex = indexTable.get(position);
            // The instanceof tests run in order and only the first match binds, so if one holder
            // class extends another the earlier branch wins; reordering them changes which bind
            // method runs.
            if (holder instanceof BookSetBigCoverHolder) {
                ((BookSetBigCoverHolder) holder).bindData(position, channel, bookIndex);

            } else if (holder instanceof BannerNormalViewHolder) {
                ((BannerNormalViewHolder) holder).bindData(position, channel, bookIndex);

            } else if (holder instanceof BigBannerHolder) {
                ((BigBannerHolder) holder).bind(position, channel, bookIndex);

            } else if (holder instanceof BookPackageViewHolder) {
                ((BookPackageViewHolder) holder).bindData(position, channel, bookIndex);

            } else if (holder instanceof BookCoverHolder) {
                ((BookCoverHolder) holder).bindData(channel);

            } else if (holder instanceof BannerListHolder) {
                ((BannerListHolder) holder).bindData(position, channel, bookIndex);

            } else if (holder instanceof BannerSliderHolder) {
                ((BannerSliderHolder) holder).bind(channel);

            } else if (holder instanceof BannerMicroViewHolder) {
                ((BannerMicroViewHolder) holder).bindData(position, channel, bookIndex);

            } else if (holder instanceof ChannelRecHolder) {
                ((ChannelRecHolder) holder).bindData(position, channel);

            } else if (holder instanceof NewsListViewHolder) {
                ((NewsListViewHolder) holder).bindData(position, channel);

            } else if (holder instanceof JournalHolder) {
                ((JournalHolder) holder).bindData(position, channel, bookIndex);
            }
        }
    }

    /**
     * Holders receive these values when they are created, not on each bind, so this must be called
     * before the list creates slider or small-banner rows.
     */
    protected void bindSources(DownloadListener pageLoadCallback, BookmarkListener bannerDataSource) {
        this.pageLoadCallback = pageLoadCallback;
        this.bannerDataSource = bannerDataSource;
    }

    protected void setBookPackageListener(BookCoverHolder.Callback listener) {
        this.bookPackageListener = listener;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Runs each time a big-banner holder enters the window, so auto-scroll restarts whether
        // the holder was just created or recycled.
        super.onViewAttachedToWindow(holder);
        if (holder instanceof BigBannerHolder) {
            BigBannerHolder bigBannerHolder = (BigBannerHolder) holder;
            bigBannerHolder.startAutoScroll();
            // The list is an ArrayList, so the same holder can be added more than once if this
            // runs repeatedly without onViewDetachedFromWindow in between.
            lifecycleHolders.add(bigBannerHolder);
        }
    }

    protected Channel getChannelItem(int position) {
        return channelItems.get(position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // The paired call: it reverses onViewAttachedToWindow by stopping auto-scroll and dropping
        // the holder from the tracked list.
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof BigBannerHolder) {
            BigBannerHolder bigBannerHolder = (BigBannerHolder) holder;
            bigBannerHolder.stopAutoScroll();
            // ArrayList.remove takes out only the first matching entry.
            lifecycleHolders.remove(bigBannerHolder);
        }
    }

    public void resumeHolders() {
        // Only holders currently in the list are affected; each one gets startAutoScroll.
        for (BigBannerHolder holder : lifecycleHolders) {
            if (holder != null) {
                holder.startAutoScroll();
            }
        }
    }

    public void pauseHolders() {
        // Calls stopAutoScroll on every tracked holder.
        for (BigBannerHolder holder : lifecycleHolders) {
            if (holder != null) {
                holder.stopAutoScroll();
            }
        }
    }

    /**
     * After this the list is empty, so later resumeHolders or pauseHolders calls do nothing until
     * onViewAttachedToWindow adds holders again.
     */
    public void releaseHolders() {
        // Calls refreshAdapter on each tracked holder rather than stopAutoScroll, then empties the
        // list.
        for (BigBannerHolder holder : lifecycleHolders) {
            if (holder != null) {
                holder.refreshAdapter();
            }
        }
        lifecycleHolders.clear();
    }

    /**
     * Unlike getItemCount, returns 0 for an empty list, so callers can tell real data from the
     * placeholder row.
     */
    public int getDataSize() {
        return channelItems.size();
    }
}
