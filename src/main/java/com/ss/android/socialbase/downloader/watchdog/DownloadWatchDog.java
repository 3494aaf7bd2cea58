/*
 * Runs a self-rescheduling poll on one background looper shared by every instance. schedule posts
 * a message carrying a DelayProvider, and handleMessage asks that provider for its next delay,
 * posting again while the delay is positive. cancel stops the chain by dropping the handler and
 * clearing its queue.
 */
package com.ss.android.socialbase.downloader.watchdog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

public final class DownloadWatchDog implements Handler.Callback {

  /**
   * Volatile because cancel may run on another thread; once it is nulled, schedule and cancel do
   * nothing, so a cancelled instance cannot be restarted.
   */
  private volatile Handler handler = new Handler(getLooper(), this);

  public static Looper getLooper(){
    return WatchDogLooper.getLooper();
  }

  public void schedule(final DelayProvider delayProvider, long delay){
    // Read into a local so a concurrent cancel cannot null the field between the check and the
    // send.
    Handler handler = this.handler;
    if (null == handler){
      return;
    }
    Message message = Message.obtain();
    message.what = 0;
    message.obj = delayProvider;
    handler.sendMessageDelayed(message, delay);
  }

  public void cancel(){
    Handler handler = this.handler;
    if (null == handler){
      return;
    }
    this.handler = null;
    handler.removeCallbacksAndMessages(null);
  }

  @Override public boolean handleMessage(@NonNull Message msg) {
    if (msg.what == 0){
      try {
        DelayProvider delayProvider = (DelayProvider) msg.obj;
        long delay = delayProvider.getDelay();
        // A zero or negative delay ends the chain; any exception from the provider also ends it
        // after printing.
        if (delay > 0){
          schedule(delayProvider, delay);
        }
      }catch (Throwable throwable){
        throwable.printStackTrace();
      }
    }
    return true;
  }

  public static class WatchDogLooper {
    private static final Looper looper;
    static {
      HandlerThread handlerThread = new HandlerThread("DownloadWatchDog");
      handlerThread.start();
      looper = handlerThread.getLooper();
    }

    public static Looper getLooper(){
      return looper;
    }
  }

  public interface DelayProvider {
    long getDelay();
  }

}
