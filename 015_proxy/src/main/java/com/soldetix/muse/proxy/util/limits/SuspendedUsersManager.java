package com.soldetix.muse.proxy.util.limits;

import com.soldetix.muse.proxy.core.MuseProxy;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SuspendedUsersManager is responsible to keep tracks of the suspended users.
 * 
 */
public class SuspendedUsersManager
{
   public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

   /**
    *   CSV file header
    */
   private static final Object[] CSV_FILE_HEADER = { "Application ID", "User name", "End ban time", "User ID" };

   /**
    * Constant which holds the filename that will be used to persist the suspended users 
    */
   private static final String USAGE_LIMITS_SUSPENDE_USERS_FILE_NAME = "_rwpSuspendedUsers";

   /**
    * File used for persisting the suspended users.
    */
   private File suspendedUsersPersistentFile = null;

   /**
    * Map which contains the suspended users.
    * The key of the map is generated using the userName and applicationID and the value represents the end ban timestamp (0 for a permanent ban).
    * 
    * @see ConcurrentHashMap
    */
   private Map<String, Long> suspendedUsers = null;

   /**
    * Only the file location is set here; nothing is read until loadSuspendedUsers is called.
    */
   public SuspendedUsersManager()
   {
      suspendedUsers = new ConcurrentHashMap<String, Long>();
      suspendedUsersPersistentFile = new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY"), USAGE_LIMITS_SUSPENDE_USERS_FILE_NAME);
   }

   /**
    * 
    * @param applicationID
    * @param userName
    * @param refBanTime
    *          -- the timestamp from which the ban time is calculated
    * @param banDuration
    *          -- the ban duration in minutes; 0 means a permanent ban
    * @return <code>true</code> if the user was not suspended before this call; <code>false</code> if this user is already suspended.
    */
   public boolean suspendUser(String applicationID, String userName, long refBanTime, int banDuration)
   {
      String hashMapKey = UsageLimitsKeyFormatUtils.generateKey(applicationID, userName);

      // The return value reflects presence before this call. The check and the later put are
      // separate map operations.
      boolean suspendedNow = !suspendedUsers.containsKey(hashMapKey);

      // A zero duration always overwrites, so it turns any timed ban into a permanent one.
      if (banDuration == 0)
      {
         // suspend the user to be banned forever
         suspendedUsers.put(hashMapKey, new Long(0));
      }
      else
      {
         // Worked example: banDuration 30 gives 30 * 60L * 1000 = 1,800,000 ms after refBanTime.
         // The 60L makes the product long, so long durations cannot wrap int arithmetic.
         Long endBanTimestamp = refBanTime + (banDuration * 60L * 1000);
         // An existing entry is kept, and is replaced only when the new end time is later. A
         // permanent ban (0) is never shortened, and a shorter new ban never cuts an existing
         // longer one.
         Long previousEndTimestamp = suspendedUsers.putIfAbsent(hashMapKey, endBanTimestamp);
         // the end ban timestamp is larger than the previous --> the ban time was increased
         if (previousEndTimestamp != null && previousEndTimestamp > 0 && previousEndTimestamp < endBanTimestamp)
         {
            MuseProxy.log(4, this, "User [" + userName + "] from application [" + applicationID
                  + "] has the ban time increased to " + banDuration + " minutes.");
            suspendedUsers.put(hashMapKey, endBanTimestamp);
         }
      }

      return suspendedNow;
   }

   /**
    * This method will return <code>true</code> if the user was already suspended, <code>false</code> otherwise.
    * 
    * @param applicationID
    * @param userName
    * @return
    */
   public boolean isSuspended(String applicationID, String userName)
   {
      return isSuspended(applicationID, userName, false);
   }

