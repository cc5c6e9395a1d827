/*
 * Wraps one private SharedPreferences file so that grouped reads never interleave with a commit
 * from another thread. read() takes the lock before it hands out a Reader. The caller must call
 * complete() on the same thread, because ReentrantLock lets only the owning thread unlock.
 */
package cn.telvebex.gamecommunity.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Key/value store saved in the app's SharedPreferences. A Reader holds the store's lock from
 * read() to complete(), so the values it reads belong together; an Editor collects changes and
 * takes the lock only while commit() writes them. The lock is reentrant, so a thread that holds
 * a Reader can still read and commit.
 */
public class SyncedStore {
	private final SharedPreferences mPrefs;
	private final ReentrantLock mLock = new ReentrantLock();

	public SyncedStore(Context context) {
		mPrefs = context.getSharedPreferences("gc_synced_store", Context.MODE_PRIVATE);
	}

	public Editor edit() {
		return new Editor();
	}

	public Reader read() {
		mLock.lock();
		return new Reader();
	}

	public class Editor {
		/**
		 * The SharedPreferences editor is created along with the Editor, so puts and removes are
		 * staged without the lock and only take effect at commit.
		 */
		private final SharedPreferences.Editor mEditor = mPrefs.edit();

		public void putString(String key, String value) {
			mEditor.putString(key, value);
		}

		public void remove(String key) {
			mEditor.remove(key);
		}

		/** Writes the changes made through this editor. */
		public void commit() {
			mLock.lock();
			try {
				// The write is synchronous and runs under the lock, so a read() on another thread
				// waits until the whole write is done.
				mEditor.commit();
			} finally {
				mLock.unlock();
			}
		}
	}

	public class Reader {
		private boolean mDone;

		public String getString(String key, String defaultValue) {
			return mPrefs.getString(key, defaultValue);
		}

		/** Ends the read and lets other threads commit. */
		public void complete() {
			// mDone makes a second complete() do nothing, so each read() lowers the lock's hold
			// count by exactly one.
			if (!mDone) {
				mDone = true;
				mLock.unlock();
			}
		}
	}
}
