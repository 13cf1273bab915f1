/*
 * Stand-in for androidx.media3:media3-exoplayer-rtsp's RtspMediaSource, which no registry reached
 * here serves. Only the members MainActivity calls: a plain MediaSource that the real ExoPlayer
 * accepts. It opens no RTSP session, so the player stays buffering and renders no frames.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.upstream.Allocator;

public final class RtspMediaSource extends BaseMediaSource {

    public static final class Factory {
        private boolean forceUseRtpTcp;

        public Factory setForceUseRtpTcp(boolean forceUseRtpTcp) {
            this.forceUseRtpTcp = forceUseRtpTcp;
            return this;
        }

        public RtspMediaSource createMediaSource(MediaItem mediaItem) {
            return new RtspMediaSource(mediaItem, forceUseRtpTcp);
        }
    }

    private final MediaItem mediaItem;
    /** The transport a real session would use: RTP interleaved on the RTSP TCP connection. */
    final boolean forceUseRtpTcp;

    private RtspMediaSource(MediaItem mediaItem, boolean forceUseRtpTcp) {
        this.mediaItem = mediaItem;
        this.forceUseRtpTcp = forceUseRtpTcp;
    }

    @Override public MediaItem getMediaItem() { return mediaItem; }

    // No session, so no timeline is published and ExoPlayer never asks for a period.
    @Override protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {}

    @Override protected void releaseSourceInternal() {}

    @Override public void maybeThrowSourceInfoRefreshError() {}

    /**
     * The library returns a period that reads the RTSP stream; this stub throws instead.
     */
    @Override public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        throw new UnsupportedOperationException("no RTSP session in this stand-in");
    }

    @Override public void releasePeriod(MediaPeriod mediaPeriod) {}
}