   /**
    * This method will return <code>true</code> if the user was already suspended, <code>false</code> otherwise.
    * 
    * @param applicationID
    * @param userName
    * @param removeIfExpired
    *          -- if <code>false</code> will only check if the suspended user is suspended; <code>true</code> will also remove the entry from
    *          suspended users list if not banned anymore.
    * @return
    */
   public boolean isSuspended(String applicationID, String userName, boolean removeIfExpired)
   {
      // A null user name or application ID never counts as suspended.
      boolean isSuspended = false;
      if (userName != null && applicationID != null)
      {
         String key = UsageLimitsKeyFormatUtils.generateKey(applicationID, userName);
         Long banEndTime = (Long) suspendedUsers.get(key);
         // Expired entries stay in the map unless removeIfExpired is set, so size() and the admin
         // totals can include them.
         if (banEndTime != null)
         {
            // if 0 --> will be suspended forever
            if (banEndTime == 0)
            {
               isSuspended = true;
            }
            // end time is larger than now
            else if (banEndTime > System.currentTimeMillis())
            {
               isSuspended = true;
            }
            else if (removeIfExpired)
            {
               suspendedUsers.remove(key);
            }
         }
      }

      return isSuspended;
   }

   public int size()
   {
      return suspendedUsers.size();
   }

   /**
    * This method will unsuspend the users for which the ban time expired.
    * @param currentTime
    */
   public void unsuspendUsersIfBanTimeExpired(long currentTime)
   {
      // Keys are collected first and removed afterwards, so the map is not changed while it is
      // being iterated.
      List<String> userKeysToRemove = new ArrayList<String>();
      for (Map.Entry<String, Long> suspendedUserEntry : suspendedUsers.entrySet())
      {
         long userEndBanTime = suspendedUserEntry.getValue();
         // A ban ending exactly at currentTime is kept here (strict <). isSuspended already treats
         // that same instant as expired.
         if (userEndBanTime != 0 && userEndBanTime < currentTime)
         {
            // unsuspend the user
            userKeysToRemove.add(suspendedUserEntry.getKey());
         }
      }
      // unsuspend the users
      for (String userKey : userKeysToRemove)
      {
         suspendedUsers.remove(userKey);
      }
   }

   /**
    * This method will remove all the suspended users form the provided application IDs list.
    * @param applicationIds
    */
   public void unsuspendUsers(List<String> applicationIds)
   {
      unsuspendUsers(new HashSet<String>(applicationIds));
   }

   /**
    * This method will remove all the suspended users form the provided application IDs set.
    * @param applicationIds
    */
   public void unsuspendUsers(Set<String> applicationIds)
   {
      List<String> userKeysToRemove = new ArrayList<String>();
      for (String suspendedUserEntryId : suspendedUsers.keySet())
      {
         // Keys that parseKey cannot split are never removed by application ID.
         String[] parsedKey = UsageLimitsKeyFormatUtils.parseKey(suspendedUserEntryId);
         if (parsedKey != null)
         {
            String userApplicationId = parsedKey[0];
            if (userApplicationId != null && applicationIds.contains(userApplicationId))
            {
               // remove the user
               userKeysToRemove.add(suspendedUserEntryId);
            }
         }
      }
      // unsuspend the users
      for (String userKey : userKeysToRemove)
      {
         suspendedUsers.remove(userKey);
      }
   }

   /**
    * This method is going to persist the suspended users to file
    *
    * @throws IOException
    */
   public void persistSuspendedUsers() throws IOException
   {
      ObjectOutputStream out = null;

      try
      {
         if (suspendedUsersPersistentFile != null)
         {
            // This overwrites the file with a Java-serialized copy of the whole map. Errors while
            // closing the stream are ignored.
            out = new ObjectOutputStream(new FileOutputStream(suspendedUsersPersistentFile));
            out.writeObject(suspendedUsers);
         }
      }
      finally
      {
         if (out != null)
         {
            try
            {
               out.close();
            }
            catch (IOException e)
            {
            }
         }
      }
   }

   /**
    * This method is going to load the suspended users from file.
    *
    * @throws IOException
    * @throws ClassNotFoundException
    */
   @SuppressWarnings("unchecked")
   public void loadSuspendedUsers() throws IOException, ClassNotFoundException
   {
      ObjectInputStream in = null;
      try
      {
         if (suspendedUsersPersistentFile != null)
         {
            in = new ObjectInputStream(new FileInputStream(suspendedUsersPersistentFile));
            // This replaces the whole in-memory map with the file contents. If the file does not
            // exist, FileInputStream throws and the current map is kept.
            suspendedUsers = (Map<String, Long>) in.readObject();
         }
         // Ensures the field is never null after a load.
         if (suspendedUsers == null)
         {
            suspendedUsers = new ConcurrentHashMap<String, Long>();
         }
      }
      finally
      {
         if (in != null)
         {
            try
            {
               in.close();
            }
            catch (IOException e)
            {
            }
         }
      }
   }

