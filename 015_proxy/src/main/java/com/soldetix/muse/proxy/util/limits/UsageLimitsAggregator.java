package com.soldetix.muse.proxy.util.limits;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The UsageLimitsAggregator is reponsible to keep the aggregated usage limits counters data.
 * 
 * @see ConcurrentLinkedQueue
 */
public class UsageLimitsAggregator implements Serializable
{
   private static final long serialVersionUID = 3696938758144316506L;

   /**
    * Will keep the last usage limits counters updates.
    *  The first element in the Queue is the oldest usage limits counters.
    * 
    * @see ConcurrentLinkedQueue
    */
   private ConcurrentLinkedQueue<UsageLimitsCounter> usageHistory;

   /**
    * Holds the counters computed from aggregation mechanism.
    * This are counters used in conjunction with the limits from the RULE in order to allow/deny or suspend users
    */
   private volatile UsageLimitsCounter totalUsageLimitsCounter;

   /**
    * Holds the "actuall" usage limits counters count sent by each user.
    */
   private volatile UsageLimitsCounter currentUsageLimitsCounter;

   /**
    * Holds the previous "actuall" usage limits counters count sent by each user.<br>
    * The aggregation compares this value with currentUsageLimitsCounter
    */
   private volatile UsageLimitsCounter previousUsageLimitsCounter;

   /**
    * Holds the RULE having the limits assigned
    * @see UsageLimitsRule
    */
   private UsageLimitsRule usageLimitsRule;

   /**
    * Holds the timestamp from which the ban time should start.
    * The value of the ref ban time is actually the last update time of an usage limits counter.
    */
   private volatile long banReferenceTime = System.currentTimeMillis();

   /**
    * The application ID.
    */
   private String applicationID = null;

   /**
    * The user name.
    */
   private String userName = null;

   /**
    * The source ID for which this aggregation correspond
    */
   private String sourceID = null;

   /**
    * Time interval (milliseconds) of the aggregated data in the queue - slide window.
    */
   private long historyInterval;

   /**
    * The interval is in minutes. Example: 5 minutes gives 5 * 60 * 1000 = 300,000 ms of history.
    */
   public UsageLimitsAggregator(UsageLimitsRule usageLimitsRule, String applicationID, String sourceID, String userName)
   {
      //convert the minutes into milliseconds
      this.historyInterval = usageLimitsRule.getInterval() * 60 * 1000;

      this.usageLimitsRule = usageLimitsRule;

      this.applicationID = applicationID;
      this.sourceID = sourceID;
      this.userName = userName;

      this.usageHistory = new ConcurrentLinkedQueue<UsageLimitsCounter>();

      this.totalUsageLimitsCounter = new UsageLimitsCounter(); // total aggregated counters
      this.currentUsageLimitsCounter = new UsageLimitsCounter(); // actual counters counted by the service
      this.previousUsageLimitsCounter = new UsageLimitsCounter(); // the previous counters count by the service
   }

