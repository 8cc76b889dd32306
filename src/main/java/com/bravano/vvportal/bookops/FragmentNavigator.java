/*
 * Builds and commits the fragment transactions that show the app's screens and dialogs. Each show
 * method takes a transaction from one of the animation helpers at the bottom, adds it to the back
 * stack, adds the fragment under a tag and commits. Screens that can stack several times get a tag
 * made of a fixed prefix plus the current milliseconds, and the same number is passed to the
 * fragment. Screens and dialogs meant to appear once are first looked up by tag and added only
 * when absent. Listeners are set on each fragment by method, and refreshFragments sets them again
 * on the fragments found by a list of those tags.
 */
package com.bravano.vvportal.bookops;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.BookmarkListener;
import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.PlayListener;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.fragment.ActivateDialogFragment;
import com.bravano.vvportal.fragment.AdDialogFragment;
import com.bravano.vvportal.fragment.BookDetailFragment;
import com.bravano.vvportal.fragment.CategoryDetailFragment;
import com.bravano.vvportal.fragment.ChoiceDialogFragment;
import com.bravano.vvportal.fragment.ConfirmDialogFragment;
import com.bravano.vvportal.fragment.InfoDialogFragment;
import com.bravano.vvportal.fragment.IndependentMessageFragment;
import com.bravano.vvportal.fragment.dialog.MessageDialogFragment;
import com.bravano.vvportal.fragment.MoreBookFragment;
import com.bravano.vvportal.fragment.SearchFragment;
import com.bravano.vvportal.fragment.SecondaryChannelFragment;
import com.bravano.vvportal.fragment.SeriesDetailFragment;
import com.bravano.vvportal.fragment.SimpleDialogFragment;
import com.bravano.vvportal.fragment.WebUrlDetailFragment;
import com.bravano.vvportal.fragment.dialog.OptionDialogFragment;
import com.bravano.vvportal.fragment.dialog.SingleChoiceDialogFragment;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.statistic.StatisticsLogger;

import java.util.ArrayList;

/**
 * 显示和导航fragment的类
 */
public class FragmentNavigator {

    /**
     * 显示SecondaryChannelFragment
     */
    public static String showSecondaryChannel(FragmentManager fm, int typeCode, int currentCid, int currentSid, int containerViewId, QuitListener quitListener, ViewerActionListener viewerActionListener, DownloadListener downloadListener, BookmarkListener bookmarkListener, NoteActionListener noteActionListener, SecondaryChannelFragment.ChannelListener channelListener, NoteListener noteListener, boolean isFromW, int typePage3) {
        // The same time value forms the tag suffix and is passed to newInstance, so the fragment
        // and its tag share the number; e.g. time 123456 gives tag "FRAG_SECONDARY_CHANNEL123456".
        long time = System.currentTimeMillis();
        String tag = "FRAG_SECONDARY_CHANNEL" + time;

        FragmentTransaction trans;

        // isFromW only picks the animation: false fades, true slides in from the right. The rest
        // of the transaction is the same either way.
        if (!isFromW) {
            trans = fadeTransaction(fm);
        } else {
            trans = slideRightTransaction(fm);
        }

        SecondaryChannelFragment secondaryChannelFragment = SecondaryChannelFragment.newInstance(time, typeCode, currentCid, currentSid, typePage3);

        // The listeners are set by method after newInstance. refreshFragments repeats this same
        // seven-listener call for a SecondaryChannelFragment it finds by tag.
        secondaryChannelFragment.setListeners(quitListener, viewerActionListener, downloadListener, bookmarkListener, channelListener, noteActionListener, noteListener);

        // The unnamed back-stack entry lets Back undo this add and reveal what lies beneath. The
        // fragment is added over the container's current content rather than replacing it.
        trans.addToBackStack(null);
        trans.add(containerViewId, secondaryChannelFragment, tag);
        trans.commit();

        // Callers keep this tag to find the fragment later, e.g. in the list passed to
        // refreshFragments.
        return tag;
    }

