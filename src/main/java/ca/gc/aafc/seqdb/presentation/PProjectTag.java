/*
 * Carries a tag's values to callers without the entity's sets or nested-set bounds; parentId and
 * parentName give its place in the tree.
 */
package ca.gc.aafc.seqdb.presentation;

import java.util.Date;

/*
 * A project tag as callers see it, with the id and name of its parent.
 *
 */

public class PProjectTag {

  private Integer tagId;

  private String name;

  private String description;

  private PGroup group;

  private Date lastModified;

  /**
   * The test helpers leave this null for a top-level tag and set it to the parent's id for a
   * child.
   */
  private Integer parentId;

  private String parentName;

  private String title;

  private String status;

  private String fundingSource;

  private Date durationFrom;

  private Date durationUntil;

  /**
   * Set only through its setter; neither constructor fills it.
   */
  private String indentedName;

  /**
   * Leaves every field null; tagId and indentedName are the only fields that can be set
   * afterwards.
   */
  public PProjectTag() {
  }

  /**
   * Fills every field except indentedName, storing values as given, nulls included; addTag in the
   * tests passes nulls for all but name, group and parentId.
   */
  public PProjectTag(Integer tagId, String name, String description, PGroup group,
                     Date lastModified, Integer parentId, String parentName, String title,
                     String status, String fundingSource, Date durationFrom,
                     Date durationUntil) {
    this.tagId = tagId;
    this.name = name;
    this.description = description;
    this.group = group;
    this.lastModified = lastModified;
    this.parentId = parentId;
    this.parentName = parentName;
    this.title = title;
    this.status = status;
    this.fundingSource = fundingSource;
    this.durationFrom = durationFrom;
    this.durationUntil = durationUntil;
  }

  public Integer getTagId() {
    return tagId;
  }

  public void setTagId(Integer tagId) {
    this.tagId = tagId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public PGroup getGroup() {
    return group;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public Integer getParentId() {
    return parentId;
  }

  public String getParentName() {
    return parentName;
  }

  public String getTitle() {
    return title;
  }

  public String getStatus() {
    return status;
  }

  public String getFundingSource() {
    return fundingSource;
  }

  public Date getDurationFrom() {
    return durationFrom;
  }

  public Date getDurationUntil() {
    return durationUntil;
  }

  public String getIndentedName() {
    return indentedName;
  }

  public void setIndentedName(String indentedName) {
    this.indentedName = indentedName;
  }
}