   /**
    * This method will modify the totalUsageLimitsCounter by substracting the usage limits counters which are out of the interval window
    * and adding the counters used since the previous aggregation.
    *
    * @return <code>false</code> if the total requests count and the total transferred bytes are both positive, <code>true</code> otherwise.
    */
   public boolean aggregate()
   {
      // compute the start history with the current timestamp minus the historyMillis = Interval
      long startHistoryTimestamp = System.currentTimeMillis() - historyInterval;

      /* 
        1. remove the usage limits counters which are out of the time window and substract from total these counters
        --> at the and will be only the counters which are into the time window and will have the total representing this counters.
      */
      UsageLimitsCounter head = null;

      // Entries are appended in update order, so the oldest are at the head. Expiry can stop at
      // the first entry still inside the window.
      while ((head = usageHistory.peek()) != null)
      {
         if (head.getLastUpdate() < startHistoryTimestamp)
         {
            // time expired: must poll the head and decrement the total
            usageHistory.poll();
            // Subtracting via increment also sets the total's lastUpdate to now.
            totalUsageLimitsCounter.increment(0 - head.getRequestsCount(), (0 - head.getTransferredBytes()));
         }
         else
         {
            // no more expired entries ---> stop
            break;
         }
      }

      /*
         2. if the current counters were updated since the previous aggregation compute the counters which the user used in current interval (current actual counters - previous actual counters)
      */
      if (currentUsageLimitsCounter.getLastUpdate() != previousUsageLimitsCounter.getLastUpdate())
      {
         // compute the counters for current INTERVAL
         UsageLimitsCounter clone = currentUsageLimitsCounter.clone();
         // The interval usage is the delta between the snapshots. Example: previous 10 requests /
         // 4000 bytes and current 13 / 5500 give 3 requests / 1500 bytes.
         UsageLimitsCounter currentIntervalUsageLimitsCounter = new UsageLimitsCounter();
         currentIntervalUsageLimitsCounter.setRequestsCount(clone.getRequestsCount() - previousUsageLimitsCounter.getRequestsCount());
         currentIntervalUsageLimitsCounter.setTransferredBytes(clone.getTransferredBytes() - previousUsageLimitsCounter.getTransferredBytes());
         currentIntervalUsageLimitsCounter.setLastUpdate(clone.getLastUpdate());

         // put to the aggragator queue the counters for the current interval.
         usageHistory.add(currentIntervalUsageLimitsCounter);

         // increment the total
         totalUsageLimitsCounter.increment(currentIntervalUsageLimitsCounter.getRequestsCount(),
               currentIntervalUsageLimitsCounter.getTransferredBytes());

         // The ban starts from the time of the last counter update, not from the time of
         // aggregation.
         banReferenceTime = clone.getLastUpdate();

         // the current interval processing is completed ---> update the previous with the clone needed in process the current interval.
         this.previousUsageLimitsCounter = clone;
      }

      // 3. return false while both totals are positive
      if (totalUsageLimitsCounter.getRequestsCount() > 0 && totalUsageLimitsCounter.getTransferredBytes() > 0)
      {
         // The result is true when either total is zero or negative, meaning the window holds no
         // positive usage.
         return false;
      }
      else
      {
         return true;
      }
   }

   /**
    * This method will check if the total user aggregated counter are larger than the limits from the rule.
    * 
    * @return <code>true</code> if the rule limit is reached, <code>false</code> otherwise.
    * 
    * @see UsageLimitsRule
    */
   public boolean checkIfLimitIsExceed()
   {
      // A limit of 0 means no limit for that dimension. Only exceeding a limit suspends, so
      // reaching it exactly does not. With no rule, this always returns false.
      boolean suspendUser = false;
      if (usageLimitsRule != null)
      {
         // get rule limits
         int ruleMaxTransferredBytes = usageLimitsRule.getMaxTransferredBytes();
         int ruleMaxRequestsCount = usageLimitsRule.getMaxRequests();

         // verify limits
         if (ruleMaxRequestsCount != 0 && totalUsageLimitsCounter.getRequestsCount() > ruleMaxRequestsCount)
         {
            suspendUser = true;
         }
         if (ruleMaxTransferredBytes != 0 && totalUsageLimitsCounter.getTransferredBytes() > ruleMaxTransferredBytes)
         {
            suspendUser = true;
         }
      }
      return suspendUser;
   }

   // Getters and SETTERS
   public UsageLimitsCounter getTotalUsageLimitsCounter()
   {
      return totalUsageLimitsCounter;
   }

   public void setTotalUsageLimitsCounter(UsageLimitsCounter totalUsageLimitsCounter)
   {
      this.totalUsageLimitsCounter = totalUsageLimitsCounter;
   }

   public long getHistoryInterval()
   {
      return historyInterval;
   }

   public void setHistoryInterval(long historyInterval)
   {
      this.historyInterval = historyInterval;
   }

   public UsageLimitsCounter getCurrentUsageLimitsCounter()
   {
      return currentUsageLimitsCounter;
   }

   public void setCurrentUsageLimitsCounter(UsageLimitsCounter currentUsageLimitsCounter)
   {
      this.currentUsageLimitsCounter = currentUsageLimitsCounter;
   }

   public UsageLimitsRule getUsageLimitsRule()
   {
      return usageLimitsRule;
   }

   public void setUsageLimitsRule(UsageLimitsRule usageLimitsRule)
   {
      this.usageLimitsRule = usageLimitsRule;
   }

   public String getApplicationID()
   {
      return applicationID;
   }

   public void setApplicationID(String applicationID)
   {
      this.applicationID = applicationID;
   }

   public String getUserName()
   {
      return userName;
   }

   public void setUserName(String userName)
   {
      this.userName = userName;
   }

   public String getSourceID()
   {
      return sourceID;
   }

   public void setSourceID(String sourceID)
   {
      this.sourceID = sourceID;
   }

   /**
    * This method will return the banReferenceTime -  timestamp from which the ban time should start.
    * 
    * @return
    */
   public long getBanReferenceTime()
   {
      return banReferenceTime;
   }
}
