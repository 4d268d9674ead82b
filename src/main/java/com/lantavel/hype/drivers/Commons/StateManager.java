/*
 * Tracks a driver's actual state next to the state it has been asked to reach, so that overlapping
 * start and stop requests settle once the driver reports back. start and stop set pendingState
 * and, from a settled state, move to Starting or Stopping and ask the owner to begin the work.
 * onStarted, onStopped and onFailed are the driver's reports; each compares the result with
 * pendingState to decide what the owner hears and whether to stop or restart. Every actual change
 * goes through setState, which notifies the owner, and the owner is fetched through its weak
 * reference on each call.
 */
package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.Error;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class StateManager
{
    private WeakReference owner;
    private State         state = State.Idle;
    private State         pendingState = State.Idle;
    /**
     * The last options passed to start, reused when onStopped restarts the driver because a start
     * arrived during Stopping.
     */
    private Map options;

    public StateManager(DriverCallbacks callbacks)
    {
        owner = new WeakReference<>(callbacks);
    }

    public final State getState()
    {
        return state;
    }

    private synchronized void setState(State state)
    {
        // Setting the current state again does nothing, so the owner's onStateChanged fires only
        // on real transitions.
        if (this.state != state)
        {
            this.state = state;
            ((DriverCallbacks)owner.get()).onStateChanged();
        }
    }

    public final void start (Map options) {
        this.options = options;
        DriverCallbacks owner = (DriverCallbacks) this.owner.get();
        pendingState = State.Running;
        // Starting and Stopping have no case here: the request is only recorded in pendingState
        // and acted on when the driver reports.
        switch (state)
        {
        case Idle:
            setState(State.Starting);
            owner.onStart(options);
            break;

        case Running:
            owner.onStarted();
            break;
        }
    }
    public final void stop( )
    {
        DriverCallbacks owner = (DriverCallbacks) this.owner.get();
        pendingState = State.Idle;
        switch (state)
        {
        // Stopping while idle reports onStopped with a null error instead of calling the
        // driver.
        case Idle:
            owner.onStopped(null);
            break;

        case Running:
            setState(State.Stopping);
            owner.onStop();
            break;
        }
    }

    public final void onStarted()
    {
        DriverCallbacks owner = (DriverCallbacks) this.owner.get();
        switch (state)
        {
            case Starting:
                setState(State.Running);
                // Example: start, then stop before the driver confirms; pendingState is Idle, so
                // the owner is not told onStarted, and the stop below moves Running to Stopping
                // and calls onStop.
                if (pendingState == state)
                {
                    owner.onStarted();
                }
                break;

            case Idle:
                setState(State.Running);
                if (pendingState == state)
                {
                    owner.onStarted();
                }
                break;
        }

        if (pendingState == State.Idle)
        {
            stop();
        }
    }
    public final void onStopped(Error error)
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        DriverCallbacks owner = (DriverCallbacks) this.owner.get();
        if (error != null)
        {
            switch (state)
            {
            case Running:
                setState(State.Idle);
                owner.onStopped (error);
                break;

            case Stopping:
                setState(State.Idle);
                owner.onStopped(error);
                break;

            case Starting:
            case Idle:
                break;
            }

            return;
        }

            // Example: stop moves Running to Stopping, then a start arrives; here Stopping becomes
            // Idle with no onStopped, and the restart below moves Idle to Starting with the saved
            // options. A null error while Running with a start wanted is reported first and then
            // restarted.
            switch (state) {

                case Running:
                    if (pendingState == state)
                    {
                        setState(State.Idle);
                        owner.onStopped(null);
                    }
                    break;

                case Stopping:
                    setState(State.Idle);
                    if (pendingState == state)
                    {
                        owner.onStopped(null);
                    }
                    break;
            }

            // Restart if a start is still wanted
            if (pendingState == State.Running)
            {
                start(options);
            }
    }
    public final void onFailed(Error e )
    {
        DriverCallbacks owner = (DriverCallbacks)this.owner.get();

        // A failure while Stopping with a start wanted matches no case and is ignored.
        if (pendingState == State.Running)
        {
            switch (state)
            {
            case Starting:
                setState(State.Idle);
                owner
.onFailedStarting(e);
                break;

            case Idle:
            case Running:
                /* Ignore */
                break;
            }
        }
        else
        {
            // With a stop wanted, the failure always ends in Idle and is reported as a stop,
            // whatever the current state.
            setState(State.Idle);
            owner.onStopped(e);
        }
    }

    public enum State {
        Idle(0),
        Starting(1),
        Running(2),
        Stopping(3);

        private final int value;

        private State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
