// Stand-in for LWUIT's Motion (obfuscated name animations.b): spline or friction motion over time
package com.sun.lwuit.animations;

public class b {
    private final int source;
    private final int destination;
    private final int duration;
    private final float velocity;
    private final float friction;
    private long start;

    private b(int source, int destination, int duration, float velocity, float friction) {
        this.source = source;
        this.destination = destination;
        this.duration = duration;
        this.velocity = velocity;
        this.friction = friction;
    }

    /** Friction motion: starts at velocity (px/ms) and slows by friction (px/ms^2) until it stops. */
    public static b a(int start, float velocity, float friction) {
        int time = (int) (Math.abs(velocity) / friction);
        int dest = start + (int) (velocity * time - Math.signum(velocity) * friction * time * time / 2);
        return new b(start, dest, time, velocity, friction);
    }

    /** Spline motion from source to destination over duration ms, easing in and out. */
    public static b b(int source, int destination, int duration) {
        return new b(source, destination, duration, 0, 0);
    }

    public void a() {
        start = System.currentTimeMillis();
    }

    public boolean b() {
        return start != 0 && System.currentTimeMillis() - start >= duration;
    }

    public int c() {
        long t = Math.min(System.currentTimeMillis() - start, duration);
        if (start == 0 || duration <= 0 || t >= duration) {
            return start == 0 ? source : destination;
        }
        if (friction != 0) {
            return source + (int) (velocity * t - Math.signum(velocity) * friction * t * t / 2);
        }
        float p = (float) t / duration;
        return source + (int) ((destination - source) * p * p * (3 - 2 * p));
    }
}