    /**
     * 显示BookDetailFragment
     *
     * @param bookId
     * @param bookshelfId
     * @param bookName
     * @param bookCoverURL
     */
    public static String showBookDetail(FragmentManager fm, int bookId, int bookshelfId, String bookName,
                                        String bookCoverURL, int containerViewId, PlayListener playListener, CatalogListener catalogListener, DownloadListener downloadListener, QuitListener quitListener) {
        long time = System.currentTimeMillis();
        String tag = "FRAG_BOOK_DETAIL" + time;
        // Book details always fade in, whatever screen opened them.
        FragmentTransaction trans = fadeTransaction(fm);

        BookDetailFragment bookDetailFragment = BookDetailFragment.newInstance(bookId, bookshelfId, bookName, bookCoverURL, time);
        bookDetailFragment.setListeners(playListener, catalogListener, downloadListener, quitListener);

        trans.addToBackStack(null);
        trans.add(containerViewId, bookDetailFragment, tag);
        // The detail view is recorded right after commit. The last argument is 1 here, while
        // showSeriesDetail passes 2.
        trans.commit();

        // 图书统计信息
        StatisticsLogger.recordDetailView(bookId, VVPApplication.instance.user.appId, 1);

        return tag;
    }

    /**
     * 显示CategoryDetailFragment
     */
    public static String showCategoryDetail(FragmentManager fm, int containerViewId, Catalog catalog, QuitListener quitListener, ViewerActionListener viewerActionListener, PlayListener playListener, Channel channel) {
        long time = System.currentTimeMillis();
        String tag = "FRAG_CATEGORY_DETAIL" + time;
        // The fragment is built before the transaction is begun, unlike the other show methods.
        // Nothing in between depends on that order.
        CategoryDetailFragment categoryDetailFragment = CategoryDetailFragment.newInstance(catalog, time, channel);
        FragmentTransaction trans = fadeTransaction(fm);
        categoryDetailFragment.setListeners(viewerActionListener, quitListener, playListener);
        trans.addToBackStack(null);
        trans.add(containerViewId, categoryDetailFragment, tag);
        trans.commit();

        return tag;
    }

    /**
     * 显示IndependentMessageFragment
     */
    public static String showIndependentMessage(FragmentManager fm, int containerViewId, QuitListener quitListener) {
        // The tag here is fixed, with no time suffix. If a fragment with this tag is already in
        // the manager, nothing is added and the existing one keeps its old listener. The tag is
        // returned in either case.
        IndependentMessageFragment independentMessageFragment = (IndependentMessageFragment) fm.findFragmentByTag("FRAG_INDEPENDENT_MESSAGE");
        if (independentMessageFragment == null) {
            // The same fragment type is also shown by showIndependentMessageDialog, which passes
            // false as the first argument and uses the caller's tag. The two can therefore exist
            // at the same time.
            independentMessageFragment = IndependentMessageFragment.newInstance(true, false);
            independentMessageFragment.setQuitListener(quitListener);
            FragmentTransaction trans = fadeTransaction(fm);
            trans.addToBackStack(null);
            trans.add(containerViewId, independentMessageFragment, "FRAG_INDEPENDENT_MESSAGE");
            trans.commit();
        }
        return "FRAG_INDEPENDENT_MESSAGE";
    }

    /**
     * 显示WebUrlDetailFragment
     */
    public static String showWebUrlDetail(FragmentManager fm, int containerViewId, QuitListener quitListener, NoteActionListener noteActionListener, Channel channel, Series series) {
        // Lookup comes first here too, so an existing fragment keeps its old channel and series.
        // The new arguments are used only when a fragment is created.
        WebUrlDetailFragment webUrlDetailFragment = (WebUrlDetailFragment) fm.findFragmentByTag("FRAG_WEB_URL_DETAIL");
        if (webUrlDetailFragment == null) {
            webUrlDetailFragment = WebUrlDetailFragment.newInstance(channel, series);
            webUrlDetailFragment.setListeners(quitListener, noteActionListener);
            FragmentTransaction trans = fadeTransaction(fm);
            trans.addToBackStack(null);
            trans.add(containerViewId, webUrlDetailFragment, "FRAG_WEB_URL_DETAIL");
            trans.commit();
        }
        return "FRAG_WEB_URL_DETAIL";
    }

