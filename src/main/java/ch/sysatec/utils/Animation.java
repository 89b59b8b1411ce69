/*
 * Plays a fixed sequence of kart steps on a Handler bound to the constructing thread's Looper.
 * processNextStep runs the step at currentStepIndex and advances the index first; each step ends
 * by posting the next call, at once or after a delay. run plays the sequence once, loop repeats
 * it, and cancel drops pending callbacks and stops. ExclusiveRunner keeps at most one animation
 * going, and Builder appends steps in call order.
 */
package ch.sysatec.utils;

import android.os.Handler;

import ch.sysatec.kart.Kart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Animation {

    private interface Step {
        void process(Animation animation);
    }

    /**
     * Schedules the next step on the handler instead of calling it directly, so each step returns
     * before the next one starts.
     */
    private static class ContinueStep implements Step {
        public void process(final Animation animation) {
            animation.handler.post(new Runnable() {
                @Override
                public void run() {
                    animation.processNextStep();
                }
            });
        }
    }

    private static class WaitStep implements Step {

        private final int delay;

        public WaitStep(int delay) {
            this.delay = delay;
        }

        @Override
        public void process(final Animation animation) {
            // Waits delay milliseconds before moving on; no other work happens in between.
            animation.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animation.processNextStep();
                }
            }, delay);
        }
    }

    private static class ControlLedStep extends ContinueStep {

        private final int index;
        private final boolean state;

        public ControlLedStep(int index, boolean state) {
            super();
            this.index = index;
            this.state = state;
        }

        @Override
        public void process(Animation animation) {
            // A failure from setLed is printed and the sequence still continues.
            try {
                animation.kart.setLed(index, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.process(animation);
        }
    }

    private static class CustomStep extends ContinueStep {

        private final Runnable action;

        public CustomStep(Runnable action) {
            super();
            this.action = action;
        }

        @Override
        public void process(Animation animation) {
            try {
                // A failing action is printed and the sequence still continues.
                action.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.process(animation);
        }
    }

    private static class WaitUntilStep extends ContinueStep {
        private final Callable<Boolean> condition;
        private final int pollInterval;

        public WaitUntilStep(Callable<Boolean> condition, int pollInterval) {
            super();
            this.condition = condition;
            this.pollInterval = pollInterval;
        }

        @Override
        public void process(final Animation animation) {
            try {
                // If the condition holds, the sequence moves on at once; otherwise it is checked
                // again after pollInterval milliseconds.
                if (condition.call()) {
                    super.process(animation);
                } else {
                    animation.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animation.repeatCurrentStepIn();
                        }
                    }, pollInterval);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final Handler handler = new Handler();
    private final List<Step> steps = new ArrayList<>();
    private final Kart kart;

    /**
     * Index of the next step to run; always one past the step currently in progress.
     */
    private int currentStepIndex = 0;
    private boolean isRunning = false;
    private boolean loop = false;

    private Animation(Kart kart) {
        this.kart = kart;
    }

    private void addStep(Step step) {
        steps.add(step);
    }

    private void repeatCurrentStepIn() {
        // After cancel, a pending re-check does nothing because isRunning is false.
        if (isRunning) {
            // currentStepIndex already points past the step being repeated.
            steps.get(currentStepIndex - 1).process(this);
        }
    }

    private void processNextStep() {
        if (isRunning) {
            if (currentStepIndex < steps.size()) {
                // The post-increment means that while step k runs, the index already reads k+1.
                steps.get(currentStepIndex++).process(this);
            } else if (loop) {
                // In loop mode the end wraps straight to step 0 within the same callback.
                currentStepIndex = 0;
                processNextStep();
            } else {
                isRunning = false;
            }
        }
    }

    public boolean isRunnning() {
        return isRunning;
    }

    /**
     * The first step runs synchronously inside this call; for ledOn(0).wait(200).ledOff(0), LED 0
     * is on before run returns, off about 200 ms later, and then isRunning turns false.
     */
    public void run() {
        if (isRunning) {
            // Restarting drops any pending step of the earlier play, so two plays never overlap.
            handler.removeCallbacksAndMessages(null);
        }
        currentStepIndex = 0;
        isRunning = true;
        loop = false;

        processNextStep();
    }

    public void loop() {
        if (isRunning) {
            handler.removeCallbacksAndMessages(null);
        }
        currentStepIndex = 0;
        // Same as run, except reaching the end starts again from step 0 until cancel.
        isRunning = true;
        loop = true;

        processNextStep();
    }

    public void cancel() {
        if (isRunning) {
            handler.removeCallbacksAndMessages(null);
        }
        currentStepIndex = 0;
        isRunning = false;
        loop = false;
    }

    public static class ExclusiveRunner {

        private Animation animation = null;

        public void run(Animation animation) {
            // Cancels the previous animation before starting the new one, so only one plays at a
            // time.
            if (this.animation != null) {
                this.animation.cancel();
            }
            this.animation = animation;
            this.animation.run();
        }

        public void loop(Animation animation) {
            if (this.animation != null) {
                this.animation.cancel();
            }
            this.animation = animation;
            this.animation.loop();
        }

        public void cancel() {
            if (animation != null) {
                animation.cancel();
                animation = null;
            }
        }
    }

    // BUILDER

    public static Builder Builder(Kart kart) {
        return new Builder(kart);
    }

    public static class Builder {
        private Animation animationToConstruct;

        private Builder(Kart kart) {
            animationToConstruct = new Animation(kart);
        }

        public Builder ledOn(int index) {
            animationToConstruct.addStep(new ControlLedStep(index, true));
            return this;
        }

        public Builder ledOff(int index) {
            animationToConstruct.addStep(new ControlLedStep(index, false));
            return this;
        }

        public Builder wait(int milliseconds) {
            animationToConstruct.addStep(new WaitStep(milliseconds));
            return this;
        }

        public Builder perform(Runnable action) {
            animationToConstruct.addStep(new CustomStep(action));
            return this;
        }

        public Builder until(Callable<Boolean> condition) {
            // Polls the condition every 100 ms by default.
            animationToConstruct.addStep(new WaitUntilStep(condition, 100));
            return this;
        }

        public Builder until(Callable<Boolean> condition, int pollInterval) {
            animationToConstruct.addStep(new WaitUntilStep(condition, pollInterval));
            return this;
        }


        public Animation build() {
            Animation animation = animationToConstruct;
            // Swaps in a fresh animation for the same kart, so later builder calls do not change
            // the one just returned.
            animationToConstruct = new Animation(animation.kart);
            return animation;
        }
    }
}
