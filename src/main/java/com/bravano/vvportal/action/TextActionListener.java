/*
 * Callback that receives selected text content to copy, share or search.
 */
package com.bravano.vvportal.action;

public interface TextActionListener {

    void onCopy(String content);

    void onShare(String content);

    void onSearch(String content);

}
