/*
 * Maps a named group with a database-generated id; GroupManager.groupFactory copies both values
 * into a PGroup for callers.
 */
package ca.gc.aafc.seqdb.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "Groups")
public class Group {

  /**
   * Null until the entity is persisted, when the identity column supplies it.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer groupId;

  private String groupName;

  public Integer getGroupId() {
    return groupId;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }
}
