package com.melnovan.jvc.Controler;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import com.melnovan.jvc.R;

public class SpinController {

    private static final float CLICK_ADD = 2.0f;
    private static final float CLICK_MULT = 1.15f;
    private static final float MAX_SPEED = 80.0f;
    private static final float RESET_THRESHOLD = 0.4f;
    private static final int FRAME_DELAY_MS = 16;

    private final View spinView;
    private final Button spinButton;

    private float rotationAngle = 0f;
    private float rotationVelocity = 0f;
    private final Handler handler = new Handler();
    private Runnable spinRunnable;
    private ObjectAnimator resetAnimator;

    private static float deceleration = 0.995f;
    private static final float MIN_DECELERATION = 0.96f;
    private static final float DECELERATION_DROP = 0.0002f; // the longer a spin runs, the harder it slows

    private SoundPool soundPool;
    private int soundStartSpin, soundSpinning;
    private int spinningStreamId = 0;
    private boolean isLoopingSoundPlaying = false;

    public SpinController(Button btnSpin, View spinImage) {
        this.spinView = spinImage;
        this.spinButton = btnSpin;
        initSoundPool();
        init();
    }

    /**
     * Initializes SoundPool and loads spin sound effects from raw resources.
     * Sets usage to GAME and content type to SONIFICATION.
     */
    private void initSoundPool() {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(attrs)
                .build();

        Context ctx = spinButton.getContext();
        soundStartSpin = soundPool.load(ctx, R.raw.start_spin, 1);
        soundSpinning  = soundPool.load(ctx, R.raw.spinning, 1);
    }

    /**
     * Sets up click listener on the spin button.
     * Every click adds to velocity and (re)starts the spin animation;
     * the looping spinning sound is started if it is not already playing.
     * Volume modulation is handled inside the spin runnable.
     */
    private void init() {
        spinButton.setOnClickListener(v -> {
            // Add speed on button press
            rotationVelocity += CLICK_ADD;
            // From rest one click gives (0 + 2) * 1.15 = 2.3 degrees per frame; repeated clicks
            // compound until the 80 cap.
            rotationVelocity *= CLICK_MULT;
            if (rotationVelocity > MAX_SPEED) rotationVelocity = MAX_SPEED;

            // Each click restores the gentlest deceleration, so a re-spun wheel coasts long again.
            deceleration = 0.995f;

            // A loop that onPause paused plays on.
            soundPool.autoResume();

            // The looped stream (loop -1) is started once and only stopped after the snap-back
            // ends.
            if (!isLoopingSoundPlaying) {
                spinningStreamId = soundPool.play(soundSpinning, 1.0f, 1.0f, 1, -1, 1.0f);
                isLoopingSoundPlaying = true;
                Log.d("SPIN_DEBUG", "Loop start, streamId=" + spinningStreamId);
            }

            startSpin();
        });
    }

    private void startSpin() {
        // Only one frame loop may run; two loops would each advance the angle every frame.
        if (spinRunnable != null) {
            handler.removeCallbacks(spinRunnable);
        }
        // A new spin ends a running ease-back, whose end would stop the loop sound mid-spin.
        if (resetAnimator != null) {
            resetAnimator.removeAllListeners();
            resetAnimator.cancel();
        }

        spinRunnable = new Runnable() {
            @Override
            public void run() {
                // Smooth rotation
                rotationAngle += rotationVelocity;
                spinView.setRotation(rotationAngle % 360f); // keep rotation normalized

                // Smooth S-curve volume based on velocity
                if (isLoopingSoundPlaying) {
                    // For example, ratio 0.5 gives pRatio ≈ 0.354 and volume ≈ 0.29, so slow spins
                    // are much quieter.
                    float ratio = rotationVelocity / MAX_SPEED;

                    // Power curve
                    float pRatio = (float) Math.pow(ratio, 1.5);

                    // Smooth step S-curve
                    float volume = pRatio * pRatio * (3f - 2f * pRatio);

                    // Clamp
                    volume = Math.max(0f, Math.min(1f, volume));

                    soundPool.setVolume(spinningStreamId, volume, volume);

                    Log.d("SPIN_DEBUG", "velocity=" + rotationVelocity + " ratio=" + ratio + " volume=" + volume);
                }

                // Decelerate
                rotationVelocity *= deceleration;

                // Decelerate harder the longer the spin runs
                if (deceleration > MIN_DECELERATION) {
                    // Falls 0.0002 per frame: from 0.995 to 0.96 takes about 175 frames, roughly
                    // 2.8 s at 16 ms.
                    deceleration -= DECELERATION_DROP;
                }

                // Stop condition
                if (Math.abs(rotationVelocity) < RESET_THRESHOLD) {
                    rotationVelocity = 0f;
                    smoothResetRotation();
                } else {
                    // About 60 frames per second.
                    handler.postDelayed(this, FRAME_DELAY_MS);
                }
            }
        };
        handler.post(spinRunnable);
    }

    private void smoothResetRotation() {
        // Java's % keeps the sign of the dividend, so a negative rotation is shifted into 0..360
        // (-90 becomes 270).
        float rot = spinView.getRotation() % 360f;
        if (rot < 0) rot += 360f;

        // Snap to the nearer full turn: 90° eases back to 0, 200° eases forward to 360, which
        // looks the same as 0.
        float target = (rot <= 180f) ? 0f : 360f;
        deceleration = 0.995f;
        ObjectAnimator anim = ObjectAnimator.ofFloat(spinView, "rotation", rot, target);
        resetAnimator = anim;
        anim.setDuration(500);
        anim.setInterpolator(new DecelerateInterpolator());

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isLoopingSoundPlaying) {
                    Log.d("SPIN_DEBUG", "STOP LOOP SOUND — animation ended");
                    soundPool.stop(spinningStreamId);

                    isLoopingSoundPlaying = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        anim.start();
        // Matches the snapped view (0 and 360 look the same), so the next spin adds onto 0 rather
        // than the old angle.
        rotationAngle = 0f;
    }

    /**
     * Stops spin updates and pauses the soundpool when the app is paused (sent to back)
     */
    public void onPause() {
        if (spinRunnable != null) handler.removeCallbacks(spinRunnable);
        // autoPause pauses every active stream in this pool.
        if (soundPool != null) soundPool.autoPause();
    }

    /**
     * Releases the soundpool when the screen is destroyed.
     */
    public void onDestroy() {
        if (soundPool != null) soundPool.release();
    }

}
