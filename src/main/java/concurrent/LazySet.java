package concurrent;

import j$.util.DesugarCollections;
import j$.util.concurrent.ConcurrentHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import inject.Provider;

/**
 * Collects providers and resolves them into one set on the first get(). Providers added after that
 * are resolved at once.
 */
class LazySet implements Provider {
    private volatile Set resolved = null;
    private volatile Set pending= Collections.newSetFromMap(new ConcurrentHashMap());

    LazySet(Collection providers) {
        this.pending.addAll(providers);
    }

    static LazySet of(Collection providers) {
        // The cast requires a Set; any other collection throws ClassCastException.
        return new LazySet((Set) providers);
    }

    /**
     * Runs only after resolved is assigned. Nulling pending sends later addPending calls straight
     * to resolved.
     */
    private synchronized void resolvePending() {
        Iterator iterator = this.pending.iterator();
        while (iterator.hasNext()) {
            Provider provider = (Provider)iterator.next();
            this.resolved.add(provider.get());
        }
        this.pending = null;
    }

    synchronized void addPending(Provider provider) {
        if (this.resolved == null) {
            this.pending.add(provider);
        } else {
            this.resolved.add(provider.get());
        }
    }

    @Override
    public Set get() {
        if (this.resolved == null) {
            synchronized(this) {
                if (this.resolved == null) {
                    this.resolved = Collections.newSetFromMap(new ConcurrentHashMap());
                    resolvePending();
                }
            }
        }

        // Callers get a read-only view; additions made later still show through it.
        return DesugarCollections.unmodifiableSet(this.resolved);
    }
}
