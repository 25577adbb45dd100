/*
 * Connects VideoActivity's three view fields to the views with matching ids in a source, and
 * releases them again. bind looks up each id as a required view and casts it to the field's type.
 * unbind sets the same three fields back to null so the activity stops holding them.
 */
package net.alvavex.try_me;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.google.android.youtube.player.YouTubePlayerView;

/**
 * ViewBinder implementation for {@link VideoActivity}.
 */
public class VideoActivity$$ViewBinder<T extends VideoActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is required, so a missing id fails with the quoted field name in its message
   * instead of leaving the field null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.video_layout, "field 'videoLayout'");
    target.videoLayout = finder.castView(view, R.id.video_layout, "field 'videoLayout'");
    view = finder.findRequiredView(source, R.id.youtube_view, "field 'youTubePlayerView'");
    target.youTubePlayerView = finder.castView(view, R.id.youtube_view, "field 'youTubePlayerView'");
    view = finder.findRequiredView(source, R.id.btn_close_video, "field 'btnCloseVideo'");
    target.btnCloseVideo = finder.castView(view, R.id.btn_close_video, "field 'btnCloseVideo'");
  }

  @Override public void unbind(T target) {
    target.videoLayout = null;
    target.youTubePlayerView = null;
    target.btnCloseVideo = null;
  }
}
