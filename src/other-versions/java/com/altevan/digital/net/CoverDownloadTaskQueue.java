/*
 * Tracks pending and running cover downloads so that at most MAX_CONCURRENT_TASKS are active and
 * an equal bundle is never held twice. Every method locks on the queue, so moving an entry from
 * pending to active is atomic. Whoever calls enqueue or finalize must start a task for any
 * non-null bundle returned, because that bundle has already been moved to the active list.
 */
package com.altevan.digital.net;

import com.altevan.digital.net.CoverDownloadTask.CoverDownloadTaskBundle;

import java.util.LinkedList;

public class CoverDownloadTaskQueue {

	public static final int MAX_CONCURRENT_TASKS = 4;
	private final LinkedList<CoverDownloadTaskBundle> mDownloadQueue = new LinkedList<CoverDownloadTaskBundle>();
	private final LinkedList<CoverDownloadTaskBundle> mActiveQueue = new LinkedList<CoverDownloadTaskBundle>();

	public synchronized int getQueueSize() {
		return mDownloadQueue.size();
	}

	public synchronized int getActiveQueueSize() {
		return mActiveQueue.size();
	}

	private synchronized boolean isQueued(CoverDownloadTaskBundle entry) {
		return mDownloadQueue.contains(entry) || mActiveQueue.contains(entry);
	}

	public synchronized CoverDownloadTaskBundle enqueue(
			CoverDownloadTaskBundle entry) {
		CoverDownloadTaskBundle poppedEntry = null;
		if (entry != null && !isQueued(entry)) {
			mDownloadQueue.add(entry);
			poppedEntry = execute();
		}
		return poppedEntry;
	}

	public synchronized void dequeue(CoverDownloadTaskBundle entry) {
		mActiveQueue.remove(entry);
		mDownloadQueue.remove(entry);
	}

	/**
	 * Frees the finished entry's slot and promotes the oldest pending entry; null means there is
	 * nothing new to start.
	 */
	public synchronized CoverDownloadTaskBundle finalize(CoverDownloadTaskBundle entry) {
		dequeue(entry);
		return execute();
	}

	public synchronized CoverDownloadTaskBundle execute() {
		CoverDownloadTaskBundle entry = null;

		if (!mDownloadQueue.isEmpty()) {
			// With four active, for example, a new entry stays pending and null is returned until
			// one of them is finalized.
			if (getActiveQueueSize() < MAX_CONCURRENT_TASKS) {
				entry = mDownloadQueue.remove();
				mActiveQueue.add(entry);
			}
		}

		return entry;
	}

	/**
	 * Only pending entries are dropped; active ones stay until finalized.
	 */
	public synchronized void clear() {
		mDownloadQueue.clear();
	}
}
