package com.aliyun.vodplayer.core;

import com.aliyun.clientinforeport.AlivcEventPublicParam;
import com.aliyun.vodplayer.core.request.playinfo.model.MediaTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Aliyun player's stream chooser (com.aliyun.vodplayer.core.MediaDataSource): the
 * streams of one video, and the quality last chosen among them.
 */
public class MediaDataSource {

    // A stream is normal (plain or standard HLS) or carries the VOD's private encryption.
    public enum EncryptionMode {
        EncryptionNormal, EncryptionPrivate
    }

    private final String vid;
    private final List<MediaTrack> tracks;
    private final String playInfoList;
    private String currentQuality;

    public MediaDataSource(String vid, List<MediaTrack> tracks, String playInfoList) {
        this.vid = vid;
        this.tracks = tracks;
        this.playInfoList = playInfoList;
    }

    public String getVid() {
        return vid;
    }

    // The play info the streams came from, as text.
    public String getPlayInfoList() {
        return playInfoList;
    }

    public String getCurrentQuality() {
        return currentQuality;
    }

    // All streams for a null mode, else those of the mode.
    public List<MediaTrack> getTrackList(EncryptionMode mode) {
        List<MediaTrack> list = new ArrayList<>();
        for (MediaTrack track : tracks) {
            EncryptionMode trackMode = track.isEncrypted() ? EncryptionMode.EncryptionPrivate : EncryptionMode.EncryptionNormal;
            if (mode == null || mode == trackMode) list.add(track);
        }
        return list;
    }

    /**
     * The stream of the quality (the first stream when none has it), an HLS one first when hls is
     * set; its quality becomes the current one. Null when there is no stream.
     */
    public MediaTrack selectTrack(String quality, boolean hls) {
        List<MediaTrack> candidates = new ArrayList<>();
        for (MediaTrack track : tracks) {
            if (track.getQuality().equals(quality)) candidates.add(track);
        }
        if (candidates.isEmpty() && !tracks.isEmpty()) {
            String first = tracks.get(0).getQuality();
            for (MediaTrack track : tracks) {
                if (track.getQuality().equals(first)) candidates.add(track);
            }
        }
        if (candidates.isEmpty()) return null;
        MediaTrack chosen = candidates.get(0);
        for (MediaTrack track : candidates) {
            if ("m3u8".equalsIgnoreCase(track.getFormat()) == hls) {
                chosen = track;
                break;
            }
        }
        currentQuality = chosen.getQuality();
        return chosen;
    }

    // The bitrate of the stream of that quality, 0 when there is none.
    public double getBitRate(String quality, boolean hls) {
        for (MediaTrack track : tracks) {
            if (track.getQuality().equals(quality) && "m3u8".equalsIgnoreCase(track.getFormat()) == hls) {
                return track.getBitrate();
            }
        }
        return 0;
    }

    public static String getQuality(MediaTrack track) {
        return track.getQuality();
    }

    public static AlivcEventPublicParam.Definition toDefinition(String quality) {
        for (AlivcEventPublicParam.Definition definition : AlivcEventPublicParam.Definition.values()) {
            if (definition.name().equals(quality)) return definition;
        }
        return AlivcEventPublicParam.Definition.custom;
    }
}