    /**
     * 显示MoreBookFragment
     *
     * @param time
     * @param channelId
     * @param channelCoverURL
     * @param channelType
     */
    public static String showMoreBook(FragmentManager fm, int containerViewId, String channelTitle, int channelId, String channelCoverURL, int channelType, String time, int rightHolderViewId, CatalogListener catalogListener, PlayListener playListener, QuitListener quitListener, Channel channel) {
        long fragmentTime = System.currentTimeMillis();
        String tag = "FRAG_MORE_BOOK" + fragmentTime;

        // A fade, back-stack entry and add, as in the other screen methods.
        FragmentTransaction trans = fadeTransaction(fm);

        // containerViewId is handed to the fragment, while the transaction places it in
        // rightHolderViewId. The time string parameter and the millisecond fragmentTime are
        // separate values, and both are passed on.
        MoreBookFragment moreBookFragment = MoreBookFragment.newInstance(containerViewId, channelTitle, channelId, channelCoverURL, channelType, time, fragmentTime, channel);
        moreBookFragment.setListeners(playListener, catalogListener, quitListener);
        trans.addToBackStack(null);
        trans.add(rightHolderViewId, moreBookFragment, tag);
        trans.commit();

        return tag;
    }

    /**
     * 显示SeriesDetailFragment
     *
     * @param seriesName
     * @param seriesId
     * @param seriesCoverURL
     * @param tag
     * @param channelType
     */
    public static String showSeriesDetail(FragmentManager fm, int seriesId, String seriesName, int containerViewId, String seriesCoverURL, String tag, int channelType, CatalogListener catalogListener, PlayListener playListener, QuitListener quitListener) {
        long fragmentTime = System.currentTimeMillis();
        String fragTag = "FRAG_SERIES_DETAIL" + fragmentTime;

        FragmentTransaction trans = fadeTransaction(fm);

        // The caller's tag and containerViewId go into the fragment. fragmentTime is both the tag
        // suffix and a creation argument.
        SeriesDetailFragment seriesDetailFragment = SeriesDetailFragment.newInstance(seriesId, seriesName, containerViewId, seriesCoverURL, tag, fragmentTime);
        seriesDetailFragment.setListeners(catalogListener, playListener, quitListener);
        trans.addToBackStack(null);
        trans.add(channelType, seriesDetailFragment, fragTag);
        trans.commit();

        // 丛书统计信息
        StatisticsLogger.recordDetailView(seriesId, VVPApplication.instance.user.appId, 2);

        return fragTag;
    }

    /**
     * 显示SearchFragment
     *
     * @param containerViewId
     * @param catalogListener
     */
    public static String showSearch(FragmentManager fm, String tag, int containerViewId, CatalogListener catalogListener, int searchType) {
        long time = System.currentTimeMillis();
        String fragmentTag = "FRAG_SEARCH" + time;

        // tag is the caller's tag, passed through to the fragment. fragmentTag is the fragment's
        // own tag, which is also handed in and returned.
        SearchFragment searchFragment = SearchFragment.newInstance(tag, time, fragmentTag, searchType);

        FragmentTransaction trans = fadeTransaction(fm);
        searchFragment.setCatalogListener(catalogListener);

        trans.addToBackStack(null);
        trans.add(containerViewId, searchFragment, fragmentTag);
        trans.commit();

        return fragmentTag;
    }

