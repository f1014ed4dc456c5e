/*
 * Completion listener for a MediaPlayer that does nothing when playback ends.
 */
package app.news;

import android.media.MediaPlayer;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }
}
