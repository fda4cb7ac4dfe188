/*
 * Keeps the proxy's authentication tokens in a map keyed by token ID, together with the factory
 * that makes them. It drops tokens that have gone unused for longer than a configured timeout. The
 * constructor registers the manager with the janitor as a Cleanable, and clean() is where tokens
 * expire. Lookups, inserts, removals, expiry, and the save to and load from the _rwpTokens file
 * all synchronize on one private lock. persistTokens and loadTokens write and read the map first
 * and the factory second, and that order must stay matched.
 */
package com.soldetix.muse.proxy.filter.authenticationtoken;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.Cleanable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class AuthenticationTokensManager implements Cleanable
{
    // Authentication token ID (value) -> AuthenticationToken object
    private Hashtable<String, AuthenticationToken> authenticationTokensMap = new Hashtable<String, AuthenticationToken>();
    private AuthenticationTokenFactory authenticationTokenFactory = new AuthenticationTokenFactory();
    
    /**
     * Guards compound steps and reference swaps; the Hashtable's own locking does not cover
     * loadTokens replacing the whole map.
     */
    private Object lock = new Object();

    public AuthenticationTokensManager()
    {        
        MuseProxy.getJanitor().add(this);
        
        MuseProxy.log(4, this, "Started Authentication Tokens Manager.");
    }

    public void persistTokens() throws IOException
    {

        ObjectOutputStream out = null;
      
        synchronized(lock)
        {
            try
            {
                // Any existing file is overwritten, and open or write errors reach the caller,
                // while a failure on close is swallowed.
                out = new ObjectOutputStream(new FileOutputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/" + "_rwpTokens"));
                out.writeObject(this.authenticationTokensMap);
                out.writeObject(this.authenticationTokenFactory);
            } finally  
            {
                if (out != null)
                {
                    try{out.close();} catch(IOException ioe){}
                }
            }

        }

    }

    public void loadTokens() throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = null;

        synchronized(lock)
        {
            try
            {
                in = new ObjectInputStream(new FileInputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/" + "_rwpTokens"));
            
                this.authenticationTokensMap = (Hashtable<String, AuthenticationToken>)in.readObject();
                // A null stored map becomes an empty one, so lookups never meet a null map.
                if (this.authenticationTokensMap == null)
                        this.authenticationTokensMap = new Hashtable<String, AuthenticationToken>();

                // If reading the factory fails, the map has already been replaced while the old
                // factory stays.
                this.authenticationTokenFactory = (AuthenticationTokenFactory)in.readObject();
                if (this.authenticationTokenFactory == null)
                    this.authenticationTokenFactory = new AuthenticationTokenFactory();
            } finally
            {
                if (in != null)
                {
                    try{in.close();} catch(IOException ioe){} 
                }
            }

        }
    }
    
    /**
     * This lookup leaves the last-accessed time alone, so it does not delay expiry; a null ID
     * returns null without locking.
     */
    public AuthenticationToken getAuthenticationToken(String authenticationTokenId)
    {
        if (authenticationTokenId == null)
            return null;

        synchronized(lock)
        {
            return authenticationTokensMap.get(authenticationTokenId);
        }
    }

    //----------------------------------------------------------------------------
    //----------------------------------------------------------------------------

    public AuthenticationToken getAuthenticationToken(String authenticationTokenId, boolean update)
    {
        if (authenticationTokenId == null)
            return null;

        AuthenticationToken at;
        
        synchronized(lock)
        {
            at = authenticationTokensMap.get(authenticationTokenId);

            // The token is touched inside the lock, so clean() cannot judge it expired between the
            // lookup and the update.
            if (update  && at != null)
                at.updateLastAccessedTime();
        }


        return at;
    }

    //----------------------------------------------------------------------------
    //----------------------------------------------------------------------------

    public void setAuthenticationToken(String authenticationTokenId, AuthenticationToken authenticationToken)
    {
        if (authenticationTokenId == null)
            return;
        synchronized(lock)
        {
            // Replaces any token already stored under this ID; a null token makes Hashtable.put
            // throw NullPointerException.
            authenticationTokensMap.put(authenticationTokenId, authenticationToken);
        }

    }

    //----------------------------------------------------------------------------
    //----------------------------------------------------------------------------

    public void removeAuthenticationToken(String authenticationTokenId)
    {
        if (authenticationTokenId == null)
            return;

        synchronized(lock)
        {
            // An unknown ID is a no-op.
            if (authenticationTokensMap.containsKey(authenticationTokenId) == true)
                authenticationTokensMap.remove(authenticationTokenId);

        }


    }

    //----------------------------------------------------------------------------
    //----------------------------------------------------------------------------

    @Override
    public void clean()
    {

        long currentTime=System.currentTimeMillis();

        long expiryPeriod = MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");

        List<Object> removedAuthenticationTokenIDs = new ArrayList<Object>();
        List<AuthenticationToken> removedAuthenticationTokensValues = new ArrayList<AuthenticationToken>();

        Object currentKey = null;
        AuthenticationToken currentAuthenticationToken = null;

        synchronized (lock)
        {

            // Expired keys are only collected during the walk and removed afterwards, because
            // removing from a Hashtable while iterating its keySet would throw
            // ConcurrentModificationException.
            Set<String> currentAuthenticationTokensKeys = authenticationTokensMap.keySet();

            for (String currentAuthenticationTokenKey : currentAuthenticationTokensKeys)
            {
                currentAuthenticationToken = authenticationTokensMap.get(currentAuthenticationTokenKey);
                if (currentAuthenticationToken == null)
                    continue;

                // For example, with a timeout of 1800000 and a token last touched 1900000 ms ago,
                // 1900000 > 1800000 and the token expires; a gap exactly equal to the timeout
                // keeps it.
                if ((currentTime - currentAuthenticationToken.getLastAccessedTime()) > expiryPeriod)
                {
                    removedAuthenticationTokenIDs.add(currentAuthenticationTokenKey);
                    removedAuthenticationTokensValues.add(currentAuthenticationToken);
                }
            }
            int removedSessionIDsSize = removedAuthenticationTokenIDs.size();
            for (int i = 0; i < removedSessionIDsSize; i++)
            {
                currentKey = removedAuthenticationTokenIDs.get(i);
                authenticationTokensMap.remove(currentKey);
          }
      }
      // Logging and statistics run after the lock is released, so they do not hold up token
      // lookups.
      int removedAuthenticationTokensValuesSize = removedAuthenticationTokensValues.size();
      for (int i = 0; i < removedAuthenticationTokensValuesSize; i++)
      {
          currentAuthenticationToken = removedAuthenticationTokensValues.get(i);

          // The value is read before it is overwritten below, so the log lines carry the real
          // token value.
          String currentAuthenticationTokenValue = currentAuthenticationToken.getTokenValue(false);
          
          MuseProxy.log(4, this, "Dumping expired authentication token: " + currentAuthenticationTokenValue);
          MuseProxy.getStatistics().log(200, this, "287", currentAuthenticationTokenValue );
          // This overwrites the value on the removed object itself, and any code still holding
          // that token sees the change.
          currentAuthenticationToken.tokenValue = "";
      }
  }    
    
    /**
     * Returned without the lock, and loadTokens may later replace the instance, so a caller can
     * end up holding a factory the manager no longer uses.
     */
    public AuthenticationTokenFactory getAuthenticationTokenFactory() {
        return authenticationTokenFactory;
    }
    
    
}
