package com.soldetix.muse.proxy.util.limits;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  This class represents one usage limit counter and contains the <code>requests Count</code>, <code>transferred bytes</code> and <code>last update</code> fields.
 *  The update operation (<b>increment</b>) increases the requests counter and the transferred bytes counter and updates the last update time.
 * 
 * @see AtomicInteger
 * @see AtomicLong
 */
public class UsageLimitsCounter implements Serializable
{
   private static final long serialVersionUID = -4543675053437773062L;

   /**
    * The number of requests.
    */
   private AtomicInteger requestsCount = new AtomicInteger(0);

   /**
    *  The transferred bytes.
    */
   private AtomicLong transferredBytes = new AtomicLong(0);

   /**
    *  Field containing the time of the last update
   */
   private AtomicLong lastUpdate = new AtomicLong(0);

   /**
    * A snapshot with independent atomics. Each field is read separately, so the copy is not atomic
    * across fields.
    */
   public UsageLimitsCounter clone()
   {
      UsageLimitsCounter clone = new UsageLimitsCounter();
      clone.requestsCount = new AtomicInteger(this.requestsCount.get());
      clone.transferredBytes = new AtomicLong(this.transferredBytes.get());
      clone.lastUpdate = new AtomicLong(this.lastUpdate.get());
      return clone;
   }

   /**
    * Provides the number of requests
    *
    * @return int number of requests.
   */
   public int getRequestsCount()
   {
      return requestsCount.get();
   }

   /**
    * Atomically increases the requests counter and the transferred bytes counter with their given increments.
   *  Also update the laste udate time with the current time.
    * 
    * @param requestsCountIncrement
    * @param transferredBytesIncrement
    */
   public void increment(int requestsCountIncrement, long transferredBytesIncrement)
   {
      // Each field is updated atomically, but not all three together, so a reader can see the new
      // request count with the old byte count. The aggregator passes negative values to subtract.
      this.requestsCount.getAndAdd(requestsCountIncrement);
      this.transferredBytes.getAndAdd(transferredBytesIncrement);
      this.lastUpdate.set(System.currentTimeMillis());
   }

   /**
    * Atomically increases the requests counter with the given increment value.
   *  Also update the laste udate time with the current time.
    * 
    */
   public void incrementRequestsCount(int requestsCountIncrement)
   {
      this.requestsCount.getAndAdd(requestsCountIncrement);
      this.lastUpdate.set(System.currentTimeMillis());
   }

   public long getTransferredBytes()
   {
      return this.transferredBytes.get();
   }

   /**
    * Atomically increases the transferred bytes counter with the given increment value.
   *  Also update the laste udate time with the current time.
   * 
   * @param transferredBytesIncrement
   */
   public void incrementTransferredBytes(long transferredBytesIncrement)
   {
      this.transferredBytes.getAndAdd(transferredBytesIncrement);
      this.lastUpdate.set(System.currentTimeMillis());
   }

   public long getLastUpdate()
   {
      return this.lastUpdate.get();
   }

   /**
    * A null argument fails with a NullPointerException when it is unboxed.
    */
   public void setLastUpdate(Long lastUpdate)
   {
      this.lastUpdate.set(lastUpdate);
   }

   public void setRequestsCount(int requestsCount)
   {
      this.requestsCount.set(requestsCount);
   }

   public void setTransferredBytes(long transferredBytes)
   {
      this.transferredBytes.set(transferredBytes);
   }

   public static void main(String[] args)
   {
      int prev = -2147482648;
      int current = -2147480646;

      // Prints 2002; the int subtraction gives the exact delta whenever the real difference fits
      // in an int.
      System.out.println(current - prev);
   }
}
