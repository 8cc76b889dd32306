/*
 * Data holder for one search hit: page, range, rank, highlights as integer pairs, and full text as
 * styled text.
 */
package com.bravano.vvportal.search.model;

import android.text.SpannableStringBuilder;
import android.util.Pair;

import java.util.ArrayList;

public class SearchResult {
    // 所在页码
    public int pageNo;

    // 范围
    public int range;

    // 排名
    public int rank;

    // 关键字Highlight
    public ArrayList<Pair<Integer, Integer>> highlights = new ArrayList<>();

    // 全文
    public SpannableStringBuilder content;
}
