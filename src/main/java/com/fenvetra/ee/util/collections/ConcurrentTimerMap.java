/*
 * Keeps a thread-safe map whose entries are dropped by a periodic sweep once they are older than a
 * set period. Each key is wrapped together with the time it was first stored, and wrappers compare
 * by key alone, so get and remove can build a fresh wrapper and still find the stored entry. The
 * constructor schedules the sweep on the given scheduler at once, so no further call is needed to
 * start expiry.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentTimerMap<K, V>
{

   Map<KeyWrapper, V> concurrentMap = null;

   long period;

   public ConcurrentTimerMap(IAgentScheduledExecutorService scheduler, long delay, long period)
   {
      concurrentMap = new ConcurrentHashMap<KeyWrapper, V>();
      initTimer(scheduler, delay, period);
   }

   public ConcurrentTimerMap(IAgentScheduledExecutorService scheduler, long delay, long period, int initialCapacity)
   {
      concurrentMap = new ConcurrentHashMap<KeyWrapper, V>(initialCapacity);
      initTimer(scheduler, delay, period);
   }

   private void initTimer(IAgentScheduledExecutorService scheduler, long delay, long period)
   {
      this.period = period;
      // The same period is both the sweep interval and the age limit, so an entry lives between
      // one and about two periods: with period 1000, an entry stored 10 ms after a sweep is 990 ms
      // old at the next sweep and is kept, then removed at the one after.
      scheduler.scheduleAtFixedRate(new MapCleaner(), delay, period, AgentTimeUnit.MILLISECONDS);

   }

   public V put(K key, V value)
   {
      // The wrapper stamps the current time. For a key already present the map keeps its old
      // wrapper, so replacing the value does not restart the entry's age.
      return concurrentMap.put(new KeyWrapper(key), value);

   }

   public V get(K key)
   {
      return concurrentMap.get(new KeyWrapper(key));

   }

   public int size(){
     return concurrentMap.size();
   }
   
   public V remove(K key){
      return concurrentMap.remove(new KeyWrapper(key));
   }
   
   public V expireEntry(K key){
      return remove(key);
   }

   class MapCleaner implements IAgentRunnable
   {
      @Override
      public void run()
      {
         Set<KeyWrapper> keys = concurrentMap.keySet();
         long now = System.currentTimeMillis();
         for (KeyWrapper wrapper : keys)
         {
            // The age must exceed period strictly; removing while iterating a ConcurrentHashMap
            // key set does not throw.
            if (now - wrapper.inTime > period)
            {
               expireEntry(wrapper.key);
            }
         }
      }
   }

   class KeyWrapper
   {
      K key;
      long inTime;

      KeyWrapper(K key)
      {
         this.key = key;
         inTime = System.currentTimeMillis();
      }

      /**
       * Only the key takes part in equality and hashing, never inTime; a null key is allowed
       * through the wrapper and hashes to 0.
       */
      @Override
      public boolean equals(Object o)
      {
         if (this == o)
         {
            return true;
         }
         if (o == null || getClass() != o.getClass())
         {
            return false;
         }

         KeyWrapper that = (KeyWrapper) o;

         if (key != null ? !key.equals(that.key) : that.key != null)
         {
            return false;
         }

         return true;
      }

      @Override
      public int hashCode()
      {
         return key != null ? key.hashCode() : 0;
      }

   }

}