   /**
    * Returns true only if at least one user row was written; a header-only file returns false.
    * Exceptions are logged, not thrown.
    */
   public boolean exportCSV(File csvFile)
   {
      boolean hasContent = false;

      SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);

      PrintWriter printWriter = null;
      CSVPrinter csvFilePrinter = null;

      // Create the CSVFormat object
      String NEW_LINE_SEPARATOR = "\n";
      CSVFormat csvFileFormat = CSVFormat.EXCEL.withRecordSeparator(NEW_LINE_SEPARATOR);

      try
      {
        // Create the PrintWriter object
        printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"));

        // Create the CSVPrinter object
        csvFilePrinter = new CSVPrinter(printWriter, csvFileFormat);

        // Create the file header
        csvFilePrinter.printRecord(CSV_FILE_HEADER);
        
        for (Map.Entry<String, Long> suspendedUserEntry : suspendedUsers.entrySet())
        {
          // print each suspended user
          String userID = suspendedUserEntry.getKey();
          Long endBanTime = suspendedUserEntry.getValue();

          String banTimeString = null;
          // An end time of 0 is exported as "Permanent". Other times use DATE_FORMAT in the JVM
          // default time zone.
          if (endBanTime > 0)
          {
            banTimeString = df.format(new Date(endBanTime.longValue()));
          }
          else
          {
            banTimeString = "Permanent";
          }

          // If the key does not parse into exactly two parts, the full key fills both the
          // application and user name columns.
          String applicationId = userID;
          String userName = userID;

          String[] split = com.soldetix.muse.proxy.util.limits.UsageLimitsKeyFormatUtils.parseKey(userID);
          if (split != null && split.length == 2)
          {
            applicationId = split[0];
            userName = split[1];
          }
          List<String> csvRecord = new ArrayList<String>();
          csvRecord.add(applicationId);
          csvRecord.add(userName);
          csvRecord.add(banTimeString);
          csvRecord.add(userID);

          csvFilePrinter.printRecord(csvRecord);
          hasContent = true;
        }
      }
      catch (Exception e)
      {
         MuseProxy.log(1, this, "Exception while creating CSV file with usage limit counters: " + MuseProxyServerUtils.getStackTrace(e));
      }
      finally
      {
         try
         {
            if (printWriter != null)
            {
               printWriter.flush();
               printWriter.close();
            }
            if (csvFilePrinter != null)
            {
               csvFilePrinter.close();
            }
         }
         catch (IOException e)
         {
            MuseProxy.log(1, this, "Exception while creating CSV file with usage limit counters: " + MuseProxyServerUtils.getStackTrace(e));
         }
      }

