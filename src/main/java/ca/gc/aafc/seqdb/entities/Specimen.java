/*
 * Maps a named specimen with its group and project tags; replicates and sequence sources point at
 * it.
 */
package ca.gc.aafc.seqdb.entities;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

@Entity
public class Specimen {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer specimenId;

  private String name;

  @ManyToOne
  private Group group;

  /**
   * Mapped by ProjectTag.specimens, so tags are added through the tag's getSpecimens set.
   */
  @ManyToMany(mappedBy = "specimens")
  private Set<ProjectTag> tags = new HashSet<ProjectTag>();

  public Integer getSpecimenId() {
    return specimenId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setGroup(Group group) {
    this.group = group;
  }
}
