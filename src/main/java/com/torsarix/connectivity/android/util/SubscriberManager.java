package com.torsarix.connectivity.android.util;

import com.torsarix.connectivity.android.util.log.FonLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic Manager for observer-listener feature. Subscribers are held through WeakReference.
 */
public class SubscriberManager<DATA_TYPE> {

  private static final Class LOG_CLASS = SubscriberManager.class;
  private static final String LOG_TAG = "ANDROID_NET";

  /**
   * Only weak references are kept, so registering does not keep a subscriber alive. Cleared
   * references stay in the list.
   */
  private List<WeakReference<Subscriber>> subscriberList = new ArrayList<>();
  private final Object subscriberListLock = new Object();

  /**
   * Notifies the subscribers registered to manager with updated data.
   *
   * @param data The updated data.
   */
  public void notifySubscribers(final DATA_TYPE data) {

    synchronized (subscriberListLock) {

      for (final WeakReference<Subscriber> subscriber : subscriberList) {

        if (subscriber != null && subscriber.get() != null) {

          (new Thread(new Runnable() {

            @Override
            public void run() {
              // The referent may be collected between starting the thread and running it, so it is
              // checked again here.
              if (subscriber.get() != null) {
                try {

                  FonLog.printInform(LOG_CLASS, LOG_TAG,
                      "Notify Subscriber: " + subscriber.get().getClass().getSimpleName());
                  // With null data the thread still runs and logs, but onNotify is never called.
                  if (data != null) {
                    subscriber.get().onNotify(data);
                  }
                } catch (Exception e) {
                  // Exceptions from a subscriber are logged and swallowed, so they cannot reach
                  // the notifier or other subscribers.
                  FonLog.printError(LOG_CLASS, LOG_TAG, e.toString());
                }
              }
            }
          })).start();
        }
      }
    }
  }

  /**
   * Adds a subscriber to subscriber list. It is added only if it does not exist.
   * 
   * @param subscriber The subscriber that will be added to subscriber list.
   */
  public void addSubscriber(Subscriber subscriber) {

    synchronized (subscriberListLock) {

      if (subscriber != null) {

        FonLog.printInform(LOG_CLASS, LOG_TAG, "Add Listener: " + subscriber.getClass().getSimpleName());
        boolean exists = false;
        for (WeakReference<Subscriber> subscriberListener : subscriberList) {
          // Duplicates are detected with equals, not identity.
          if (subscriberListener != null && subscriberListener.get() != null && subscriberListener.get().equals(subscriber)) {
            exists = true;

            break;
          }
        }

        if (!exists) {
          subscriberList.add(new WeakReference<Subscriber>(subscriber));
        }
      }
    }
  }

  /**
   * Removes a subscriber from subscriber list.
   * 
   * @param subscriber The subscriber that will be removed from subscriber list.
   */
  public void removeSubscriber(Subscriber subscriber) {

    synchronized (subscriberListLock) {

      if (subscriber != null) {

        FonLog.printInform(LOG_CLASS, LOG_TAG,
            "Remove Listener: " + subscriber.getClass().getSimpleName());
        for (WeakReference<Subscriber> subscriberListener : subscriberList) {

          if (subscriberListener != null && subscriberListener.get() != null && subscriberListener.get().equals(subscriber)) {

            // Removing while iterating is only valid because the loop breaks right after.
            // Continuing would throw ConcurrentModificationException.
            subscriberList.remove(subscriberListener);
            break;
          }
        }
      }
    }
  }

  /**
   * Counts subscriber list number
   *
   * @return The number of entries in the subscriber list.
   */
  public int countSubscribers() {
    return subscriberList.size();
  }

  /**
   * Custom Interface for subscribing to manager.
   */
  public interface Subscriber<DATA_TYPE> {

    void onNotify(DATA_TYPE data);
  }
}
