/*
 * Stand-in for the particle library's particles.ParticleSystem, which Maven Central does not serve:
 * a small working replacement with only the members FireworksHandler calls. A one-shot burst
 * emits particles drawn from the drawable at the emitter view's centre; each flies off at its own
 * angle and speed, shrinks and fades over its lifetime, and is tinted by the paint. They are
 * drawn on a view laid over the parent view.
 */
package particles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

    private static class Particle {
        float angle;
        float speed;
        float scale;
        float alpha;
    }

    private final ViewGroup parent;
    private final int maxParticles;
    private final long timeToLive;
    private final Random random = new Random();
    private final List<Particle> particles = new ArrayList<>();
    private Drawable drawable;
    private Bitmap bitmap;
    private float speedMin;
    private float speedMax;
    private float scaleMin = 1f;
    private float scaleMax = 1f;
    private float alphaMin = 1f;
    private float alphaMax = 1f;
    private long fadeOutMillis;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();
    private Interpolator moveInterpolator = new LinearInterpolator();
    private Paint paint;
    private ValueAnimator animator;
    private ParticleField field;
    private View emitter;
    private float fraction;

    /**
     * @param timeToLive the life of each particle in milliseconds
     */
    public ParticleSystem(ViewGroup parent, int maxParticles, Drawable drawable, long timeToLive) {
        this.parent = parent;
        this.maxParticles = maxParticles;
        this.drawable = drawable;
        this.timeToLive = timeToLive;
    }

    /** Speeds in dp per millisecond; each particle takes one from this range. */
    public ParticleSystem setSpeedRange(float min, float max) {
        speedMin = min;
        speedMax = max;
        return this;
    }

    /** The scale each particle starts at; it shrinks to half of it over its life. */
    public ParticleSystem setScaleRange(float min, float max) {
        scaleMin = min;
        scaleMax = max;
        return this;
    }

    /** The particles fade to nothing over the last {@code millis} of their life. */
    public ParticleSystem setFadeOut(long millis, Interpolator interpolator) {
        fadeOutMillis = millis;
        fadeOutInterpolator = interpolator;
        return this;
    }

    /** The opacity (0 to 1) each particle starts at. */
    public ParticleSystem setAlphaRange(float min, float max) {
        alphaMin = min;
        alphaMax = max;
        return this;
    }

    /** The paint the particles are drawn with; its colour filter tints them. */
    public void setPaint(Paint paint) {
        this.paint = paint;
        if (field != null) {
            field.invalidate();
        }
    }

    /**
     * Emits up to the system's maximum of particles at once from the emitter's centre. The
     * interpolator shapes their flight over their life.
     */
    public void oneShot(View emitter, int numParticles, Interpolator interpolator) {
        cancel();
        if (drawable == null) {
            return;
        }
        this.emitter = emitter;
        moveInterpolator = interpolator;
        float density = parent.getResources().getDisplayMetrics().density;
        for (int i = 0; i < Math.min(numParticles, maxParticles); i++) {
            Particle particle = new Particle();
            particle.angle = (float) (random.nextFloat() * 2 * Math.PI);
            particle.speed = (speedMin + random.nextFloat() * (speedMax - speedMin)) * density;
            particle.scale = scaleMin + random.nextFloat() * (scaleMax - scaleMin);
            particle.alpha = alphaMin + random.nextFloat() * (alphaMax - alphaMin);
            particles.add(particle);
        }
        field = new ParticleField(parent.getContext());
        parent.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fraction = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            if (field != null) {
                field.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation == animator) {
                    removeField();
                }
            }
        });
        animator.start();
    }

    /** Ends the running burst and removes its particles. */
    public void cancel() {
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
        removeField();
    }

    /** Cancels the burst and lets go of the drawable; the system emits nothing afterwards. */
    public void dispose() {
        cancel();
        drawable = null;
        bitmap = null;
        paint = null;
    }

    private void removeField() {
        particles.clear();
        emitter = null;
        if (field != null) {
            parent.removeView(field);
            field = null;
        }
    }

    private Bitmap bitmap() {
        if (bitmap == null && drawable != null) {
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /** Draws the particles; the emitter's centre is read when drawing, once it is laid out. */
    private class ParticleField extends View {
        private final Matrix matrix = new Matrix();
        private final int[] location = new int[2];
        private final int[] emitterLocation = new int[2];

        ParticleField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap image = bitmap();
            if (image == null || emitter == null) {
                return;
            }
            getLocationInWindow(location);
            emitter.getLocationInWindow(emitterLocation);
            float originX = emitterLocation[0] - location[0] + emitter.getWidth() / 2f;
            float originY = emitterLocation[1] - location[1] + emitter.getHeight() / 2f;
            float elapsed = fraction * timeToLive;
            float distanceTime = moveInterpolator.getInterpolation(fraction) * timeToLive;
            float fade = 1f;
            if (fadeOutMillis > 0 && elapsed > timeToLive - fadeOutMillis) {
                float progress = Math.min(1f, (elapsed - (timeToLive - fadeOutMillis)) / fadeOutMillis);
                fade = 1f - fadeOutInterpolator.getInterpolation(progress);
            }
            Paint particlePaint = paint != null ? new Paint(paint) : new Paint();
            for (Particle particle : particles) {
                float distance = particle.speed * distanceTime;
                float scale = particle.scale * (1f - fraction / 2f);
                matrix.setTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
                matrix.postScale(scale, scale);
                matrix.postTranslate(originX + (float) Math.cos(particle.angle) * distance,
                        originY + (float) Math.sin(particle.angle) * distance);
                particlePaint.setAlpha(Math.round(255 * particle.alpha * fade));
                canvas.drawBitmap(image, matrix, particlePaint);
            }
        }
    }
}
