/*
 * Callback that receives the details of a resource download: type, title, volume, path, widget
 * type, period and channel.
 */
package com.bravano.vvportal.action;

import com.bravano.vvportal.model.Channel;

public interface DownloadListener {

    void onDownload(int resType, String resTitle, int volume, String resPath, int widgetType, String resPeriod, Channel channel);

}
