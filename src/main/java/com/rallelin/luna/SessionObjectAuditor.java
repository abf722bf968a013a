/*
 * Keeps weak references to token objects keyed by key handle and slot, and runs as a daemon thread
 * that every five seconds drops entries whose objects have all been collected and deletes those
 * keys on the device. Each audit holds REG_LOCK while it prunes cleared references, groups the
 * dead handles by slot, removes them from the registry and issues one batch delete per slot. That
 * batch delete goes through a single session that setSession switches between slots. Callers
 * register objects with addReference and drop entries with delete, release or clearReferences,
 * which mark any live objects on the entry as deleted or give them a new handle. Newly added
 * objects are also held strongly in guard sets that the audit rotates, so they survive the next
 * prune passes.
 */
package com.rallelin.luna;

import com.rallelin.luna.exception.LunaException;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class SessionObjectAuditor extends Thread {

	private static SessionObjectAuditor instance;
	/**
	 * Sleep in milliseconds between audits.
	 */
	private static final int AUDIT_PERIOD = 5000;
	private LunaSession session;
	
	private static final LunaAPI lapi = new LunaAPI();
	/**
	 * Set by shutdown; once true, audits still prune the registry but no longer delete keys on the
	 * device.
	 */
	private volatile boolean stopAudit = false;
	/**
	 * When true, each audit logs how many keys it deleted, how long it took and how many entries
	 * remain.
	 */
	private static boolean DEBUG = false;

	/**
	 * One entry per (handle, slot); its set holds every registered object for that key, and an
	 * empty set after pruning means the key is no longer used.
	 */
	private final ConcurrentMap<ObjectHandle,Set<WeakReference<LunaTokenObject>>> HANDLE_REGISTRY =
		new ConcurrentHashMap<ObjectHandle,Set<WeakReference<LunaTokenObject>>>();
	/**
	 * Strong references to objects added since the last audit; each audit swaps this set with
	 * refGuardExit.
	 */
	private Set<LunaTokenObject> refGuardEntry =
		Collections.synchronizedSet(new HashSet<LunaTokenObject>());
	/**
	 * Holds the previous interval's additions and is cleared at the next audit after pruning, so
	 * an object added just before an audit stays reachable through two prune passes.
	 */
	private final AtomicReference<Set<LunaTokenObject>> refGuardExit =
		new AtomicReference<Set<LunaTokenObject>>(Collections.synchronizedSet(new HashSet<LunaTokenObject>()));

	/**
	 * Serialises audits with addReference, clearReferences and the device call in delete, and
	 * guards the shared session.
	 */
	private final Lock REG_LOCK = new ReentrantLock();
	
	private static class ObjectHandle {
		
		final int handle;
		final int slot;
		
		ObjectHandle(int handle, int slot) {
			this.handle = handle;
			this.slot = slot;
		}
		
		@Override
		public boolean equals(Object that) {
			if (this == that)
				return true;
			if (that == null || !(that instanceof ObjectHandle))
				return false;
			// Equality takes the slot too, so equal handles on different slots keep their own
			// registry entries.
			return this.handle == ((ObjectHandle)that).handle && this.slot == ((ObjectHandle)that).slot;
		}
		
		/**
		 * Uses only the handle; equal keys still hash alike because equals needs the same handle,
		 * and equal handles on different slots just share a bucket.
		 */
		@Override
		public int hashCode() {
			return handle;
		}
	}
	
	/**
	 * Lazily creates the single auditor; it does not start the thread.
	 */
	static synchronized SessionObjectAuditor getInstance() {
		if(instance == null) {
			instance = new SessionObjectAuditor();
		}
		
		return instance;
	}
	
	/**
	 * Daemon, so the auditor thread does not keep the JVM alive.
	 */
	private SessionObjectAuditor() {
		super("SessionObjectAuditor");
		setDaemon(true);
	}

	/**
	 * Loops forever: an interrupt during the sleep is only logged and the audit still runs, and
	 * any exception from an audit is logged so the next cycle goes ahead.
	 */
	public void run() {
		while(true) {
			try {
				Thread.sleep(AUDIT_PERIOD);
			} catch (InterruptedException iex) {
				log("Delete auditor interrupted");
			}
			try {
				auditTable();
			} catch (Exception ex) {
				log("Exception caught while auditing: " + ex.getMessage());
			}
		}
	}
	
	private void auditTable() {
		try {
			// Gives up this cycle rather than block if another caller of the lock holds it for more
			// than 2 seconds.
			if(!REG_LOCK.tryLock(2000, TimeUnit.MILLISECONDS))
				return;
		} catch (InterruptedException e) {
			// Interrupted while waiting for the lock: skip this cycle without touching the
			// registry.
			return;
		}
		try {
			final long start = System.currentTimeMillis();

			// Maps each slot to the handles on that slot whose reference sets are now empty.
			Map<Integer,List<ObjectHandle>> deadHandles = pruneTable();
			int numHandles = 0;
			
			for(Map.Entry<Integer,List<ObjectHandle>> slotHandles : deadHandles.entrySet()) {
				// Switches the shared session to this slot before deleting its keys.
				setSession(slotHandles.getKey());
				List<ObjectHandle> handles = slotHandles.getValue();
				
				// Entries leave the registry even when stopAudit is set or the delete below fails.
				for(ObjectHandle deadHandle : handles) {
					HANDLE_REGISTRY.remove(deadHandle);
				}
				
				if(!stopAudit) {
					// One batch call per slot; for example, dead handles 7 and 9 on slot 1 become
					// DeleteKeys(session, {7, 9}).
					int[] handleArray = new int[handles.size()];
					for(int i=0; i<handleArray.length; ++i)
						handleArray[i] = handles.get(i).handle;
					try {
						lapi.DeleteKeys(session.GetSessionHandle(), handleArray);
						// Counted only when the batch call returns without an exception.
						numHandles += handleArray.length;
					} catch (LunaException lex) {
						// A failed delete on one slot does not stop
						// the auditor from deleting keys on other slots.
					}
				}
			}

			// Frees the older guard set and makes it the new entry set, so objects added in the
			// interval just audited remain held until the following audit.
			refGuardExit.get().clear();
			refGuardEntry = refGuardExit.getAndSet(refGuardEntry);

			if(DEBUG) {
				long end = System.currentTimeMillis();
				log("------------------------");
				log("Auditor pruned and deleted " + numHandles + " keys in " + (end - start) + " ms");
				log("Handle table has " + HANDLE_REGISTRY.size() + " entries left");
			}
		} finally {
			REG_LOCK.unlock();
		}
	}
	
	/**
	 * Drops cleared weak references from every entry and returns the keys left with none, grouped
	 * by slot; for example, empty entries (7,1), (9,1) and (7,2) yield {1:[7,9], 2:[7]}. It does
	 * not remove entries itself.
	 */
	private Map<Integer,List<ObjectHandle>> pruneTable() {
		Map<Integer,List<ObjectHandle>> deadHandles =
			new HashMap<Integer,List<ObjectHandle>>();
		
		for(Map.Entry<ObjectHandle,Set<WeakReference<LunaTokenObject>>> entry :
				HANDLE_REGISTRY.entrySet()) {
			Set<WeakReference<LunaTokenObject>> refs = entry.getValue();
			// Locks the set as addReference and invalidateAll do, since the sets are plain
			// HashSets.
			synchronized(refs) {
				Iterator<WeakReference<LunaTokenObject>> refIter = refs.iterator();
				while(refIter.hasNext()) {
					LunaTokenObject referent = refIter.next().get();
					if(referent == null)
						refIter.remove();
				}
			}
			if(refs.isEmpty()) {
				// Key is unused
				ObjectHandle key = entry.getKey();
				List<ObjectHandle> slotHandles = deadHandles.get(key.slot);
				if(slotHandles == null) {
					slotHandles = new ArrayList<ObjectHandle>();
					deadHandles.put(key.slot, slotHandles);
				}
				slotHandles.add(key);
			}
		}
		
		return deadHandles;
	}
	
	/**
	 * Registers obj under its (handle, slot); objects with a handle of zero or below are ignored.
	 */
	void addReference(LunaTokenObject obj) {
		int handle = obj.GetHandle();
		if (handle <= 0) {
			return;
		}
		refGuardEntry.add(obj);
		
		WeakReference<LunaTokenObject> newRef =
			new WeakReference<LunaTokenObject>(obj);
		Set<WeakReference<LunaTokenObject>> newSet =
			new HashSet<WeakReference<LunaTokenObject>>(1);
		newSet.add(newRef);
		ObjectHandle newHandle = new ObjectHandle(handle, obj.getSlot());
		
		// Under the audit's lock, so an entry is never added to between its pruning and removal.
		REG_LOCK.lock();
		try {
			// When the key is already registered, putIfAbsent returns the existing set and the new
			// reference is added to that set instead.
			Set<WeakReference<LunaTokenObject>> refs =
				HANDLE_REGISTRY.putIfAbsent(newHandle, newSet);
			if(refs != null) {
				synchronized(refs) {
					refs.add(newRef);
				}
			}
		} finally {
			REG_LOCK.unlock();
		}
	}
	
	/**
	 * Deletes obj's key on the device and updates every other live object registered for the same
	 * key: with newHandle -1 they are marked deleted, otherwise they take newHandle. Exceptions
	 * from DeleteKey are not caught here.
	 */
	void delete(LunaTokenObject obj, int newHandle) {
		int handle = obj.GetHandle();
		if(handle <= 0) {
			return;
		}
		
		int slot = obj.getSlot();
		// The entry is removed first, so the auditor cannot later batch-delete this handle as
		// unused.
		Set<WeakReference<LunaTokenObject>> refs =
			HANDLE_REGISTRY.remove(new ObjectHandle(handle, slot));
		if(refs != null)
			invalidateAll(refs, newHandle);

		// The shared session is taken under the audit's lock, so the auditor can't swap it meanwhile.
		REG_LOCK.lock();
		try {
			setSession(slot);
			lapi.DeleteKey(session.GetSessionHandle(), handle);
		} finally {
			REG_LOCK.unlock();
		}
	}
	
	/**
	 * Forgets obj's key and marks all live objects registered for it as deleted, without deleting
	 * anything on the device.
	 */
	void release(LunaTokenObject obj) {
		int handle = obj.GetHandle();
		if (handle <= 0) {
			return;
		}

		int slot = obj.getSlot();
		Set<WeakReference<LunaTokenObject>> refs =
			HANDLE_REGISTRY.remove(new ObjectHandle(handle, slot));
		if(refs != null)
			invalidateAll(refs, -1);
	}
	
	/**
	 * Removes every entry on the given slot and marks its objects deleted; removing while
	 * iterating is allowed by ConcurrentHashMap's weakly consistent iterators.
	 */
	void clearReferences(int slot) {
		REG_LOCK.lock();
		try {
			for(ObjectHandle objHandle : HANDLE_REGISTRY.keySet()) {
				if(objHandle.slot == slot) {
					Set<WeakReference<LunaTokenObject>> refs =
						HANDLE_REGISTRY.remove(objHandle);
					invalidateAll(refs, -1);
				}
			}
		} finally {
			REG_LOCK.unlock();
		}
	}
	
	/**
	 * A newHandle of -1 means mark deleted; any other value repoints each object. References
	 * already cleared are skipped.
	 */
	private void invalidateAll(Set<WeakReference<LunaTokenObject>> refs, int newHandle) {
		LunaTokenObject lto;
		
		synchronized(refs) {
			for(WeakReference<LunaTokenObject> ref : refs) {
				lto = ref.get();
				if(lto == null)
					continue;
				if(newHandle == -1)
					lto.setDeleted();
				else
					lto.setNewHandle(newHandle);
			}
		}
	}
	
	/**
	 * Stops further device deletes and frees the auditor's session; the run loop does not read
	 * this flag, so audits keep pruning.
	 */
	void shutdown() {
		stopAudit = true;
		if(session != null)
			session.Free();
	}
	
	/**
	 * Keeps the current session if it is valid and on this slot. An invalid one is replaced
	 * without Free, while a valid one on another slot is freed before a session for this slot is
	 * fetched.
	 */
	private void setSession(int slot) {
		if(session == null || !session.StillValid())
			session = LunaSessionManager.getSession(slot);
		else if(session.getSlot() != slot) {
			session.Free();
			session = LunaSessionManager.getSession(slot);
		}
	}
	
	/**
	 * Writes msg to standard output as UTF-8 through a new auto-flushing stream; if UTF-8 is
	 * unsupported, the stack trace is printed and the message dropped.
	 */
	private void log(String msg) {
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(ps != null) {
			ps.println(msg);
			ps.flush();
		}
	}

}