      return hasContent;
   }

   /**
    * Only the first 500 entries in map iteration order are examined, matching or not, so later
    * matches are not listed. The total below still counts the whole map.
    */
   public void getSuspendedUsers(Document adminPageDocument, Element adminNode, String applicationIDToSearch, String userNameToSearch)
   {
      SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);

      Element suspendedUsersElement = adminPageDocument.createElement("SUSPENDED_USERS");
      int count = 0;
      for (Map.Entry<String, Long> suspendedUser : suspendedUsers.entrySet())
      {
         // examine a maximum of 500 suspended users
         if (count == 500)
         {
            break;
         }

         String key = suspendedUser.getKey();
         Long banTime = suspendedUser.getValue();

         String applicationId = key;
         String userName = key;

         String[] split = com.soldetix.muse.proxy.util.limits.UsageLimitsKeyFormatUtils.parseKey(key);
         if (split != null && split.length == 2)
         {
            applicationId = split[0];
            userName = split[1];
         }

         // Filtering applies only when both search values are non-null. Then the user name matches
         // by substring and the application ID matches exactly. If both are blank after trimming,
         // no user is added.
         if (applicationIDToSearch != null && userNameToSearch != null)
         {
            applicationIDToSearch = applicationIDToSearch.trim();
            userNameToSearch = userNameToSearch.trim();

            if (!userNameToSearch.isEmpty() && applicationIDToSearch.isEmpty())
            {
               if (userName.contains(userNameToSearch))
               {
                  constructSuspendedUserXML(adminPageDocument, suspendedUsersElement, df, key, applicationId, userName, banTime);
               }
            }
            else if (!applicationIDToSearch.isEmpty() && userNameToSearch.isEmpty())
            {
               if (applicationId.equals(applicationIDToSearch))
               {
                  constructSuspendedUserXML(adminPageDocument, suspendedUsersElement, df, key, applicationId, userName, banTime);
               }
            }
            else if (!applicationIDToSearch.isEmpty() && !userNameToSearch.isEmpty())
            {
               if (applicationId.equals(applicationIDToSearch) && userName.contains(userNameToSearch))
               {
                  constructSuspendedUserXML(adminPageDocument, suspendedUsersElement, df, key, applicationId, userName, banTime);
               }
            }
         }
         else
         {
            constructSuspendedUserXML(adminPageDocument, suspendedUsersElement, df, key, applicationId, userName, banTime);
         }

         count++;
      }

      // The SUSPENDED_USERS element is added only when at least one user matched.
      if (suspendedUsersElement.hasChildNodes())
      {
         adminNode.appendChild(suspendedUsersElement);
      }

      if (applicationIDToSearch != null)
      {
         Element searchedApplicationIDElement = adminPageDocument.createElement("SEARCHED_APPLICATION_ID");
         searchedApplicationIDElement.setTextContent(applicationIDToSearch);
         adminNode.appendChild(searchedApplicationIDElement);
      }
      if (userNameToSearch != null)
      {
         Element searchedUserNameElement = adminPageDocument.createElement("SEARCHED_USERNAME");
         searchedUserNameElement.setTextContent(userNameToSearch);
         adminNode.appendChild(searchedUserNameElement);
      }

      // Counts every entry in the map, including ones not examined or not matched above.
      Element suspendedUsersTotalElement = adminPageDocument.createElement("SUSPENDED_USERS_TOTAL");
      suspendedUsersTotalElement.setTextContent("" + suspendedUsers.size());
      adminNode.appendChild(suspendedUsersTotalElement);
   }

   private void constructSuspendedUserXML(Document adminPageDocument, Element suspendedUsersElement, SimpleDateFormat df, String key,
         String applicationID, String userName, Long banTime)
   {
      Element userElement = adminPageDocument.createElement("USER");

      Element userIDElement = adminPageDocument.createElement("USER_ID");
      userIDElement.setTextContent(key);
      userElement.appendChild(userIDElement);

      Element applicationIDElement = adminPageDocument.createElement("APPLICATION_ID");
      applicationIDElement.setTextContent(applicationID);
      userElement.appendChild(applicationIDElement);

      Element userNameElement = adminPageDocument.createElement("USER_NAME");
      userNameElement.setTextContent(userName);
      userElement.appendChild(userNameElement);

      Element endBanTimeElement = adminPageDocument.createElement("END_BAN_TIME");
      if (banTime > 0)
      {
         endBanTimeElement.setTextContent(df.format(new Date(banTime.longValue())));
      }
      else
      {
         endBanTimeElement.setTextContent("Permanent");
      }
      userElement.appendChild(endBanTimeElement);

      suspendedUsersElement.appendChild(userElement);
   }

   /**
    * The IDs are full map keys, not user names. Null or blank IDs are skipped, and usage counters
    * are removed only when a ban entry actually existed.
    */
   public void unsuspendUsersByUserID(List<String> suspendedUsersIDs)
   {
      for (String userId : suspendedUsersIDs)
      {
         if (userId != null && !userId.trim().isEmpty())
         {
            Long banTime = suspendedUsers.remove(userId);
            if (banTime != null)
            {
               // also remove the user counters
               MuseProxy.getUsageLimitsManager().removeUsageLimitsCounters(userId);
            }
         }
      }

   }
}
