/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One ScanAPI owner at a time among the registered users of this process.
 *
 * askForOwnership: when nobody owns ScanAPI the asker is told onScanApiOwnershipChange(ctx, false)
 * and then claims it; when another user owns it, that owner is told (ctx, true), closes its
 * ScanAPI and releases, and then the asker is told (ctx, false). An owner that has not released
 * within RELEASE_TIMEOUT_MS loses it anyway. releaseOwnership hands ScanAPI to the user waiting
 * for it, or back to the last user that gave it up (the releasing one too, when the user it was
 * asked for has unregistered). Callbacks come later, on the main thread
 * (the main looper), never inside the call that causes them.
 */
public class SktScanApiOwnership {
  public interface Notification {
    /** release true: give ScanAPI up (close it, then releaseOwnership); false: claim and open it. */
    void onScanApiOwnershipChange(Context context, boolean release);

    /** Another application got ScanAPI before this one. */
    void onScanApiOwnershipFailed(Context context, String applicationGettingOwnership);
  }

  public static class Error {
    public static final int NONE = 0;
    public static final int NOT_REGISTERED = -1;
    public static final int INVALID_NOTIFICATION = -2;
    public static final int INVALID_CONTEXT = -3;

    public static boolean isSuccessful(int result) {
      return result >= 0;
    }
  }

  static final long RELEASE_TIMEOUT_MS = 5000;

  private static final Object LOCK = new Object();
  private static final List<SktScanApiOwnership> registered = new ArrayList<>();
  /** Users that gave ScanAPI up when asked, the latest first: they get it back. */
  private static final Deque<SktScanApiOwnership> gaveUp = new ArrayDeque<>();
  private static SktScanApiOwnership owner;
  /** The user that asked while another one owned ScanAPI. */
  private static SktScanApiOwnership waiting;
  private static ScheduledExecutorService fallbackThread;

  private final Notification _notification;
  private final String _applicationName;
  private Context _context;
  private boolean _askedToRelease;

  public SktScanApiOwnership(Notification notification, String applicationName) {
    _notification = notification;
    _applicationName = applicationName;
  }

  public int register(Context context) {
    if (_notification == null) {
      return Error.INVALID_NOTIFICATION;
    }
    if (context == null) {
      return Error.INVALID_CONTEXT;
    }
    synchronized (LOCK) {
      _context = context;
      if (!registered.contains(this)) {
        registered.add(this);
      }
    }
    return Error.NONE;
  }

  public int unregister() {
    synchronized (LOCK) {
      if (!registered.contains(this)) {
        return Error.NOT_REGISTERED;
      }
      _askedToRelease = false;
      if (owner == this) {
        releaseLocked(this);
      }
      registered.remove(this);
      gaveUp.remove(this);
      if (waiting == this) {
        waiting = null;
      }
    }
    return Error.NONE;
  }

  public int askForOwnership() {
    synchronized (LOCK) {
      if (!registered.contains(this)) {
        return Error.NOT_REGISTERED;
      }
      if (owner == this) {
        return Error.NONE;
      }
      if (owner == null) {
        notifyChange(false);
        return Error.NONE;
      }
      if (waiting != null && waiting != this) {
        waiting.notifyFailed(_applicationName);
      }
      waiting = this;
      final SktScanApiOwnership holder = owner;
      if (!holder._askedToRelease) {
        holder._askedToRelease = true;
        holder.notifyChange(true);
      }
      deliver(new Runnable() {
        public void run() {
          releaseTimedOut(holder, SktScanApiOwnership.this);
        }
      }, RELEASE_TIMEOUT_MS);
    }
    return Error.NONE;
  }

  public int claimOwnership() {
    synchronized (LOCK) {
      if (!registered.contains(this)) {
        return Error.NOT_REGISTERED;
      }
      if (owner != null && owner != this) {
        // taken without asking: the owner gives it up and gets it back later
        if (!owner._askedToRelease) {
          owner.notifyChange(true);
        }
        owner._askedToRelease = false;
        gaveUp.remove(owner);
        gaveUp.addFirst(owner);
      }
      owner = this;
      _askedToRelease = false;
      gaveUp.remove(this);
      if (waiting == this) {
        waiting = null;
      }
    }
    return Error.NONE;
  }

  public int releaseOwnership() {
    synchronized (LOCK) {
      if (!registered.contains(this)) {
        return Error.NOT_REGISTERED;
      }
      if (owner == this) {
        releaseLocked(this);
      }
    }
    return Error.NONE;
  }

  public boolean hasOwnership() {
    synchronized (LOCK) {
      return owner == this;
    }
  }

  /** Forgets every registration (SimulatedScanner.reset). */
  static void reset() {
    synchronized (LOCK) {
      registered.clear();
      gaveUp.clear();
      owner = null;
      waiting = null;
    }
  }

  private static void releaseLocked(SktScanApiOwnership user) {
    owner = null;
    boolean asked = user._askedToRelease;
    if (asked) {
      user._askedToRelease = false;
      gaveUp.remove(user);
      gaveUp.addFirst(user);
    }
    SktScanApiOwnership next = waiting;
    waiting = null;
    if (next == null) {
      for (SktScanApiOwnership candidate : gaveUp) {
        // a user asked for a waiting one that has gone meanwhile gets ScanAPI back
        if (candidate != user || asked) {
          next = candidate;
          break;
        }
      }
      gaveUp.remove(next);
    }
    if (next != null) {
      next.notifyChange(false);
    }
  }

  private static void releaseTimedOut(SktScanApiOwnership holder, SktScanApiOwnership asker) {
    synchronized (LOCK) {
      if (owner == holder && holder._askedToRelease && waiting == asker) {
        releaseLocked(holder);
      }
    }
  }

  private void notifyChange(final boolean release) {
    deliver(new Runnable() {
      public void run() {
        if (isRegistered()) {
          _notification.onScanApiOwnershipChange(_context, release);
        }
      }
    }, 0);
  }

  private void notifyFailed(final String applicationGettingOwnership) {
    deliver(new Runnable() {
      public void run() {
        if (isRegistered()) {
          _notification.onScanApiOwnershipFailed(_context, applicationGettingOwnership);
        }
      }
    }, 0);
  }

  private boolean isRegistered() {
    synchronized (LOCK) {
      return registered.contains(this);
    }
  }

  /** On the main looper; without one (plain Java) on a single background thread, in order. */
  private static void deliver(Runnable runnable, long delayMs) {
    Looper main = null;
    try {
      main = Looper.getMainLooper();
    } catch (Throwable noAndroid) {
      main = null;
    }
    if (main != null) {
      new Handler(main).postDelayed(runnable, delayMs);
      return;
    }
    synchronized (LOCK) {
      if (fallbackThread == null) {
        fallbackThread = Executors.newSingleThreadScheduledExecutor(r -> {
          Thread thread = new Thread(r, "ScanApiOwnership");
          thread.setDaemon(true);
          return thread;
        });
      }
    }
    fallbackThread.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
  }
}