    /**
     * 回退所有帧栈
     *
     * @param fm
     */
    public static void popAllBackStack(FragmentManager fm) {
        // The count is read once. Each popBackStackImmediate removes one entry synchronously, so
        // e.g. 3 entries are cleared by 3 calls.
        int count = fm.getBackStackEntryCount();
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                fm.popBackStackImmediate();
            }
        }
    }

    /**
     * Shared by the inline dialog methods. It fades, records a back-stack entry, adds into
     * containerId and commits, the same steps the screen methods write out themselves.
     */
    private static void addFragment(FragmentManager fm, Fragment fragment, String tag, int containerId) {
        FragmentTransaction transaction = fadeTransaction(fm);
        transaction.addToBackStack(null);
        transaction.add(containerId, fragment, tag);
        transaction.commit();
    }

    public static void showAdDialog(FragmentManager fm, String tag, AdDialogFragment.AdListener listener, QuitListener quitListener, int containerId) {
        // Lookup is by the caller's tag. A second call with the same tag while the dialog is
        // present adds nothing and does not replace its listeners.
        AdDialogFragment adDialogFragment = (AdDialogFragment) fm.findFragmentByTag(tag);
        if (adDialogFragment == null) {
            adDialogFragment = AdDialogFragment.newInstance();
            adDialogFragment.setAdListener(listener);
            adDialogFragment.setQuitListener(quitListener);
            addFragment(fm, adDialogFragment, tag, containerId);
        }
    }

    public static void showSingleChoiceDialog(FragmentManager fm, String tag, SingleChoiceDialogFragment.ChoiceListener listener, int containerId) {
        // The cast requires that any fragment under this tag is a SingleChoiceDialogFragment. The
        // same holds for the other casting lookups in this class.
        SingleChoiceDialogFragment dialog = (SingleChoiceDialogFragment) fm.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = SingleChoiceDialogFragment.newInstance();
            dialog.setChoiceListener(listener);
            addFragment(fm, dialog, tag, containerId);
        }
    }

    public static void showOptionDialog(FragmentManager fm, String tag, OptionDialogFragment.OptionListener optionListener, int containerId) {
        // Looked up as a plain Fragment, so any fragment already under this tag blocks the dialog,
        // whatever its type.
        Fragment f = fm.findFragmentByTag(tag);
        if (f == null) {
            OptionDialogFragment dialog = OptionDialogFragment.newInstance();
            dialog.setOptionListener(optionListener);
            // This dialog goes through showDialogFragment rather than addFragment, so how it
            // appears depends on whether the device is a pad.
            showDialogFragment(fm, dialog, tag, containerId);
        }
    }

    public static void showConfirmDialog(FragmentManager fm, String tag, ConfirmDialogFragment.ConfirmListener confirmListener, QuitListener quitListener, int containerId) {
        ConfirmDialogFragment dialog = (ConfirmDialogFragment) fm.findFragmentByTag(tag);
        if (dialog == null) {
            // Both listeners are set before addFragment commits, so the dialog has them from its
            // first appearance.
            dialog = ConfirmDialogFragment.newInstance();
            dialog.setConfirmListener(confirmListener);
            dialog.setQuitListener(quitListener);

            addFragment(fm, dialog, tag, containerId);
        }
    }

    public static void showSimpleDialog(FragmentManager fm, String tag, QuitListener quitListener, int containerId) {
        SimpleDialogFragment dialog = (SimpleDialogFragment) fm.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = SimpleDialogFragment.newInstance();
            dialog.setQuitListener(quitListener);

            addFragment(fm, dialog, tag, containerId);
        }
    }

    public static void showChoiceDialog(FragmentManager fm, String tag, boolean isDigestLimit, QuitListener quitListener, int containerId) {
        ChoiceDialogFragment dialog = (ChoiceDialogFragment) fm.findFragmentByTag(tag);
        if (dialog == null) {
            // isDigestLimit is the only creation argument; the rest matches the other inline
            // dialogs.
            dialog = ChoiceDialogFragment.newInstance(isDigestLimit);
            dialog.setQuitListener(quitListener);

            addFragment(fm, dialog, tag, containerId);
        }
    }

    /**
     * 刷新Fragment的监听
     */
    public static void refreshFragments(FragmentManager fm, ArrayList<String> fragmentList, PlayListener playListener, DownloadListener downloadListener, CatalogListener catalogListener, QuitListener quitListener, ViewerActionListener viewerActionListener, BookmarkListener bookmarkListener, NoteActionListener noteActionListener, SecondaryChannelFragment.ChannelListener channelListener, NoteListener noteListener) {

        // The size is read once, so fragmentList must be non-null and must not change during the
        // loop.
        int size = fragmentList.size();
        for (int i = 0; i < size; i++) {
            String fragTag = fragmentList.get(i);
            // Null or empty tags are skipped, and so are tags whose fragment the manager no longer
            // holds.
            if (!TextUtils.isEmpty(fragTag)) {
                Fragment frag = fm.findFragmentByTag(fragTag);

                // Only the first matching instanceof branch runs. Fragments of types not listed,
                // such as the inline dialogs other than ActivateDialogFragment, keep the listeners
                // they have.
                if (frag != null) {
                    // 更多图书
                    if (frag instanceof MoreBookFragment) {
                        ((MoreBookFragment) frag).setListeners(playListener, catalogListener, quitListener);
                    }
                    // 丛书详情
                    else if (frag instanceof SeriesDetailFragment) {
                        ((SeriesDetailFragment) frag).setListeners(catalogListener, playListener, quitListener);
                    }
                    // 图书详情
                    else if (frag instanceof BookDetailFragment) {
                        ((BookDetailFragment) frag).setListeners(playListener, catalogListener, downloadListener, quitListener);
                    }
                    // 搜索
                    else if (frag instanceof SearchFragment) {
                        ((SearchFragment) frag).setCatalogListener(catalogListener);
                    }
                    // 单独消息
                    else if (frag instanceof IndependentMessageFragment) {
                        ((IndependentMessageFragment) frag).setQuitListener(quitListener);
                    }
                    // category详情
                    else if (frag instanceof CategoryDetailFragment) {
                        ((CategoryDetailFragment) frag).setListeners(viewerActionListener, quitListener, playListener);
                    }
                    // 次级页面
                    else if (frag instanceof SecondaryChannelFragment) {
                        ((SecondaryChannelFragment) frag).setListeners(quitListener, viewerActionListener, downloadListener, bookmarkListener, channelListener, noteActionListener, noteListener);
                    }
                    // 激活页面
                    else if (frag instanceof ActivateDialogFragment) {
                        ((ActivateDialogFragment) frag).setQuitListener(quitListener);
                    } else if (frag instanceof WebUrlDetailFragment) {
                        ((WebUrlDetailFragment) frag).setListeners(quitListener, noteActionListener);
                    }
                }
            }
        }
    }

    public static boolean hasNoChildBackStack(Fragment fragment) {
        // True when no nested transaction with addToBackStack is pending in the fragment's own
        // child manager; e.g. after one child add with a back-stack entry it returns false.
        return fragment.getChildFragmentManager().getBackStackEntryCount() == 0;
    }

    // ============================== 普通动画 ==============================
    public static FragmentTransaction fadeTransaction(FragmentManager fm) {
        // The arguments are enter, exit, popEnter and popExit, so the same alpha pair plays on
        // push and on Back. They must be set before add, since custom animations apply only to
        // operations added after them; every caller adds after this returns.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.animator.alpha_in, R.animator.alpha_out, R.animator.alpha_in, R.animator.alpha_out);
        return transaction;
    }

    // ============================= 右侧滑动动画  用于secondaryChannel========
    public static FragmentTransaction slideRightTransaction(FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();
        // Used by showSecondaryChannel when isFromW is true; the right-slide pair is reused for
        // the pop.
        transaction.setCustomAnimations(R.animator.slide_right_in, R.animator.slide_right_out, R.animator.slide_right_in, R.animator.slide_right_out);
        return transaction;
    }

    // ============================= 底部滑动动画  =====================
    public static FragmentTransaction slideBottomTransaction(FragmentManager fm) {
        // Same pattern with the bottom-slide animators for all four slots.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_bot_in, R.animator.slide_bot_out, R.animator.slide_bot_in, R.animator.slide_bot_out);
        return transaction;
    }

    /**
     * 显示ActivateDialogFragment
     */
    public static String showIndependentActivate(FragmentManager fm, int containerViewId, QuitListener quitListener) {
        // Fixed tag with lookup first, like showIndependentMessage; the tag is returned even when
        // nothing new is added.
        ActivateDialogFragment activateDialogFragment = (ActivateDialogFragment) fm.findFragmentByTag("FRAG_INDEPENDENT_ACTIVATE");
        if (activateDialogFragment == null) {
            // true here, while showActivateDialog passes false and uses the caller's tag.
            activateDialogFragment = ActivateDialogFragment.newInstance(true);
            activateDialogFragment.setQuitListener(quitListener);
            FragmentTransaction trans = fadeTransaction(fm);
            trans.addToBackStack(null);
            trans.add(containerViewId, activateDialogFragment, "FRAG_INDEPENDENT_ACTIVATE");
            trans.commit();
        }
        return "FRAG_INDEPENDENT_ACTIVATE";
    }

    private static void showDialogFragment(FragmentManager fm, Fragment dialog, String tag, int containerId) {
        FragmentTransaction transaction = fadeTransaction(fm);
        transaction.addToBackStack(null);

        // On a phone the dialog is added into containerId and committed here, like addFragment. On
        // a pad the transaction is handed to the dialog's show with the tag and is not committed
        // here. That branch needs dialog to be a BaseDialogFragment, or the cast throws.
        boolean isPhone = !DisplayUtil.isPad();
        if (isPhone) {
            transaction.add(containerId, dialog, tag).commit();
        } else {
            ((BaseDialogFragment) dialog).show(transaction, tag);
        }
    }

    public static void showMessageDialog(FragmentManager fm, String tag, QuitListener quitListener, int containerId) {
        MessageDialogFragment dialog = (MessageDialogFragment) fm.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = MessageDialogFragment.newInstance();
            dialog.setQuitListener(quitListener);
            addFragment(fm, dialog, tag, containerId);
        }
    }

    public static void showIndependentMessageDialog(FragmentManager fm, String tag, boolean isNeedSplash, QuitListener quitListener, int containerId) {
        // The caller supplies the tag here, unlike the fixed tag in showIndependentMessage.
        IndependentMessageFragment independentMessageFragment = (IndependentMessageFragment) fm.findFragmentByTag(tag);
        if (independentMessageFragment == null) {
            independentMessageFragment = IndependentMessageFragment.newInstance(false, isNeedSplash);
            independentMessageFragment.setQuitListener(quitListener);
            addFragment(fm, independentMessageFragment, tag, containerId);
        }
    }

    public static void showInfoDialog(FragmentManager fm, String tag, QuitListener quitListener, int containerId) {
        InfoDialogFragment dialog = (InfoDialogFragment) fm.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = InfoDialogFragment.newInstance();
            dialog.setQuitListener(quitListener);
            addFragment(fm, dialog, tag, containerId);
        }
    }

    public static void showActivateDialog(FragmentManager fm, String tag, QuitListener quitListener, int containerId) {
        ActivateDialogFragment activateDialogFragment = (ActivateDialogFragment) fm.findFragmentByTag(tag);
        if (activateDialogFragment == null) {
            activateDialogFragment = ActivateDialogFragment.newInstance(false);
            activateDialogFragment.setQuitListener(quitListener);
            addFragment(fm, activateDialogFragment, tag, containerId);
        }
    }
}
