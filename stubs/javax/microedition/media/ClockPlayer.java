/*
 * Stand-in for the state machine, media clock, listeners and controls of a JSR-135 Player,
 * shared by the camera and http players: media time runs by the wall clock while STARTED and,
 * with a known duration, ends in END_OF_MEDIA. Events reach listeners in order on one thread.
 */
package javax.microedition.media;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class ClockPlayer implements Player {

    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "player-events");
        t.setDaemon(true);
        return t;
    });

    private final Vector listeners = new Vector();

    private volatile int state = UNREALIZED;

    /** Duration in microseconds, TIME_UNKNOWN for live media; set by doRealize. */
    long duration = TIME_UNKNOWN;

    private long position;

    private long startedAt;

    private int loops = 1;

    private int loopsLeft = 1;

    private int run;

    /** Acquires the media; runs without the player lock. */
    abstract void doRealize() throws MediaException;

    abstract String contentType();

    public void realize() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state != UNREALIZED) {
                return;
            }
        }
        doRealize();
        synchronized (this) {
            checkOpen();
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        synchronized (this) {
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }
    }

    public void start() throws MediaException {
        prefetch();
        synchronized (this) {
            if (state != PREFETCHED) {
                return;
            }
            if (duration != TIME_UNKNOWN && position >= duration) {
                position = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            post(PlayerListener.STARTED, new Long(position));
            if (duration != TIME_UNKNOWN) {
                final int current = ++run;
                Thread clock = new Thread("player-clock") {
                    public void run() {
                        runClock(current);
                    }
                };
                clock.setDaemon(true);
                clock.start();
            }
        }
    }

    public synchronized void stop() {
        checkOpen();
        if (state == STARTED) {
            position = getMediaTime();
            state = PREFETCHED;
            run++;
            notifyAll();
            post(PlayerListener.STOPPED, new Long(position));
        }
    }

    /** As JSR-135's, refused on a closed player. */
    public synchronized void deallocate() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            stop();
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
        }
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        if (duration == TIME_UNKNOWN) {
            throw new MediaException("Live media cannot be positioned");
        }
        position = Math.max(0, Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        notifyAll();
        return position;
    }

    public synchronized long getMediaTime() {
        checkOpen();
        if (state != STARTED) {
            return position;
        }
        long now = position + (System.currentTimeMillis() - startedAt) * 1000;
        return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
    }

    public int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkOpen();
        return duration;
    }

    public String getContentType() {
        checkRealized();
        return contentType();
    }

    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        if (state == STARTED) {
            throw new IllegalStateException("started");
        }
        loops = count;
        loopsLeft = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    /** Controls are implemented by the player itself; short names are in media.control. */
    public Control getControl(String type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        checkRealized();
        try {
            Class c = Class.forName(type.indexOf('.') < 0
                    ? "javax.microedition.media.control." + type : type);
            return Control.class.isAssignableFrom(c) && c.isInstance(this) ? (Control) this : null;
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    public Control[] getControls() {
        checkRealized();
        Vector found = new Vector();
        Class[] types = getClass().getInterfaces();
        for (int i = 0; i < types.length; i++) {
            if (Control.class.isAssignableFrom(types[i])) {
                found.addElement(this);
            }
        }
        Control[] controls = new Control[found.size()];
        found.copyInto(controls);
        return controls;
    }

    /** Queues an event for every listener, in order, off the caller's thread. */
    final void post(final String event, final Object data) {
        final Object[] targets = listeners.toArray();
        EVENTS.execute(() -> {
            for (int i = 0; i < targets.length; i++) {
                ((PlayerListener) targets[i]).playerUpdate(this, event, data);
            }
        });
    }

    private synchronized void runClock(int current) {
        while (current == run && state == STARTED) {
            long left = (duration - getMediaTime()) / 1000;
            if (left > 0) {
                try {
                    wait(left);
                } catch (InterruptedException ex) {
                    return;
                }
            } else if (loopsLeft != 1) {
                loopsLeft = loopsLeft < 0 ? loopsLeft : loopsLeft - 1;
                post(PlayerListener.END_OF_MEDIA, new Long(duration));
                position = 0;
                startedAt = System.currentTimeMillis();
            } else {
                loopsLeft = loops;
                position = duration;
                state = PREFETCHED;
                run++;
                post(PlayerListener.END_OF_MEDIA, new Long(duration));
            }
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    final void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
    }
}
