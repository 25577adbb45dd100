/*
 * ButterKnife view binder for AdsActivity. bind looks up four views by id, fails if any one is
 * missing, casts each view and assigns it to the matching package-private field. unbind sets those
 * fields back to null.
 */
package net.alvavex.try_me;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.youtube.player.YouTubePlayerView;

public class AdsActivity$$ViewBinder<T extends AdsActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string names the field in the error that findRequiredView raises when
        // the id is not found.
        view = finder.findRequiredView(source, R.id.youtube_view, "field 'youTubePlayerView'");
        target.youTubePlayerView = finder.castView(view, R.id.youtube_view, "field 'youTubePlayerView'");
        view = finder.findRequiredView(source, R.id.btn_skip_video, "field 'btnSkipVideo'");
        target.btnSkipVideo = finder.castView(view, R.id.btn_skip_video, "field 'btnSkipVideo'");
        view = finder.findRequiredView(source, R.id.textview_timer_countdown, "field 'textViewTimerCountdown'");
        target.textViewTimerCountdown = finder.castView(view, R.id.textview_timer_countdown, "field 'textViewTimerCountdown'");
        view = finder.findRequiredView(source, R.id.textview_timer_skip, "field 'textViewTimerSkip'");
        target.textViewTimerSkip = finder.castView(view, R.id.textview_timer_skip, "field 'textViewTimerSkip'");
    }

    @Override public void unbind(T target) {
        target.youTubePlayerView = null;
        target.btnSkipVideo = null;
        target.textViewTimerCountdown = null;
        target.textViewTimerSkip = null;
    }
}
