package storage;

import android.content.Context;
import android.media.AudioManager;

/**
 * State shared by the app's screens for the whole process, created once by the application.
 * It gives the audible feedback of the board: the sound effect (an AudioManager FX_ code) as a
 * moved piece lands and as the shown move changes. The system plays it only while its sound
 * effects are on.
 */
public class SharedHolder {

    /**
     * Both events go the same way; only the effect code the caller passes picks the sound.
     */
    public void notifyAnimation(Context context, int effect) {
        playSoundEffect(context, effect);
    }

    public void notifyMoveChange(Context context, int effect) {
        playSoundEffect(context, effect);
    }

    /**
     * getSystemService can return null; then no sound is played and nothing fails.
     */
    private void playSoundEffect(Context context, int effect) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.playSoundEffect(effect);
        }
    }
}
