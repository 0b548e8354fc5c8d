/*
 * Converts Group entities into PGroup values for callers.
 */
package ca.gc.aafc.seqdb.service;

import ca.gc.aafc.seqdb.entities.Group;
import ca.gc.aafc.seqdb.presentation.PGroup;

public class GroupManager {

  public static PGroup groupFactory(Group group) {
    // A null group gives a null PGroup, not an empty one.
    if (group == null) {
      return null;
    }

    PGroup pGroup = new PGroup();
    pGroup.setId(group.getGroupId());
    pGroup.setGroupName(group.getGroupName());

    return pGroup;
  }
}
