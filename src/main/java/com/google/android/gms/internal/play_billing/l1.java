/*
 * Keeps a source in a and caches a value derived from it in b. Both fields are volatile so that
 * unlocked reads see writes from other threads. b() and c() use double-checked locking on this
 * instance: an unlocked check, then a recheck inside the lock, so only one thread sets each field.
 * equals() may fill in the source of the other object before comparing, so a comparison can change
 * state.
 */
package com.google.android.gms.internal.play_billing;

public class l1 {
    private static final p0 c = p0.c;
    protected volatile g2 a;
    private volatile c0 b;

    /**
     * With no source the cache settles on c0.b, otherwise on source.a(); later calls return that
     * stored object.
     */
    public final c0 b() {
        c0 value = this.b;
        if (value != null) {
            return value;
        }
        synchronized (this) {
            if (this.b != null) {
                return this.b;
            }
            g2 source = this.a;
            if (source == null) {
                this.b = c0.b;
            } else {
                this.b = source.a();
            }
            return this.b;
        }
    }

    protected final void c(g2 source) {
        if (this.a != null) {
            return;
        }
        synchronized (this) {
            if (this.a == null) {
                try {
                    // keeps the handler below reachable
                    if (false) {
                        throw (j1) null;
                    }
                    this.a = source;
                    this.b = c0.b;
                } catch (j1 e) {
                    this.a = source;
                    this.b = c0.b;
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof l1)) {
            return false;
        }
        l1 other = (l1) obj;
        h2 own = this.a;
        h2 otherSource = other.a;
        if (own == null && otherSource == null) {
            return b().equals(other.b());
        }
        if (own != null && otherSource != null) {
            return own.equals(otherSource);
        }
        // Only one side has a source: the other side is given own.d() through c(), and then the
        // two sources are compared.
        if (own != null) {
            other.c(own.d());
            return own.equals(other.a);
        }
        c(otherSource.d());
        return this.a.equals(otherSource);
    }

    /**
     * Prefers the length of the cached value's array, then the source's e(), and returns 0 when
     * neither is set.
     */
    public final int a() {
        if (this.b != null) {
            return ((y) this.b).e.length;
        }
        if (this.a != null) {
            return this.a.e();
        }
        return 0;
    }

    @Override
    public int hashCode() {
        // Every instance hashes to 1, so equal instances always share a hash.
        return 1;
    }
}
