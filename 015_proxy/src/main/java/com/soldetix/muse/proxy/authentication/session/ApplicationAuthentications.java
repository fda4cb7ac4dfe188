/*
 * Holds one application's group authentications in a serializable object, keyed by each group's
 * authentication group ID, plus a flag for using the first authenticated group. Groups live in a
 * LinkedHashMap, so iteration follows insertion order. Adding a group whose ID is already present
 * replaces the earlier entry and keeps its original position.
 */
package com.soldetix.muse.proxy.authentication.session;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApplicationAuthentications implements Serializable {

  private static final long serialVersionUID = 1L;

  private Map<String, GroupAuthentication> groupAuthentications = null;
  // keep information about status of authentication on application level
  private boolean useFirstAuthenticatedGroup = false;

  public ApplicationAuthentications() {
    groupAuthentications = new LinkedHashMap<String, GroupAuthentication>();
  }

  public GroupAuthentication getGroupAuthentication(String authenticationGroupIndentifier) {
    return groupAuthentications.get(authenticationGroupIndentifier);
  }

  /**
   * @return the groupAuthentications
   */
  public Map<String, GroupAuthentication> getGroupAuthentications() {
    // Returns the live map rather than a copy, so changes made through it alter this object's
    // state.
    return groupAuthentications;
  }

  /**
   * Use GroupAuthentication.getAuthenticationGroupID as an group key
   * 
   * @param groupID
   */
  public GroupAuthentication removeGroupAuthentication(String groupID) {
    return groupAuthentications.remove(groupID);
  }

  /**
   * @param groupAuthentication
   */
  public void addGroupAuthentication(GroupAuthentication groupAuthentication) {
    // The key is read from the group itself, so a null group throws NullPointerException. Removal
    // needs that same ID.
    groupAuthentications.put(groupAuthentication.getAuthenticationGroupID(), groupAuthentication);
  }

  /**
   * @return the useFirstAuthenticatedGroup
   */
  public boolean isUseFirstAuthenticatedGroup() {
    return useFirstAuthenticatedGroup;
  }

  /**
   * @param useFirstAuthenticatedGroup
   *          the useFirstAuthenticatedGroup to set
   */
  public void setUseFirstAuthenticatedGroup(boolean useFirstAuthenticatedGroup) {
    this.useFirstAuthenticatedGroup = useFirstAuthenticatedGroup;
  }
}
