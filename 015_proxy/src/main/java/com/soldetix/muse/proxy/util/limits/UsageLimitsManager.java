package com.soldetix.muse.proxy.util.limits;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.ApplicationDefinition;
import com.soldetix.muse.proxy.handler.web.UsageLimitsLoaderXml;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Manages the usage limits rules and the requests counters aggregated from the users
 * requests and responses handled by the proxy.
 * <p>
 * The load() method reads the usage limits XML configuration defined for each application
 * and stores the rules defined for each application as a list of {@link UsageLimitsRule}.
 * </p>
 * <p>
 * There are 2 processors defined in this class: one for handling the incoming events produced
 * from processing the users requests -
 * {@link UsageLimitsRequestEventsProcessor} and another one that aggregates
 * all requests stored in this container and check if any limit is exceeded -
 * {@link UsageLimitsCountersAggregatorProcessor}.
 * </p>
 * <p>
 * When running periodically, {@link UsageLimitsCountersAggregatorProcessor} aggregates the
 * counters, removes the expired ones and suspends the users exceeding a rule that has the
 * ban flag set. Suspended users whose ban time elapsed are reactivated.
 * </p>
 * <p>
 * When the usage limits configuration is refreshed, the existing counters are kept for
 * the rules that still match them and removed otherwise.
 * </p>
 */
public class UsageLimitsManager {

	/**
	 * Simple date format used for exporting the date as CSV column.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	/**
	 * The CSV file header constant.
	 */
	private static final Object[] CSV_FILE_HEADER = new Object[] {
		"Application ID",
		"User name",
		"Usage limit counter ID",
		"Request count",
		"Transferred megabytes",
		"Last update",
		"Rule ID",
		"Rule interval",
		"Rule ban time",
		"Rule max requests",
		"Rule max traffic(MB)"
	};

	/**
	 * Defines how long to wait to acquire write/read lock for usage limits processor.
	 */
	private static final int MAX_WAIT_TIME = 60*1000;

	/**
	 * The maximum number of requests events allowed in the queue. If the the
	 * number of requests reaches this limit then only the last requests are ignored untill
	 * some of the requests are consumed (processed).
	 * 
	 * 32768 = 32K
	 */
	private static final int MAX_SIZE_BLOCKING_QUEUE = 32768;

	/**
	 * The maximum sized that can be stored in this ingestion queue. If reached then
	 * no other events will be accepted, unless some of them are consumed by the
	 * processor.
	 */
	private int maxSize = MAX_SIZE_BLOCKING_QUEUE;

	/**
	 * Defines the time to wait for putting a new object into handled requests queue. If
	 * rate of handled requests exceeds this time then the limiting will not work properly
	 * for a while, but this is not a big issue if the rate is not increasing for a long time
	 * frame.
	 */
	private static final int WAIT_TIME_PROCESS_COUNTERS = 500;

	/**
	 * Defines the time in millis seconds to wait for the processor threads to
	 * stop.
	 */
	private static final int MAX_WAIT_TIME_SHUTDOWN = 1000;
	/**
	 * The default sampling rate (one minute) for checking if users have
	 * exceeded the usage limits rules. If rate set to 0 the users will not be checked.
	 */
	public static final int USAGE_LIMITS_SAMPLING_RATE = 1;

	/**
	 * The name of the persistent file used for storing usages limits counters.
	 */
	public static final String USAGE_LIMITS_COUNTERS_FILE_NAME = "_rwpUsageLimitsCounters";

	/**
	 * The persistent file used for storing and aggregators beetween node restarts.
	 */
	private File usageLimitsCountersPersistentFile = null;

	/**
	 * The usage limits counters map.
	 */
	private volatile Map<String, UsageLimitsAggregator> usageLimitsCounters = null;

	/**
	 * The usage limits rules map -> each application identifier has a list of defined usage limits.
	 */
	private volatile Map<String, List<UsageLimitsRule>> rules = null;

	/**
	 * The list of configuration usage limits file XML definitions signatures.
	 */
	private Map<String, String> usageLimitsConfigurationSignatures = null;

	/**
	 * The event based users requests counters.
	 */
	private BlockingQueue<UsageLimitsRequestEvent> handledRequestsCountersQueue = null;

	/**
	 * Define a lock when refreshing usage limits rules and aggregating the counters. . This is needed
	 * because after rules are refreshed, the previos counters that are out from rules should be removed.
	 */
	private ReentrantReadWriteLock reentrantLock = null;

	/**
	 * The usage limits counters aggregator processor responsible for calculating any matching
	 * user's usage limits rule and updating the original limits based on this rules.
	 */
	private UsageLimitsCountersAggregatorProcessor usageLimitsCountersAggregatorProcessor = null;

	/**
	 * The usage limits request events processor collecting the bytes and requests counters
	 * for each application.
	 */
	private UsageLimitsRequestEventsProcessor usageLimitsRequestEventsProcessor = null;

	/**
	 * The usage limits loader XML instance.
	 */
	private UsageLimitsLoaderXml usageLimitsLoaderXml = UsageLimitsLoaderXml.getInstance();

	/**
	 * Creates the users requests events handler and the usage limits counters aggregator processor.
	 */
	public UsageLimitsManager() {

		usageLimitsCounters = new ConcurrentHashMap<String, UsageLimitsAggregator>();

		//check if from proxy options was defined other max unprocessed events
		int cfgSize = MuseProxy.getOptions().getInteger("USAGE_LIMITS_MAX_QUEUE");
		// A value of 0 or less keeps the default capacity of 32768 events.
		if(cfgSize > 0) {
			maxSize = cfgSize;
		}
		// The bounded capacity is what makes ingest() drop events under sustained overload instead
		// of growing memory.
		handledRequestsCountersQueue = new LinkedBlockingQueue<UsageLimitsRequestEvent>(maxSize);
		rules = new ConcurrentHashMap<String, List<UsageLimitsRule>>();
		usageLimitsConfigurationSignatures = new ConcurrentHashMap<String, String>();
		// The fair lock hands the lock to waiting threads roughly in arrival order, so a waiting
		// writer (aggregation, rule refresh) is not held off indefinitely by a stream of readers.
		reentrantLock = new ReentrantReadWriteLock(true);
		usageLimitsCountersPersistentFile = new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY").
				concat(File.separator).concat(USAGE_LIMITS_COUNTERS_FILE_NAME));

