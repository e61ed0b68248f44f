/*
 * Provides named, process-wide coordination points, each a Lock created on first use and kept in a
 * static map. waitForAvailable takes ownership of a name and blocks while another thread holds it,
 * and notifyAvailable clears the owner and wakes waiters. waitForAvailableNonLock only waits for
 * the name to be free. waitForResult and notifyForResult hand one value from a producer to waiting
 * threads, and release interrupts recorded waiters and owners so their blocked calls end with
 * InterruptedException.
 */
package com.belneza.connect.util;

import com.belneza.connect.jni.ax.AxLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LockManager {
	public static final String CLOUDLINK_PUSH_LOCK = "cloudlink_push_lock";
	public static final String CLOUDLINK_SUBSCRIBE_LOCK = "cloudlink_subscribe_lock";
	public static final String CLOUDLINK_AUTHENTICATE_LOCK = "cloudlink_authenticate_lock";
	public static final String CLOUDLINK_UPGRADE_LOCK = "cloudlink_upgrade_lock";
	public static final String CLOUDLINK_SERVER_ERROR_LOCK = "cloudlink_server_error_lock";
	
	public static final String CLOUDLINK_AUTHENTICATE_ON_PORTAL_RESULT_LOCK = "cloudlink_authenticate_on_portal_result_lock";
	public static final String CLOUDLINK_CHANGE_PASSWORD_ON_PORTAL_RESULT_LOCK = "cloudlink_change_password_on_portal_result_lock";
	
	public static final String CLOUDLINK_ALERT_AUTHENTICATE_ON_PORTAL_RESULT_LOCK = "cloudlink_alert_authenticate_on_portal_result_lock";
	public static final String CLOUDLINK_ALERT_CHANGE_PASSWORD_ON_PORTAL_RESULT_LOCK = "cloudlink_alert_change_password_on_portal_result_lock";
	
	/**
	 * State for one name. All of it is read and written while holding obj's monitor, which is also
	 * the object waited on.
	 */
	static class Lock {
		public Object obj = new Object();
		public Thread availableThread;
		public ArrayList<Thread> waitThreads = new ArrayList<Thread>();
		public Object result;
		/**
		 * Incremented by each notifyForResult, so a waiter can see that a new result arrived even
		 * after another waiter has cleared resultReady.
		 */
		public long resultGen;
		public boolean resultReady;
	}
	
	private static HashMap<String, Lock> mMap = new HashMap<String, Lock>();
	
	/**
	 * Synchronized on the class so that two threads asking for a new name get the same Lock.
	 */
	private static synchronized Lock get(String lockName) {
		Lock lock = mMap.get(lockName);
		
		if (lock == null) {
			lock = new Lock();
			mMap.put(lockName, lock);
		}
		
		return lock;
	}
	
	/**
	 * A thread is recorded in waitThreads only when it will block, so release can interrupt it.
	 * The finally removes the entry on both normal return and interruption.
	 */
	public static void waitForAvailableNonLock(String lockName) throws InterruptedException {
		Lock lock = get(lockName);
		
		synchronized (lock.obj) {
			if (lock.availableThread!=null) {
				lock.waitThreads.add(Thread.currentThread());
			}
		
			try {
				while (lock.availableThread!=null) {
					AxLog.d("LockManager waitNonLock: "+lockName);
					lock.obj.wait();
				}
			}
			finally {
				lock.waitThreads.remove(Thread.currentThread());
			}
		}
	}
	
	/**
	 * The loop rechecks after every wake, because notifyAll wakes all waiters and only the first
	 * to reacquire the monitor becomes the owner.
	 */
	public static void waitForAvailable(String lockName) throws InterruptedException {
		Lock lock = get(lockName);
		
		synchronized (lock.obj) {
			if (lock.availableThread!=null) {
				lock.waitThreads.add(Thread.currentThread());
			}
		
			try {
				while (lock.availableThread!=null) {
					AxLog.d("LockManager wait: "+lockName);
					lock.obj.wait();
				}
			
				AxLog.d("LockManager lock: "+lockName);
				lock.availableThread = Thread.currentThread();
			}
			finally {
				lock.waitThreads.remove(Thread.currentThread());
			}
		}
	}
	
	/**
	 * Clears the owner without checking which thread calls it, then wakes every waiter on the
	 * name.
	 */
	public static void notifyAvailable(String lockName) {
		Lock lock = get(lockName);
		
		synchronized (lock.obj) {
			AxLog.d("LockManager notify: "+lockName);
			lock.availableThread = null;
			lock.obj.notifyAll();
		}
	}
	
	/**
	 * If a result was posted before this call, resultReady is already true and the stored value
	 * returns at once. Otherwise it waits until resultReady is set or resultGen moves past the
	 * value seen on entry. Clearing resultReady afterwards makes a later call block until the next
	 * notifyForResult.
	 */
	public static Object waitForResult(String lockName) throws InterruptedException {
		Lock lock = get(lockName);
		Object result;
		
		synchronized (lock.obj) {
			try {
				AxLog.d("LockManager wait: "+lockName);
				lock.waitThreads.add(Thread.currentThread());
				long gen = lock.resultGen;
				while (!lock.resultReady && lock.resultGen == gen) {
					lock.obj.wait();
				}
				lock.resultReady = false;
				result = lock.result;
			}
			finally {
				lock.waitThreads.remove(Thread.currentThread());
			}
		}
		
		return result;
	}
	
	/**
	 * Stores the value, advances the generation and sets the ready flag before waking all waiters,
	 * all under the monitor.
	 */
	public static void notifyForResult(String lockName, Object value) {
		Lock lock = get(lockName);
		
		synchronized (lock.obj) {
			AxLog.d("LockManager notify: "+lockName);
			lock.result = value;
			lock.resultGen++;
			lock.resultReady = true;
			lock.obj.notifyAll();
		}
	}
	
	/**
	 * For each name, interrupts the recorded waiters and the owner, then clears ownership through
	 * notifyAvailable, which re-enters the same monitor.
	 */
	public static void release() {
		AxLog.d("LockManager release");
		
		for (Map.Entry<String, Lock> entry : mMap.entrySet()) {
			synchronized (entry.getValue().obj) {
				for (Thread thread : entry.getValue().waitThreads) {
					thread.interrupt();
				}
				
				if (entry.getValue().availableThread!=null) {
					entry.getValue().availableThread.interrupt();

					notifyAvailable(entry.getKey());
				}
			}
		}
	}
}
