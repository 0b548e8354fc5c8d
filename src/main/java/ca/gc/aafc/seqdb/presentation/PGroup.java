/*
 * Carries a group's id and name to callers; GroupManager.groupFactory fills it from a Group
 * entity.
 */
package ca.gc.aafc.seqdb.presentation;

public class PGroup {

  private Integer id;

  private String groupName;

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }
}