		// The processors are only created here. load() or startProcessorTasks starts them.
		usageLimitsRequestEventsProcessor = new UsageLimitsRequestEventsProcessor();

		usageLimitsCountersAggregatorProcessor = new UsageLimitsCountersAggregatorProcessor();
	}

	/**
	 * Starts the usage limits processor tasks.
	 * @param usageLimitSampleRate the sampling time defined for aggregating requests counters
	 * and for reactivating suspended users (in minutes).
	 */
	public synchronized void startProcessorTasks(int usageLimitSampleRate) {

		this.usageLimitsRequestEventsProcessor.start();
		// Both start methods return early while already running. Calling this again, as every
		// load() does, therefore keeps the original sampling rate until the processors are
		// stopped.
		this.usageLimitsCountersAggregatorProcessor.start(usageLimitSampleRate);
	}

	/**
	 * Stop the usages limits processor tasks.
	 */
	public synchronized void stopProcessorTasks() {

		// Each stop returns early when its processor is not running, so calling stopProcessorTasks
		// twice is harmless.
		this.usageLimitsRequestEventsProcessor.stop();
		this.usageLimitsCountersAggregatorProcessor.stop();
	}

	/**
	 * The thread processing incoming requests events.
	 *
	 */
	private class UsageLimitsRequestEventsProcessor implements Runnable {

		/**
		 * A special Request Event flagging the stop of the aggregator requests thread.
		 */
		private final UsageLimitsRequestEvent POISON_INSTANCE = new UsageLimitsRequestEvent("", "", "", 0, 0);

		/**
		 * 	The running flag for usage limits incoming requests handler.
		 */
		private volatile boolean running = false;

		/**
		 * The thread that ingests all incoming requests information handled by the proxy.
		 */
		private Thread aggregateHandlerRequestsThread = null;

		/**
		 * Runs the aggregated requests statistics thread.
		 */
		public void run() {

			// The running flag is checked only between events. After stop(), the thread exits
			// after handling at most one more event, and any events still queued stay in the
			// queue.
			while(running) {

				try {

					// take() blocks until an event arrives. The poison event is recognised by
					// identity, so a real event with the same empty values is still processed.
					UsageLimitsRequestEvent usageLimitsRequestEvent = handledRequestsCountersQueue.take();

					//check if this is a poison to stop the processing
					if (usageLimitsRequestEvent == POISON_INSTANCE) {
						//don't process anything, but exit from the while
					} else {
						handleRequestEvent(usageLimitsRequestEvent);
					}
				} catch(Exception e) {
					// Every failure, including an interrupted take(), is logged and the loop
					// continues while running is true, so one bad event does not end ingestion.
					MuseProxy.log(1, this, "Thread Request Event Processor failed to process an event: " + e.getMessage());
				}
			}
		}

		/**
		 * Starts the incoming requests aggregator in a new daemon thread.
		 */
		public synchronized void start() {

			if (running) return;

			running = true;

			// A daemon thread does not keep the JVM alive on shutdown.
			aggregateHandlerRequestsThread = new Thread(this, "Process requests statistics events");
			aggregateHandlerRequestsThread.setDaemon(true);

			try {
				aggregateHandlerRequestsThread.start();
			} catch (IllegalStateException e) {
				MuseProxy.log(2, this, "Thread Aggregate handler requests was already started.");
			}

			MuseProxy.log(4, this, "Started UsageLimitsRequestEventsProcessor thread.");
		}

		/**
		 * Gently stops the incoming request events aggregator.
		 */
		public synchronized void stop() {

			if (!running) return;

			running = false;

			//the thread is not running so send a flag via queue to it so it will stop
			if(handledRequestsCountersQueue.isEmpty()) {

				//we can send the poison only if is blocked waiting
				try {
					// The poison event is sent only when the queue is empty, because that is when
					// the thread may be blocked in take(). With a non-empty queue, take() returns
					// on its own and the flag check ends the loop.
					handledRequestsCountersQueue.put(POISON_INSTANCE);
				} catch (InterruptedException e) {}
			}

			if(aggregateHandlerRequestsThread.isAlive()) {

				//wait to die for 1 sec
				try {
					// This waits at most MAX_WAIT_TIME_SHUTDOWN (1000 ms). The worker is
					// interrupted only if the stopping thread itself is interrupted while waiting.
					aggregateHandlerRequestsThread.join(MAX_WAIT_TIME_SHUTDOWN);
				} catch (InterruptedException e) {
					aggregateHandlerRequestsThread.interrupt();
				}
			}

			MuseProxy.log(4, this, "Stopped UsageLimitsRequestEventsProcessor thread.");
		}

	}

	/**
	 * The processor that aggregates request counters at a certain
	 * system time interval.
	 *
	 */
	private class UsageLimitsCountersAggregatorProcessor implements Runnable {

		/**
		 * 	The running flag for usage limits incoming requests handler.
		 */
		private volatile boolean running = false;

		/**
		 * The scheduled Thread executor service used for aggregating the requests per user and source
		 * and to reactivate the suspended users.
		 */
		private ScheduledExecutorService scheduledUsageLimitsAggregatorService = null;

		/**
		 * Runs the requests counters aggregation and reactivates any suspended user.
		 */
		public void run() {

			try {
				// Aggregation runs before reactivation, so users banned in this pass are already
				// on the suspended list when expired bans are checked against the current time.
				// Throwable is caught because a periodic task that throws gets no further runs
				// from scheduleAtFixedRate.
				aggregateUsageLimitsCounters(true);
				reactivateSuspendedUsers();
			} catch(Throwable t) {

				//this is a job executed as schedule. Just in case something goes wrong, catch
				//the exception so the job stays scheduled
				MuseProxy.log(1, this, "Unexpected exception while aggregating usage limits counters or while reactivating suspended users: " +
				MuseProxyServerUtils.getStackTrace(t));
			}

		}

		/**
		 * Starts the scheduled executor service to aggregate the requests counters.
		 * @param usageLimitSampleRate the rate to aggregate the requests in minutes.
		 */
		public synchronized void start(int usageLimitSampleRate) {

			if (running) return;

			// A rate of 0 or less schedules nothing and leaves running false. stop() is then a
			// no-op, and a later start with a positive rate can still schedule the task.
			if(usageLimitSampleRate > 0) {

				running = true;
				scheduledUsageLimitsAggregatorService = Executors.newSingleThreadScheduledExecutor();
				// The initial delay equals the period, so the first run comes one period after
				// start. For example, a rate of 1 runs after 1 minute and then every minute. On a
				// single-thread executor, runs never overlap.
				scheduledUsageLimitsAggregatorService.scheduleAtFixedRate(this, usageLimitSampleRate, usageLimitSampleRate, TimeUnit.MINUTES);

				MuseProxy.log(4, this, "Started " + UsageLimitsCountersAggregatorProcessor.class.getSimpleName()
								+ ". This is scheduled to run at each " + usageLimitSampleRate + " minutes.");
			}
		}

		/**
		 * Gently stops the scheduled executor service
		 */
		public synchronized void stop() {

			if (!running) return;

			running = false;

			// shutdownNow interrupts a run in progress; awaitTermination then waits up to 1000 ms
			// for it to finish.
			scheduledUsageLimitsAggregatorService.shutdownNow();

			try {
				if(scheduledUsageLimitsAggregatorService.awaitTermination(MAX_WAIT_TIME_SHUTDOWN, TimeUnit.MILLISECONDS)) {
					MuseProxy.log(4, this, "Stopped " +  UsageLimitsCountersAggregatorProcessor.class.getSimpleName() + ".");
				} else {
					MuseProxy.log(2, this, "Failed to shut down scheduled executor service because timeout elapsed before termination.");
				}
			} catch (InterruptedException e) {
				MuseProxy.log(2, this, "Failed to shut down scheduled executor service because was interrupted while waiting.");
			}
		}

	}

	/**
	 * Aggregates the usage limits counters taking into account their last updated date.
	 * @param banUsers should users exceeding the rules be banned.
	 */
	private void aggregateUsageLimitsCounters(boolean banUsers) {

		//acquire the lock to aggregate both USER and SOURCEIP
		boolean aquireWriteLock = false;
		// The write lock is held for the whole sweep, so event handling and rule refresh cannot
		// add, remove or re-rule counters while they are aggregated. If the lock is not obtained
		// within 60 s, this pass does nothing.
		try {
			//we need to be sure that the aggregator thread will not be interrupted by
			//usage limits rules being refreshed
			aquireWriteLock = lockCountersForWrite();
			if(aquireWriteLock) {

				SuspendedUsersManager suspendedUsersManager = MuseProxy.getSuspendedUsersManager();
				for(Map.Entry<String, UsageLimitsAggregator> entry : usageLimitsCounters.entrySet()) {

					UsageLimitsAggregator usageLimitsAggregator = entry.getValue();
					// aggregate() reports whether the counter has expired. Expired entries are
					// removed during iteration, which the ConcurrentHashMap created in the
					// constructor allows.
					boolean isExpired = usageLimitsAggregator.aggregate();
					//check if the current counter based on the last entry date should be expired
					if(isExpired) {

						//this user should be expired from current timeline
						usageLimitsCounters.remove(entry.getKey());
					} else {

						//check if current application/user is exceeding its limits for the current rule
						if(banUsers && usageLimitsAggregator.checkIfLimitIsExceed()) {
	
							String applicationID = usageLimitsAggregator.getApplicationID();
							String userName = usageLimitsAggregator.getUserName();
							UsageLimitsRule ulRule = usageLimitsAggregator.getUsageLimitsRule();
							// A counter without a rule is neither banned nor logged.
							if (ulRule != null) {
								//check first if this rule has defined the "BAN" flag
								if(ulRule.isTriggerBan()) {
									
									//try to add this user to suspended list
									int banTime = usageLimitsAggregator.getUsageLimitsRule().getBanTime();
									//get the reference time in millis from start of counting the limits
									long refBanTime = usageLimitsAggregator.getBanReferenceTime();
									// A false result means the user was already suspended, so an
									// existing ban is not restarted. The ban length is in minutes
									// and counts from the aggregator's reference time.
									boolean suspendedUser = suspendedUsersManager.suspendUser(applicationID, userName, refBanTime, banTime);
									if(suspendedUser) {
	
										MuseProxy.log(4, this, "User [" + userName + "] from application [" + applicationID + "] exceeded the limits from rule [" +
											ulRule.getId() + "]. Ban for next " + banTime + " minutes.");
									} else {
	
										MuseProxy.log(4, this, "User [" + userName + "] from application [" + applicationID + "] exceeded the limits from rule [" +
											ulRule.getId() + "]. User is already baned.");
									}
								} else {
									
									MuseProxy.log(4, this, "User [" + userName + "] from application [" + applicationID + "] exceeded the limits from rule [" +
											ulRule.getId() + "]. User is not banned as the BAN flag is false.");
								}
							}
						}
					}
				}
	
			} //end aquireWriteLock for processing incoming requests stats
		} finally {
			if (aquireWriteLock) unlockCountersForWrite();
		}
	}

	/**
	 * Unsuspend any user which BAN time elapsed.
	 */
	private void reactivateSuspendedUsers() {

		SuspendedUsersManager suspendedUsersManager = MuseProxy.getSuspendedUsersManager();
		suspendedUsersManager.unsuspendUsersIfBanTimeExpired(System.currentTimeMillis());
	}

	/**
	 * Handles a user request.
	 * @param usageLimitsRequestEvent the request event information.
	 */
	private void handleRequestEvent(UsageLimitsRequestEvent usageLimitsRequestEvent) {

		String applicationID = usageLimitsRequestEvent.getApplicationID();
		String sourceID = usageLimitsRequestEvent.getSourceID();
		String userName = usageLimitsRequestEvent.getUserName();
		int transferredRequest = usageLimitsRequestEvent.getTransferredRequest();
		int transferredBytes = usageLimitsRequestEvent.getTransferredBytes();

		// check if any matching rule is defined for this user
		List<UsageLimitsRule> usageLimitsRules = rules.get(applicationID);
		// Events for applications without rules create no counters and are dropped.
		if (usageLimitsRules != null) {
			for(UsageLimitsRule usageLimitsRule : usageLimitsRules) {
				// this returns a list of all existing keys or null if no match rule was
				// found for the variable keys created dynamically from source a user
				Set<String> matchPatterns = usageLimitsRule.getMatchPatterns(applicationID, userName, sourceID);
				// A null result means this rule does not apply to the event. One event can update
				// several counters: one per returned pattern and per matching rule.
				if(matchPatterns != null) {

					boolean aquiredLock = false;
					try {
						// The lock is taken once per matching rule, not once per event. If it is
						// not obtained within 60 s, the event is not counted for this rule.
						aquiredLock = lockCountersForWrite();
						if(aquiredLock) {

							for(String matchPattern : matchPatterns) {

								UsageLimitsAggregator usageLimitsAggregator = usageLimitsCounters.get(matchPattern);

								//create a new usageLimitsAggregator for this user and application pattern 
								if(usageLimitsAggregator == null) {

									// An aggregator is bound to the rule that first produced its
									// key. When the key already exists, the existing aggregator
									// and its rule are reused.
									usageLimitsAggregator = new UsageLimitsAggregator(usageLimitsRule, applicationID, sourceID, userName);
								}
								// store the aggregator under the matching key
								usageLimitsCounters.put(matchPattern, usageLimitsAggregator);
								// now update the current counter with this data
								usageLimitsAggregator.getCurrentUsageLimitsCounter().increment(transferredRequest, transferredBytes);
							}
						}
					} finally {

						if (aquiredLock) unlockCountersForWrite();
					}
				}
			}
		}
	}

	/**
	 * Clears all usage limits counters for a list of applications.
	 * @param applicationIds the application IDs which usage limits to be cleared.
	 * @param removeRules also remove rules.
	 */
	public void removeUsageLimitsCountersForApplications(List<String> applicationIds, boolean removeRules) {

		// Counters are collected under the read lock and removed under the write lock in a second
		// step. A ReentrantReadWriteLock cannot upgrade a held read lock to a write lock, so the
		// read lock must be released first; otherwise the write tryLock would just wait out the 60
		// second timeout and fail.
		List<String> usageCountersToDelete = new ArrayList<String>();
		if (applicationIds != null && !applicationIds.isEmpty()) {

			boolean aquiredLock = false;
			try {
				aquiredLock = lockCountersForRead();
				if(aquiredLock) {
	
					//iterate and found the usageLimitsCounters for the application id to be removed
					for(Entry<String, UsageLimitsAggregator> usageLimitsCounter : usageLimitsCounters.entrySet()) {
	
						String counterKey = usageLimitsCounter.getKey();
						String userApplicationID = usageLimitsCounter.getValue().getApplicationID();
						if(applicationIds.contains(userApplicationID)) {
	
							usageCountersToDelete.add(counterKey);
						}
					}
				} //end aquiredLock process counters
			} finally {
				if(aquiredLock) unlockCountersForRead();
			}
	
	
			if (!usageCountersToDelete.isEmpty()) {
	
				//delete the usage counters
				try {
					aquiredLock = lockCountersForWrite();
					if(aquiredLock) {
	
						for(String usageLimitsCounterKey : usageCountersToDelete) {
	
							usageLimitsCounters.remove(usageLimitsCounterKey);
						}
					}
				} finally {
					if (aquiredLock) unlockCountersForWrite();
				}
			}
		}


		//unsuspend any suspended user that belongs to current application
		//and was suspended from this resource
		MuseProxy.getSuspendedUsersManager().unsuspendUsers(applicationIds);
		
		// Rules and signatures are dropped after the counters. Dropping a signature makes
		// detectChangedUsageLimits treat the application as new on its next appearance.
		if (removeRules) {
			for (String appId : applicationIds) {
				
				rules.remove(appId);
				usageLimitsConfigurationSignatures.remove(appId);
			}
		}
	}

	/**
	 * Remove the user's counters from memory.
	 * @param appUserID the key of the users usage counters entries.
	 */
	public void removeUsageLimitsCounters(String appUserID) {

		List<String> usageLimitsCounterKeysToDelete = new ArrayList<String>();
		// Only a key that parses into exactly two tokens (application and user) removes anything.
		// Matching uses the aggregator fields rather than the map key, so every counter of that
		// user is removed, under any rule or pattern.
		String[] keyTokens = UsageLimitsKeyFormatUtils.parseKey(appUserID);
		if(keyTokens != null && keyTokens.length == 2) {

			String applicationId = keyTokens[0];
			String userName = keyTokens[1];

			boolean aquiredReadLock = false;

			try {

				aquiredReadLock = lockCountersForRead();
				if(aquiredReadLock) {

					//iterate to delete the usage counters
					for(Entry<String, UsageLimitsAggregator> usageLimitCounterEntry : usageLimitsCounters.entrySet()) {

						UsageLimitsAggregator usageLimitsAggregator = usageLimitCounterEntry.getValue();

						//check if this application and user are existing into the usageLimitsCounters map
						//and marks them to be deleted
						if(applicationId.equals(usageLimitsAggregator.getApplicationID()) &&
							userName.equals(usageLimitsAggregator.getUserName())) {

							usageLimitsCounterKeysToDelete.add(usageLimitCounterEntry.getKey());
						}
					}
				} //end aquiredReadLock 

			} finally {
				//we need to release reading lock for deleting keys (no memory is touched)
				if(aquiredReadLock) unlockCountersForRead();
			}

			if(!usageLimitsCounterKeysToDelete.isEmpty()) {

				boolean aquiredWriteLock = false;
				try {

					aquiredWriteLock = lockCountersForWrite();
					if(aquiredWriteLock) {

						//delete current user keys
						for(String key : usageLimitsCounterKeysToDelete) {

							usageLimitsCounters.remove(key); 
						}
					}

				} finally {
					if(aquiredWriteLock) unlockCountersForWrite();
				}
			}
		}
	}
	
	/**
	 * Refreshes the defined rules for usage limits per given application.
	 * @param rules the rules with the limits defined on the usage limits XML
	 */
	public void cleanupAndRefreshUsageLimitsCounters(Map<String, List<UsageLimitsRule>> rules) {

		// Only applications present in the given map are checked. Counters of all other
		// applications are kept unchanged, unlike the no-argument overload.
		if (!rules.isEmpty()) {
			
			boolean aquiredWriteLock = false;
			
			List<String> keysToDelete = new ArrayList<String>();
			
			if (!usageLimitsCounters.isEmpty()) {
				
				try {
					aquiredWriteLock = lockCountersForWrite();
					if (aquiredWriteLock) {
						
						for(Map.Entry<String, UsageLimitsAggregator> entry : usageLimitsCounters.entrySet()) {
							
							String mapKey = entry.getKey();
							UsageLimitsAggregator usageLimitsAggregator = entry.getValue();
							UsageLimitsRule currentUsageLimitsRule = usageLimitsAggregator.getUsageLimitsRule();
		
							String applicationIdForUser = usageLimitsAggregator.getApplicationID();
							List<UsageLimitsRule> usageLimitsRules = rules.get(applicationIdForUser);
							
							//check first if there are rule defined for this application
							if(usageLimitsRules != null && !usageLimitsRules.isEmpty()) {
		
								UsageLimitsRule foundUserUsageLimitsRule = null;
								for(UsageLimitsRule userUsageLimitsRule : usageLimitsRules) {
									
									// Rules are matched by id. matchKey then confirms the changed
									// rule still produces this counter's key, so the counts
									// survive a rule edit only when the key stays valid.
									if(currentUsageLimitsRule.getId().equals(userUsageLimitsRule.getId())) {
		
										foundUserUsageLimitsRule = userUsageLimitsRule;
										break;
									}
								}
								
								if(foundUserUsageLimitsRule != null) {
		
									String applicationID = usageLimitsAggregator.getApplicationID();
									String userName = usageLimitsAggregator.getUserName();
									String sourceID = usageLimitsAggregator.getSourceID();
									
									//check that the new matching rules are still matching these existing context
									//counters
									if(foundUserUsageLimitsRule.matchKey(applicationID, userName, sourceID, mapKey)) {
		
										//refresh the limits
										usageLimitsAggregator.setUsageLimitsRule(foundUserUsageLimitsRule);
									} else {
		
										//delete from map the counters for this user
										keysToDelete.add(mapKey);
									}
		
								} else {
		
									//no matching rule found for this counters, so delete it
									keysToDelete.add(mapKey);
								}
		
							} 
						}
	
						//delete all unmatched counters from map
						for(String mapKeyToDelete : keysToDelete) {
							// Removal is done after the scan so the iteration and the decisions
							// are based on one consistent view of the map.
							usageLimitsCounters.remove(mapKeyToDelete);
						}
					}
					
				} finally {
					if (aquiredWriteLock) unlockCountersForWrite();
				}
				
			}
		}
	}

	/**
	 * Refreshes all counters against the current rules, removing the counters without a
	 * matching rule and unsuspending the users of applications that no longer define rules.
	 */
    public void cleanupAndRefreshUsageLimitsCounters() {
        // This checks against the current rules field. The counters of an application with no
        // rules left are deleted, and that application's users are unsuspended.
        if (!usageLimitsCounters.isEmpty()) {
            boolean aquiredWriteLock = false;
            try {
                aquiredWriteLock = lockCountersForWrite();
                if (aquiredWriteLock) {
                    List<String> countersKeysToDelete = new ArrayList<String>();
                    Set<String> deletedApplications = new HashSet<String>();
                    for(Entry<String, UsageLimitsAggregator> counterEntry : usageLimitsCounters.entrySet()) {
                        String counterKey = counterEntry.getKey();
                        UsageLimitsAggregator usageLimitsAggregator = counterEntry.getValue();

                        UsageLimitsRule counterUsageLimitsRule = usageLimitsAggregator.getUsageLimitsRule();
                        String counterApplicationId = usageLimitsAggregator.getApplicationID();
                        List<UsageLimitsRule> usageLimitsRules = rules.get(counterApplicationId);
                        if(usageLimitsRules != null && !usageLimitsRules.isEmpty()) {
                            UsageLimitsRule foundUserUsageLimitsRule = null;
                            for(UsageLimitsRule userUsageLimitsRule : usageLimitsRules) {
                                if(counterUsageLimitsRule.getId().equals(userUsageLimitsRule.getId())) {
                                    foundUserUsageLimitsRule = userUsageLimitsRule;
                                    break;
                                }
                            }

                            if(foundUserUsageLimitsRule != null) {
                                String applicationID = usageLimitsAggregator.getApplicationID();
                                String userName = usageLimitsAggregator.getUserName();
                                String sourceID = usageLimitsAggregator.getSourceID();
                                if(foundUserUsageLimitsRule.matchKey(applicationID, userName, sourceID, counterKey)) {
                                    usageLimitsAggregator.setUsageLimitsRule(foundUserUsageLimitsRule);
                                } else {
                                    countersKeysToDelete.add(counterKey);
                                }
                            } else {
                                countersKeysToDelete.add(counterKey);
                            }
                        } else {
                            countersKeysToDelete.add(counterKey);
                            deletedApplications.add(counterApplicationId);
                        }
                    }

                    for(String mapKeyToDelete : countersKeysToDelete) {
                        usageLimitsCounters.remove(mapKeyToDelete);
                    }

                    // Only applications that still had counters are unsuspended here. Suspended
                    // users of applications without counters are not touched.
                    MuseProxy.getSuspendedUsersManager().unsuspendUsers(deletedApplications);
                }
            } finally {
                if (aquiredWriteLock) unlockCountersForWrite();
            }
        }
    }

	/**
	 * Cleanup the counters and rules that are related to an application that
	 * is deleted.
	 * @param currentAppsWithLimits the current applications that have usage limits defined
	 * @return the list of application IDs that were removed.
	 */
	public List<String> cleanupDeletedApplicationsUsageLimits(List<String> currentAppsWithLimits) {

		List<String> applicationIdsRemoved = new ArrayList<String>();

		// Every application that has rules but is missing from currentAppsWithLimits is removed
		// together with its rules, signatures, counters and suspensions.
		for (String applicationId : rules.keySet()) {

			if (!currentAppsWithLimits.contains(applicationId)) {

				applicationIdsRemoved.add(applicationId);
			}
		}

		removeUsageLimitsCountersForApplications(applicationIdsRemoved, true);

		return applicationIdsRemoved;
	}

	/**
	 * Ingest a new request handled by the proxy. The event is queued and processed
	 * later on a separate thread.
	 * <p>
	 * If queue stays full for the waiting time because some of the events were not yet
	 * processed then this request is just ignored.
	 * </p>
	 * @param usageLimitsRequestEvent the usage limits request event
	 */
	public void ingest(UsageLimitsRequestEvent usageLimitsRequestEvent) {

		try {
			// The calling request thread waits up to WAIT_TIME_PROCESS_COUNTERS (500 ms) for queue
			// space. After that, the event is dropped with only a log entry.
			if (!handledRequestsCountersQueue.offer(usageLimitsRequestEvent, WAIT_TIME_PROCESS_COUNTERS, TimeUnit.MILLISECONDS)) {
				MuseProxy.log(2, this, "Ignore updating usage limits counter. The processing queue is full.");
			}
		} catch(InterruptedException ie) {
			MuseProxy.log(2, this, "The usage limits ingestion process was interrupted.");
		}
	}

	/**
	 * Load all usage limits XML definitions, parse them and save them into memory.
	 * @throws Exception in case of error.
	 */
	public void load(List<ApplicationDefinition> applicationDefinitions) throws Exception {

		// this will be filled with each configuration file application xml hash signatures
		Map<String, String> usageLimitsFilesSignature = new HashMap<String, String>();
		// This local map shadows the rules field. The field is updated by
		// addApplicationsUsageLimitsRules before cleanup, because cleanup reads the field.
		Map<String, List<UsageLimitsRule>> rules = usageLimitsLoaderXml.load(applicationDefinitions, usageLimitsFilesSignature);
		// add to the main list the rules for each application
		addApplicationsUsageLimitsRules(rules, usageLimitsFilesSignature);
		// now loop the rules and cleanup the usage counters and attach the
		// refreshed rule
		cleanupAndRefreshUsageLimitsCounters();

		// The sampling rate comes from the loader, so it is known only after the configuration has
		// been parsed.
		startProcessorTasks(usageLimitsLoaderXml.getUsageLimitSampleRate());
	}

    /**
     * This clears the map without taking the counters lock.
     */
    public void clearUsageLimitsCounters() {
        usageLimitsCounters.clear();
    }

	/**
	 * Persists the usage limits counters to persistent storage.
	 * @throws IOException in case of I/O exception
	 */
	public void persistUsageLimitsCounters() throws IOException {

		ObjectOutputStream out = null;
		try {

			if(usageLimitsCountersPersistentFile != null) {

				// The whole map is serialized, so every aggregator and rule reachable from it must
				// be Serializable. An existing file is overwritten.
				out = new ObjectOutputStream(new FileOutputStream(usageLimitsCountersPersistentFile));
				out.writeObject(usageLimitsCounters);
			}
		} finally {

			if(out != null) {
				try {
					out.close();
				} catch(IOException e) {}
			}
		}
	}

	/**
	 * Load the persisted usage limits counters from persistent storage.
	 * @throws IOException in case of I/O exception
	 * @throws ClassNotFoundException in case of class not found while deserializing the objects.
	 */
	@SuppressWarnings("unchecked")
	public void loadUsageLimitsCounters() throws IOException, ClassNotFoundException {

		ObjectInputStream in = null;
		try {

			// A missing file makes FileInputStream throw FileNotFoundException, leaving the
			// current counters in place.
			if(usageLimitsCountersPersistentFile != null) {

				in = new ObjectInputStream(new FileInputStream(usageLimitsCountersPersistentFile));
				usageLimitsCounters = (Map<String, UsageLimitsAggregator>) in.readObject();
			}
			//if was not persisted before
			if(usageLimitsCounters == null) {
				usageLimitsCounters = new ConcurrentHashMap<String, UsageLimitsAggregator>();
			}
		} finally {

			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {}
			}
		}
	}

	/*
	 * Creates a lock when adding/removing/cleanup limits counters.
	 */
	protected boolean lockCountersForWrite() {

		boolean isLockWrite = false;
		try {
			// Waits at most MAX_WAIT_TIME (60000 ms) and returns false on timeout. The catch also
			// covers InterruptedException, so an interrupted caller gets false and the work
			// guarded by the lock is skipped.
			isLockWrite = reentrantLock.writeLock().tryLock(MAX_WAIT_TIME, TimeUnit.MILLISECONDS);
		} catch(Exception e) {

			MuseProxy.log(2, this, "Cannot obtain write lock because refresh limits rules is in progress.");
		}

		return isLockWrite;
	}

	/*
	 * Creates a lock when adding/deleting/cleanup limits counters.
	 */
	protected boolean lockCountersForRead() {

		boolean isLockRead = false;
		try {
			isLockRead = reentrantLock.readLock().tryLock(MAX_WAIT_TIME, TimeUnit.MILLISECONDS);
		} catch(Exception e) {

			MuseProxy.log(2, this, "Cannot obtain read lock because refresh limits rules is in progress.");
		}

		return isLockRead;
	}

	/**
	 * Unlocks the counters when was a locked before.
	 */
	protected void unlockCountersForWrite() {

		// Unlocking a write lock that the current thread does not hold throws
		// IllegalMonitorStateException, so callers unlock only when the matching lock call
		// returned true.
		reentrantLock.writeLock().unlock();
	}

	/*
	 * Unlocks the counters when is locked at read.
	 */
	protected void unlockCountersForRead() {

		reentrantLock.readLock().unlock();
	}

	/**
	 * Adds a list of usage limits rules assigned to a given application.
	 * @param applicationID the application ID.
	 * @param usageLimitsRules the list of usage limits for this application.
	 */
	public void addApplicationUsageLimitsRules(String applicationID, List<UsageLimitsRule> usageLimitsRules, String usageLimitsConfigurationSignature) {

		// This replaces the whole rule list of the application. The stored signature is what
		// detectChangedUsageLimits compares against on the next refresh.
		rules.put(applicationID, usageLimitsRules);
		usageLimitsConfigurationSignatures.put(applicationID, usageLimitsConfigurationSignature);
	}

	/**
	 * Adds a list of usage limits rules assigned to a given application.
	 * @param appsUsageLimitsRules the map containing the usage limits rules
	 * for each application ID
	 */
	public void addApplicationsUsageLimitsRules(Map<String, List<UsageLimitsRule>> appsUsageLimitsRules, Map<String, String> appUsageLimitsSignatures) {

		// Applications in the given map replace their entries; all others stay as they were.
		rules.putAll(appsUsageLimitsRules);
		usageLimitsConfigurationSignatures.putAll(appUsageLimitsSignatures);
	}

	/**
	 * Returns the number of current usage limits counters.
	 * @return the number of usage limits counters.
	 */
    public int getNumberOfUsageLimitsCounters() {
        return usageLimitsCounters.size();
    }

	/**
	 * Gets all usage limits rules defined per application ID.
	 * @return the usage limits rules defined per application ID.
	 */
	public Map<String, List<UsageLimitsRule>> getRules() {

		return rules;
	}

    public void setUsageLimitsCounters(Map<String, UsageLimitsAggregator> usageLimitsCounters) {
        this.usageLimitsCounters = usageLimitsCounters;
    }

    public Map<String, UsageLimitsAggregator> getUsageLimitsCounters() {
        return usageLimitsCounters;
    }

	/**
	 * Refreshes the list of rules parsing the usage limits XMLs.
	 * @throws Exception in case of errors.
	 */
	public void refreshUsageLimitsRules(List<ApplicationDefinition> applicationDefinitionsList) throws Exception {

		//find out the changed config files definitions
		List<ApplicationDefinition> addedUsageLimitsFileApps = new ArrayList<ApplicationDefinition>();
		// Changed applications are loaded and reconciled first. Added ones need no reconciliation
		// because no counters exist for them yet. Deleted ones are removed last, together with
		// their rules, signatures and suspensions.
		List<ApplicationDefinition> changedUsageLimitsFileApps = new ArrayList<ApplicationDefinition>();
		List<String> deletedUsageLimitsApps = new ArrayList<String>();
		// detect added, modified or deleted application definitions
		detectChangedUsageLimits(applicationDefinitionsList, addedUsageLimitsFileApps,
				changedUsageLimitsFileApps, deletedUsageLimitsApps);
		// first refresh all rules by loading the changed application configuration
		// usage limits files
		Map<String, String> changedUsageLimitsFilesSignatures = new HashMap<String, String>();
		// Only the changed rules are passed to cleanup, so counters of unchanged applications are
		// not rechecked.
		Map<String, List<UsageLimitsRule>> changedRules = usageLimitsLoaderXml.load(changedUsageLimitsFileApps, changedUsageLimitsFilesSignatures);
		// set these rules into the ruls main map
		addApplicationsUsageLimitsRules(changedRules, changedUsageLimitsFilesSignatures);
		// now loop the rules and cleanup the usage counters and attach the
		// refreshed rule
		cleanupAndRefreshUsageLimitsCounters(changedRules);
		// parse the new added usage limits XMLs into rules
		Map<String, String> addedUsageLimitsFilesSignatures = new HashMap<String, String>();
		Map<String, List<UsageLimitsRule>> addedRules = usageLimitsLoaderXml.load(addedUsageLimitsFileApps, addedUsageLimitsFilesSignatures);
		addApplicationsUsageLimitsRules(addedRules, addedUsageLimitsFilesSignatures);
		// remove previously aggregated usage limits counters for deleted limits
		removeUsageLimitsCountersForApplications(deletedUsageLimitsApps, true);
	}

	/**
	 * Finds out the added, the changed and the deleted limits XML configuration since the
	 * last application usage limits configuration files reload.
	 * @param applicationDefinitions the reloaded configuration application definitions.
	 * @param addedUsageLimits the usage limits for application definition newly created.
	 * @param changedUsageLimits the usage limits for application definition that has been changed.
	 * @param deletedUsageLimits the list of previously existing application identifiers that were removed from the configuration.
	 */
	public void detectChangedUsageLimits(List<ApplicationDefinition> applicationDefinitions,
										List<ApplicationDefinition> addedUsageLimits,
										List<ApplicationDefinition> changedUsageLimits,
										List<String> deletedUsageLimits) {

		// initially consider all applications deleted
		for (String applicationId : this.usageLimitsConfigurationSignatures.keySet()) {
			// keep this application identifier
			deletedUsageLimits.add(applicationId);
		}
		// An application counts as deleted when it had a signature before and now either is absent
		// or yields a null signature. For example, with previous signatures {A, B}, and now A
		// unchanged, B null and C new: added = [C], changed = [], deleted = [B]. The output lists
		// are appended to, not cleared.
		for (ApplicationDefinition applicationDefinition : applicationDefinitions) {
			String applicationId = applicationDefinition.getIdentifier();
			String usageLimitsFileHash = this.usageLimitsLoaderXml.computeConfigurationUsageLimitsSignature(applicationDefinition);
			if (usageLimitsFileHash != null) {
				// this application defines a usage limits
				// remove it from the deleted list as is not deleted
				deletedUsageLimits.remove(applicationId);
				String existingUsageLimitsFileHash = this.usageLimitsConfigurationSignatures.get(applicationId);
				if (existingUsageLimitsFileHash == null) {
					// this application definition was added and a valid
					// usage limits file was set
					addedUsageLimits.add(applicationDefinition);
				} else {
					// the application configuration defines an existing usage limits file.
					// check the hashes for this limits file
					if (!existingUsageLimitsFileHash.equals(usageLimitsFileHash)) {
						// the hash was changed
						changedUsageLimits.add(applicationDefinition);
					}
				}
			}
		}
	}

	/**
	 * Export counters into a CSV file.
	 * @param csvFile the CSV file.
	 * @param applicationIDToSearch the text the exported application IDs must contain.
	 * @return <code>true</code> if some results are found, <code>false</code> otherwise.
	 */
	public boolean exportCSV(File csvFile, String applicationIDToSearch) {

		// With no counters, no file is created and false is returned.
		if(usageLimitsCounters.isEmpty()) return false;

		String NEW_LINE_SEPARATOR = "\n";
		PrintWriter printWriter = null;
		CSVPrinter csvFilePrinter = null;
		boolean hasContent = false;
		// The formatter is created per call and used only by this call.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
		//initialize the CSVFormat object
		CSVFormat csvFileFormat = CSVFormat.EXCEL.withRecordSeparator(NEW_LINE_SEPARATOR);

		try {

			// The file is written as UTF-8 and replaces any existing file. The header is written
			// even when no row matches.
			printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"));
			csvFilePrinter = new CSVPrinter(printWriter, csvFileFormat);
			//write the CSV file header
			csvFilePrinter.printRecord(CSV_FILE_HEADER);

			//iterate updated users requests counters
			for(Map.Entry<String, UsageLimitsAggregator> userEntry : usageLimitsCounters.entrySet()) {

				UsageLimitsAggregator usageLimitsAggregator = userEntry.getValue();
				String identifier = userEntry.getKey();
				String applicationID = usageLimitsAggregator.getApplicationID();
				//export only the counters of the matching applications
				if(applicationIDToSearch != null && applicationID.contains(applicationIDToSearch)) {

					String userName = usageLimitsAggregator.getUserName();
					// use the total counter
					String userRequestsCount = String.valueOf(usageLimitsAggregator.getTotalUsageLimitsCounter().getRequestsCount());
					float userTransferredBytes = usageLimitsAggregator.getTotalUsageLimitsCounter().getTransferredBytes();
					// convert the size to megabytes
					if (userTransferredBytes > 0) {

						// Bytes are converted to megabytes, for example 3145728 / 1048576 = 3.0.
						userTransferredBytes = userTransferredBytes/(1024*1024);
					}
					long userLastUpdate = usageLimitsAggregator.getTotalUsageLimitsCounter().getLastUpdate();
					String userLastUpdateDate = null;
					// A last-update time of 0 or less is written as the raw number instead of a
					// date.
					if(userLastUpdate > 0) {

						userLastUpdateDate = simpleDateFormat.format(new Date(userLastUpdate));
					}

					String ruleId = usageLimitsAggregator.getUsageLimitsRule().getId();
					String ruleInterval = String.valueOf(usageLimitsAggregator.getUsageLimitsRule().getInterval());
					String ruleBanTime =  String.valueOf(usageLimitsAggregator.getUsageLimitsRule().getBanTime());
					String ruleMaxRequests = String.valueOf(usageLimitsAggregator.getUsageLimitsRule().getMaxRequests());
					// The rule traffic limit is converted from bytes by dividing by 1048576, to
					// match the "Rule max traffic(MB)" column.
					String ruleMaxTransferredBytes = String.valueOf(usageLimitsAggregator.getUsageLimitsRule().getMaxTransferredBytes()/(1024*1024));

					List<String> csvRecord = new ArrayList<String>();
					csvRecord.add(applicationID);
					csvRecord.add(userName);
					csvRecord.add(identifier);
					csvRecord.add(userRequestsCount);
					csvRecord.add(String.valueOf(userTransferredBytes));
					if(userLastUpdateDate != null) {

						csvRecord.add(userLastUpdateDate);
					} else {

						csvRecord.add(String.valueOf(userLastUpdate));
					}
					csvRecord.add(ruleId);
					csvRecord.add(ruleInterval);
					csvRecord.add(ruleBanTime);
					csvRecord.add(ruleMaxRequests);
					csvRecord.add(ruleMaxTransferredBytes);

					csvFilePrinter.printRecord(csvRecord);
					hasContent = true;
				}
			}
		} catch (Exception e) {

			MuseProxy.log(1, this, "Exception while usage limits counters are exported as CSV: "
					+ MuseProxyServerUtils.getStackTrace(e));
		} finally {

			// The writer is flushed before closing so buffered rows reach the file.
			try {
				if (printWriter != null) {
					printWriter.flush();
					printWriter.close();
				}
				if (csvFilePrinter != null) {
					csvFilePrinter.close();
				}
			} catch (IOException e) {

				MuseProxy.log(1, this, "Exception while usage limits counters are exported as CSV: "
						+ MuseProxyServerUtils.getStackTrace(e));
			}
		}

		return hasContent;
	}

	/**
	 * Contructs the list of rules for all applications.
	 * @param adminPageDocument the admin page document
	 * @param adminNode the admin node
	 */
	public void constructUsageLimitsRulesAsXML(Document adminPageDocument, Element adminNode) {

		// No RULES element is appended when there are no rules.
		if (rules != null && !rules.isEmpty()) {
			Element rulesElement = adminPageDocument.createElement("RULES");

			for (Entry<String, List<UsageLimitsRule>> entry : rules.entrySet()) {

				String applicationID = entry.getKey();
				List<UsageLimitsRule> definedRules = entry.getValue();

				Element applicationElement = adminPageDocument.createElement("APPLICATION");
				applicationElement.setAttribute("id", applicationID);

				for (UsageLimitsRule usageLimitsRule : definedRules) {

					Element ruleElement = adminPageDocument.createElement("RULE");
					ruleElement.setAttribute("id", usageLimitsRule.getId());
					ruleElement.setAttribute("enabled", String.valueOf(usageLimitsRule.isEnabled()));

					Element maxRequestsElement = adminPageDocument.createElement("MAX_REQUESTS");
					maxRequestsElement.setTextContent(String.valueOf(usageLimitsRule.getMaxRequests()));
					ruleElement.appendChild(maxRequestsElement);

					Element maxTrafficElement = adminPageDocument.createElement("MAX_TRAFFIC");
					maxTrafficElement
							.setTextContent(String.valueOf(usageLimitsRule.getMaxTransferredBytes() / (1024 * 1024)));
					ruleElement.appendChild(maxTrafficElement);

					Element intervalElement = adminPageDocument.createElement("INTERVAL");
					intervalElement.setTextContent(String.valueOf(usageLimitsRule.getInterval()));
					ruleElement.appendChild(intervalElement);

					Element banTimeElement = adminPageDocument.createElement("BAN_TIME");
					banTimeElement.setTextContent(String.valueOf(usageLimitsRule.getBanTime()));
					ruleElement.appendChild(banTimeElement);
					
					Element isTriggerBanElement = adminPageDocument.createElement("TRIGGER_BAN");
					isTriggerBanElement.setTextContent(String.valueOf(usageLimitsRule.isTriggerBan()));
					ruleElement.appendChild(isTriggerBanElement);

					applicationElement.appendChild(ruleElement);
				}

				rulesElement.appendChild(applicationElement);
			}

			adminNode.appendChild(rulesElement);
		}
	}

	public void setRules(Map<String, List<UsageLimitsRule>> rules) {
		this.rules = rules;
	}

}
